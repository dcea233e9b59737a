package dev.localtype.launcher.core.today

/**
 * Why a tile is suggested, with the short line shown for each reason.
 */
enum class Why(val words: String) {
    EVENT_PLACE("for where you're going next"),
    EVENT_SOON("for what's next"),
    ALARM("for your alarm"),
    USUAL("usual for this time"),
    /**
     * Its fixed words show only when say gets no app name; with a name, the line names that app
     * instead.
     */
    AFTER("often after another app"),
    RECENT("used a lot lately"),
    LATELY("one of the last apps you used"),
    COMMON("one of your usual apps");

    /**
     * The line for this reason: [AFTER] names the other app when one is
     * given ("often after Music"), everything else says its fixed words.
     */
    fun say(after: String?): String =
        if (this == AFTER && after != null) "often after $after" else words
}
