package dev.localtype.launcher.ui

/**
 * Runs a launch for typed text; the query is cleared only when the
 * launch reports success.
 */
internal class TypingLaunch {
    var opened: Boolean = false

    fun open(query: String, launch: () -> Boolean): String {
        // Marked open while the launch runs, then set to its result.
        opened = true
        // If launch throws, opened stays true and the exception propagates.
        opened = launch()
        return if (opened) "" else query
    }
}
