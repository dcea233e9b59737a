package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Tile

/**
 * The geometry of one open of the radial tree: the tiles in order with
 * their kinds, the center and radius, the zones, the labels and the
 * reading band.
 */
internal class TreeGeometry(
    val tree: RadialTree.Tree,
    val order: List<Tile>,
    /** Each tile's kind, alongside [order]. */
    val kinds: List<String>,
    val center: Offset, val radius: Float,
    val zones: RadialTree.Zones,
    /** The tree's labels. */
    val labels: List<RadialTree.Label>,
    val zone: Offset,
    /** The reading line's band. */
    val readTop: Float, val readBottom: Float,
    /** The reading row's center. */
    val row: Float,
)
