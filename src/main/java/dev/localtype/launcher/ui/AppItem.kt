/*
 * Draws one installed-app row of the editor list. The app's tile supplies the label,
 * pieSliceScreenMark supplies a mark for the app's target key, and the tap action is remembered
 * separately for each row.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile

/** Editor LazyColumn row for one [AppEntry] (an installed app). */
internal class AppItem(
  private val items: List<AppEntry>,
  private val controller: HomeController,
  private val slot: Int,
  private val fromEditor: Boolean,
  private val where: Map<Int, Tile>,
  private val n: Int,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val app = items[index]
    val tile = controller.tileOf(app)
    val label = controller.label(tile)
    val andMark = pieSliceScreenMark(where, slot, n, app.target.key)
    // This is rebuilt only when the controller, slot, fromEditor or the app changes, so
    // recompositions reuse the same action.
    val appAct = remember(controller, slot, fromEditor, app) {
      AppTapAction(app, controller, slot, fromEditor)
    }
    PickRow(label, null, andMark, appAct)
  }
}
