/*
 * Collects shortcut tiles: layout tiles first, then tiles from non-null pie choices in settings;
 * on a repeated key the first tile stays.
 */
package dev.localtype.launcher.core

import kotlinx.serialization.json.JsonObject

object HomeShortcuts {
    fun tiles(layout: HomeLayout, settings: JsonObject? = null): List<Tile> =
        (layout.tiles + (settings?.let(PieContents::chosen) ?: emptyList()).filterNotNull().map { Tile(it) })
            .filter { it.target is TileTarget.Shortcut }
            .distinctBy { it.key }
}
