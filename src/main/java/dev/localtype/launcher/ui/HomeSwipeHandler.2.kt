package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

/** Routes a Home swipe to the controller. */
private class HomeSwipeHandler(private val controller: HomeController) : (HomeSettings.Direction) -> Unit {
    /**
     * Passes the direction through unchanged; this handler keeps no state itself.
     */
    override fun invoke(direction: HomeSettings.Direction) { controller.swipe(direction) }
}
