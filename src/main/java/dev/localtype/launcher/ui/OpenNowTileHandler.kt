package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Tile

// Forwards a tile to the tree layer's open routine for the given dial and controller.
private class OpenNowTileHandler(
  private val dial: Dial,
  private val controller: HomeController,
) : (Tile) -> Unit {
  /**
   * Implementing the function type lets this be passed as a tile callback.
   */
  override fun invoke(tile: Tile) {
    open(dial, controller, tile)
  }
}
