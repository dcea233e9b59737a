package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppKind
import dev.localtype.launcher.core.Tile

/** Asks the controller for a tile's kind. */
internal class TileKindOf(private val controller: HomeController) : (Tile) -> AppKind? {
  /**
   * Each call asks the controller again; no kind is kept here.
   */
  override fun invoke(tile: Tile) = controller.kindOf(tile)
}
