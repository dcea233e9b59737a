package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.localtype.launcher.core.ShapePreset

private fun currentPreset(current: MutableState<ShapePreset?>) = current.value

// A preset taken by another key is held in [current] until the clash is settled.
private fun chooseOnClick(
  clicked: ShapePreset,
  chosen: ShapePreset,
  onSame: () -> Unit,
  taken: Taken?,
  onPick: (ShapePreset) -> Unit,
  current: MutableState<ShapePreset?>,
) {
  // Checked first, so clicking the already chosen preset never opens a clash prompt even when
  // taken.
  when {
    clicked == chosen -> onSame()
    taken != null -> current.value = clicked
    else -> onPick(clicked)
  }
}

/** The two ways past a collision: reassign the shape to this key, or step aside. */
@Composable
private fun presetPickerActions(
  keyName: String,
  onPick: (ShapePreset) -> Unit,
  shape: ShapePreset,
  taken: Taken,
  current: MutableState<ShapePreset?>,
) {
  // Keyed on onPick and shape so the handler reassigns the current shape; clearing current closes
  // the prompt.
  TextAction("Use it for $keyName", onClick =
    remember(onPick, shape) { { current.value = null; onPick(shape) } })
  // Only clears current; onPick is never called, so nothing changes.
  QuietAction("Keep it with ${taken.name}", onClick =
    remember { { current.value = null } })
}
