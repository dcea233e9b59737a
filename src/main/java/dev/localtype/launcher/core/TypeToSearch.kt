package dev.localtype.launcher.core

object TypeToSearch {

    /**
     * Returns the text that should start a search query for [unicodeChar], or null if
     * the key should not start type-to-search.
     *
     * Logic:
     * - Reject any key combined with modifier keys (Ctrl, Alt, etc).
     * - Reject non-positive code points.
     * - Accept only letters and digits, used as-is.
     */
    fun seed(unicodeChar: Int, modified: Boolean): String? {
        // Reject any key combined with modifiers (Ctrl, Alt, etc)
        if (modified) return null
        if (unicodeChar <= 0) return null
        // Letters and digits of any script pass; code points beyond U+10FFFF fail here, so toChars
        // cannot throw.
        if (!Character.isLetterOrDigit(unicodeChar)) return null

        // A code point above U+FFFF gives a two-char string.
        return String(Character.toChars(unicodeChar))
    }
}
