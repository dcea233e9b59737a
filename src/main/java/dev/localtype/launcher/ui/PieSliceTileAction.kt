package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Tile

/** Chooses a tile's target for a pie slot. */
class PieSliceTileAction(
    private val tile: Tile,
    private val c: HomeController,
    private val slot: Int,
    private val fromEditor: Boolean,
) : () -> Unit {

    override fun invoke() {
        // Passes only the tile's target, so tile and app entries go through the same chooser.
        chooseTarget(c, slot, fromEditor, tile.target)
    }
}
