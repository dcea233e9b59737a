package dev.localtype.launcher.core

/**
 * The order the home lays out, kept apart from the order the usage log holds.
 *
 * While the home is being looked at, new readings are held back so the icons
 * do not move under the user; once it is not, the newest reading is shown.
 *
 * Pure: no Android, no time. The caller supplies when to present.
 */
data class OrderShown(
    /** Where the icons stand right now. */
    val shown: UseOrder = UseOrder.EMPTY,
    /** The newest reading, waiting for the home to be looked away from. */
    private val waiting: UseOrder? = null,
) {
    /** The reading most recently seen, whether or not the screen has caught up. */
    val newest: UseOrder get() = waiting ?: shown

    /**
     * A reading arrived. With [homeOnScreen], the shown order is kept and the
     * reading waits; otherwise the reading is shown at once.
     */
    fun read(order: UseOrder, homeOnScreen: Boolean): OrderShown =
        if (homeOnScreen) copy(waiting = order)
        else OrderShown(shown = order)

    /** The home went away: the held reading becomes the order on screen. */
    fun settled(): OrderShown =
        if (waiting != null) OrderShown(shown = waiting) else this

    /** Usage data is no longer available: drops every order that came from it. */
    fun withoutUsage(): OrderShown = OrderShown(
        shown = if (shown.fromUsage) UseOrder.EMPTY else shown,
        waiting = waiting?.takeIf { !it.fromUsage },
    )
}
