package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppEntry

/** Chooses an app's target for a pie slot. */
class PieSliceAppAction(
    private val app: AppEntry,
    private val c: HomeController,
    private val slot: Int,
    private val fromEditor: Boolean,
) : () -> Unit {

    override fun invoke() {
        // Passes only the app's target, so app and tile entries go through the same chooser.
        chooseTarget(c, slot, fromEditor, app.target)
    }
}
