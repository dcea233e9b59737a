/*
 * A one-argument callback that passes the direction it receives to the controller's swipe method.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

private class SwipeAction(
    private val controller: HomeController,
) : (HomeSettings.Direction) -> Unit {
    override fun invoke(p1: HomeSettings.Direction) = controller.swipe(p1)
}
