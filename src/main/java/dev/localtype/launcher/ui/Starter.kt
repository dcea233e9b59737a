package dev.localtype.launcher.ui

/**
 * The ways a list can open while it is empty:
 *
 *   - common
 *   - most used
 *   - random
 */
internal enum class Starter(val words: String) {
    /**
     * words holds the phrase for each way, separate from the constant's name.
     */
    COMMON("common"),
    MOST_USED("most used"),
    RANDOM("random"),
}
