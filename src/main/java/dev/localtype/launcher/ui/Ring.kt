package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextLayoutResult
import dev.localtype.launcher.core.Pie

/** Per-arm wrapped-name cache + layout scalars. */
internal class Ring(
  val n: Int,
  val room: Pie.Room,
  val fit: Pie.Fit,
  val names: List<TextLayoutResult>,
  val widths: List<Double>,
  val block: Double,
  val icon: Float,
  val iconSize: Int,
)
