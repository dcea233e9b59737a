/*
 * Maps a list position to the content type of the Tile stored there.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Tile

class GroupAppsContentTypeSelector(
    val contentType: (item: Tile) -> Any?,
    val items: List<Tile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
