package dev.localtype.launcher.ui

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

import dev.localtype.launcher.core.MandazaLabels
import dev.localtype.launcher.core.mandala.MandazaPoint

import kotlin.math.roundToInt

/**
 * Centres each label on its placement centre scaled by [dp], or on its anchor when it
 * has no placement, keeping it inside the layout bounds.
 */
internal class MandalaFieldPolicy(
    private val anchors: List<MandazaPoint>,
    private val placements: List<MandazaLabels.Placement>,
    private val dp: Double,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Only the width is bounded; each label takes the height it needs.
        val placeables = measurables.map {
            // Labels are measured at full width even when unplaced, so a label with no anchor
            // still costs a measure pass.
            it.measure(Constraints(maxWidth = constraints.maxWidth))
        }
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        return layout(width, height) {
            placeables.forEachIndexed { index, placeable ->
                val anchor = anchors.getOrNull(index) ?: return@forEachIndexed
                val layoutPoint = placements.getOrNull(index)?.center
                // Placement centres are multiplied by dp; anchors are used unscaled.
                val x = layoutPoint?.let { it.x * dp } ?: anchor.x
                val y = layoutPoint?.let { it.y * dp } ?: anchor.y
                // The upper bound is held at zero or more, so a label wider than the layout pins
                // to 0. Example: width 100, label 40, x 10 gives -10, clamped to 0.
                val left = (x - placeable.width / 2.0)
                    .roundToInt().coerceIn(0, (width - placeable.width).coerceAtLeast(0))
                val top = (y - placeable.height / 2.0)
                    .roundToInt().coerceIn(0, (height - placeable.height).coerceAtLeast(0))
                placeable.place(left, top)
            }
        }
    }
}
