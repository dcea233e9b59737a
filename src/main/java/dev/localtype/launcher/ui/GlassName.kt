package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import dev.localtype.launcher.core.Rose

/**
 * One measured glass name label.
 *
 * @property text The name shown.
 * @property style The style the name is drawn in.
 * @property room The constraints the name was measured against.
 * @property lines The number of lines the name takes.
 */
internal class GlassName(
    val text: String,
    val style: TextStyle,
    val room: Constraints,
    val lines: Int,
    val w: Float,
    val h: Float,
) {
    /**
     * Each read builds a new Rose.Size from w and h.
     */
    val size get() = Rose.Size(w.toDouble(), h.toDouble())
}
