/*
 * Wraps a controller as a direction callback that hands each swipe straight to its swipe method.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

private class HomeSwipeReference(private val controller: HomeController) : (HomeSettings.Direction) -> Unit {
    override fun invoke(direction: HomeSettings.Direction) {
        controller.swipe(direction)
    }
}
