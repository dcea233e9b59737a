package dev.localtype.launcher.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction

class BoundAction(val action: AppAction, val run: () -> Unit) {

  /** The action's label. */
  val label: String
    get() = action.label

  /** This action as an accessibility custom action that runs it. */
  fun custom(): CustomAccessibilityAction =
    CustomAccessibilityAction(label) {
      run()
      // Returning true reports the action as handled to accessibility services.
      true
    }
}
