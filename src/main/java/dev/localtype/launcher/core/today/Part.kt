package dev.localtype.launcher.core.today

/** The sources a suggestion can be drawn from, with words describing each. */
enum class Part(val words: String) {
    /**
     * Entry order here sets the order of `Parts.awake`.
     */
    TIME("the time of day"),
    FOLLOWS("the app you just left"),
    RECENT("what you've used over the days"),
    LATELY("the last few apps you used"),
}
