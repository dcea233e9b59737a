package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Touch state of the pie: touch point, pie centre, the chosen slice (-1 for none) and whether
 * the gesture was a tap.
 */
internal class PieTouch(val touchX: Float, val touchY: Float, val cx: Float, val cy: Float) {
  /**
   * -1 means no slice; state-backed, so composables reading it recompose on change.
   */
  var chosen by mutableIntStateOf(-1)
  var tap by mutableStateOf(false)
}
