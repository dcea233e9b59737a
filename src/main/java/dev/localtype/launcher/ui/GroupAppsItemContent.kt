/*
 * Draws one lazy list entry by looking up the Tile at the index and passing it, with the shared
 * controller, to GroupAppRow.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.localtype.launcher.core.Tile

@Suppress("FunctionName")
class GroupAppsItemContent(
    val items: List<Tile>,
    val controller: HomeController
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        GroupAppRow(controller, item)
    }
}
