package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

/** Single-line, ellipsized layouts of [names], measured against the available
 *  room rounded down to 8px steps (at least one step). Results are cached per
 *  name index and step, so repeated calls with similar widths reuse a layout. */
internal class Fitted(
    private val measurer: TextMeasurer,
    private val names: List<String>,
    private val style: TextStyle,
) {
    private val kept = HashMap<Long, TextLayoutResult>()
    fun of(index: Int, room: Float): TextLayoutResult? {
        val name = names.getOrNull(index) ?: return null
        // Room 100f gives step 12 and a 96px layout; any room under 16f gives step 1, so the width
        // is never zero.
        val step = (room / 8f).toInt().coerceAtLeast(1)
        // Index sits above bit 20 and the step below it, so keys stay distinct while the step is
        // under 2^20.
        return kept.getOrPut((index.toLong() shl 20) or step.toLong()) {
            measurer.measure(
                name,
                style,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = step * 8),
            )
        }
    }
}
