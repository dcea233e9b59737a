package dev.localtype.launcher.ui

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

/** Stops listening for touch exploration changes when the effect leaves. */
class TouchExplorationDisposer(
  private val am: AccessibilityManager?,
  private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
  override fun dispose() {
    // With a null manager there is nothing to unregister from, so this does nothing.
    am?.removeTouchExplorationStateChangeListener(listener)
  }
}
