/*
 * Draws one tile row of the editor list, the same way as AppItem, but the label, icon and slice
 * mark come straight from the tile and its own key.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.localtype.launcher.core.Tile

/** Editor LazyColumn row for one [Tile]. */
internal class TileItem(
  private val items: List<Tile>,
  private val controller: HomeController,
  private val slot: Int,
  private val fromEditor: Boolean,
  private val where: Map<Int, Tile>,
  private val n: Int,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val tile = items[index]
    val label = controller.label(tile)
    val icon = controller.kind(tile)
    val sliceMark = pieSliceScreenMark(where, slot, n, tile.key)
    // The remember keys mean a new action is created only when the controller, slot, fromEditor or
    // the tile changes.
    val act = remember(controller, slot, fromEditor, tile) {
      TileTapAction(tile, controller, slot, fromEditor)
    }
    PickRow(label, icon, sliceMark, act)
  }
}
