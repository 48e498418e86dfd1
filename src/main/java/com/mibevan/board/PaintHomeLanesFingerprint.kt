package com.mibevan.board

/** Fingerprint of a user: id plus presence, so presence changes count too. */
internal object PaintHomeLanesFingerprint : (User) -> CharSequence {
    override fun invoke(user: User): CharSequence {
        // Joined with no separator, so changing the id or the presence changes the result.
        return user.id + user.presence()
    }
}
