package dev.localtype.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the controller's selection when the effect is disposed. */
internal class ClearSelectionOnDispose(private val controller: HomeController) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { controller.selection = null }
}
