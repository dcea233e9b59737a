/*
 * Binds openTile to a fixed home spot, row bounds, thumb and controller, so it can serve as the
 * (Tile, Freeze, Int) callback the margin gesture calls on release.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Tile

/** Opens a tile with the given freeze and slot. */
internal class MarginOpenNow(
    private val home: HomeSpot,
    private val rowLeft: Float,
    private val rowRight: Float,
    private val thumb: Thumb,
    private val controller: HomeController,
) : (Tile, Margin.Freeze, Int) -> Unit {
    override fun invoke(tile: Tile, freeze: Margin.Freeze, slot: Int) = openTile(
        home, rowLeft, rowRight, thumb, controller, tile, freeze, slot,
    )
}

private fun openTile(
    home: HomeSpot, rowLeft: Float, rowRight: Float, thumb: Thumb, controller: HomeController,
    tile: Tile, freeze: Margin.Freeze, slot: Int,
) {
    // The height comes from the freeze, from the slot's rowTop to rowTop plus freeze.row. The
    // width is the fixed rowLeft..rowRight.
    val rect = home.screenRect(rowLeft, freeze.rowTop(slot), rowRight, freeze.rowTop(slot) + freeze.row)
    thumb.rest()
    controller.open(tile, rect)
}
