package com.mibevan.board

// Maps a permission key to its PERM_MENU label: the part of the description
// before the first ":", or the key itself when it is not in the menu.
object RolesScreenPermLineFunction : (String) -> CharSequence {
    override fun invoke(key: String): CharSequence {
        // On duplicate keys the first PERM_MENU entry wins.
        val desc = PERM_MENU.firstOrNull { it.first == key }?.second
            ?: return key
        // "a:b:c" gives "a"; with no colon the whole description is kept.
        return desc.substringBefore(":")
    }
}
