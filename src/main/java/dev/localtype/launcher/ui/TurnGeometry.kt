package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.Tile
import kotlin.math.PI
import kotlin.math.min

/**
 * The geometry of one open of the turn, held for the whole gesture.
 */
internal class TurnGeometry(
    val center: Offset, val radius: Float, val reach: Float,
    val n: Int, val more: Boolean,
    val names: List<String>, val groups: List<List<Tile>>,
    val rest: Rose.Layout, val hub: Float,
    /** The disc's rim, the group it shows and its own angular step. */
    val discRim: Float, val discGroup: Int, val discStep: Float,
) {
    /**
     * Groups out of range count as 0 tiles, so stepFor treats them as one slot, a full turn. For
     * example, 4 tiles step π/2 and 15 tiles cap at 10, stepping 2π/10.
     */
    fun count(group: Int): Int = groups.getOrNull(group)?.size ?: 0
    /** The angular step for [group]: the disc's own step for the disc group,
     * otherwise a full turn split among at most ten of the group's tiles. */
    fun stepFor(group: Int): Float =
        if (group == discGroup) discStep else (2 * PI / min(count(group), 10).coerceAtLeast(1)).toFloat()
}
