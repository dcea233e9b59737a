package dev.localtype.launcher.core

object TimeMarker {
    /** Widens [marker] to also cover the whitespace directly around it in [time]. */
    fun span(time: String, marker: IntRange): IntRange {
        var start = marker.first
        var end = marker.last
        // In "at 5 pm", marker 3..3 widens to 2..4.
        while (start > 0 && time[start - 1].isWhitespace()) start--
        while (end < time.lastIndex && time[end + 1].isWhitespace()) end++
        return start..end
    }
}
