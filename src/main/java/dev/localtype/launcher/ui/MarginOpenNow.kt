package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Tile

/** Opens a tile with the given freeze and slot. */
private class MarginOpenNow(
    private val home: HomeSpot,
    private val rowLeft: Float,
    private val rowRight: Float,
    private val thumb: Thumb,
    private val controller: HomeController,
) : (Tile, Margin.Freeze, Int) -> Unit {
    /**
     * The handler reads this through State at lift time, so it calls whichever instance is
     * current.
     */
    override fun invoke(tile: Tile, freeze: Margin.Freeze, slot: Int) = openTile(
        home, rowLeft, rowRight, thumb, controller, tile, freeze, slot,
    )
}
