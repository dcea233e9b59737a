package dev.localtype.launcher.core

// Bound JSON array/object nesting before a parser sees the text.
// Brackets inside strings are ignored. A document ending mid-nesting is
// not rejected here; that is left to the parser.
object JsonNesting {
    private const val MAX_DEPTH = 32

    fun requireBounded(text: String) {
        var depth = 0
        var inString = false
        var escaped = false
        for (c in text) {
            when {
                inString -> {
                    when {
                        // The escaped character is consumed, so \" does not end the string.
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                }
                c == '"' -> inString = true
                c == '[' || c == '{' -> {
                    depth += 1
                    // The 33rd unclosed opener fails.
                    require(depth <= MAX_DEPTH) { "The JSON is nested too deeply." }
                }
                c == ']' || c == '}' -> {
                    depth -= 1
                    // Only an excess closer fails here; leftover open depth at the end passes.
                    require(depth >= 0) { "The JSON has an unmatched closing bracket." }
                }
            }
        }
    }
}
