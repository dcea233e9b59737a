package dev.localtype.launcher.core

/**
 * One rule for text that reaches the screen: drop control, surrogate
 * and format characters (soft hyphens, BOMs, zero-width spaces and the
 * like) and collapse runs of spaces. The zero-width non-joiner and
 * joiner are kept.
 *
 * Lives in core (no Android dependency).
 */
object DisplayText {

    /**
     * Drop control/surrogate/format characters, collapse runs of
     * whitespace into one space and drop leading and trailing ones,
     * bounded to [maxUnits] UTF-16 units of output.
     *
     * Filtering happens code point by code point, so isolated
     * surrogates are dropped.
     */
    fun clean(text: CharSequence?, maxUnits: Int = 200): String {
        require(maxUnits >= 0)
        if (text == null || maxUnits == 0) return ""
        val safe = StringBuilder(minOf(maxUnits, text.length))
        var pendingSpace = false
        var i = 0
        while (i < text.length) {
            // A lone surrogate comes back as itself, typed SURROGATE, and is dropped below.
            val codePoint = Character.codePointAt(text, i)
            val next = i + Character.charCount(codePoint)
            when {
                (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) -> {
                    // Tabs and newlines become spaces here before any type check. Spaces stay
                    // pending until kept text follows, so leading and trailing runs vanish.
                    if (safe.isNotEmpty()) pendingSpace = true
                }
                when (Character.getType(codePoint)) {
                    Character.CONTROL.toInt(),
                    Character.SURROGATE.toInt() -> false
                    // 0x200C/0x200D are the zero-width non-joiner and
                    // joiner; they are kept.
                    Character.FORMAT.toInt() ->
                        codePoint == 0x200C || codePoint == 0x200D
                    else -> true
                } -> {
                    val spaceCost = if (pendingSpace) 1 else 0
                    // The pending space counts too, and a character that will not fit ends the
                    // output: limit 5 with "abcd", a space and a two-unit character needs 7,
                    // giving "abcd".
                    if (safe.length + spaceCost + Character.charCount(codePoint) > maxUnits) {
                        // The limit counts UTF-16 units, not code points.
                        break
                    }
                    if (pendingSpace) {
                        safe.append(' ')
                        pendingSpace = false
                    }
                    safe.appendCodePoint(codePoint)
                }
                // Everything else (control, surrogate, other format characters) is dropped.
            }
            i = next
        }
        return safe.toString()
    }
}
