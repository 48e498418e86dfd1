package com.mibevan.board

// Change signature of a squad row: id, name and member count
internal object SquadSignature : (Squad) -> CharSequence {
    /**
     * A member swap that keeps the size keeps the signature, e.g. "s1:Crew:4".
     */
    override fun invoke(s: Squad): CharSequence = s.id + ":" + s.name + ":" + s.members.size
}
