/*
 * A no-argument callback that holds a controller, swipe direction and app, and passes the
 * direction and app to pickSwipeApp.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.system.HomeSettings

internal class PickSwipeAppAction(
    private val c: HomeController,
    private val direction: HomeSettings.Direction,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() = c.pickSwipeApp(direction, app)
}
