package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import dev.localtype.launcher.core.Rose

/** A text's measured size within a given room at a known line count. */
class Measured(
    val text: String, val style: TextStyle, val room: Constraints,
    val lines: Int, val w: Float, val h: Float,
) { val size get() = Rose.Size(w.toDouble(), h.toDouble()) }
