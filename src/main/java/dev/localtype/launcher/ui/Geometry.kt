package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Tile

/** Ring geometry: the margin plan, the tile order, and the band's top-left corner. */
internal class Geometry(
    val plan: Margin.Plan,
    val order: List<Tile>,
    val freezeDepth: Float,
    val row: Float,
) {
    /**
     * Computed once at construction from the plan's bandLeft and bandTop.
     */
    val band = Offset(plan.bandLeft, plan.bandTop)
}
