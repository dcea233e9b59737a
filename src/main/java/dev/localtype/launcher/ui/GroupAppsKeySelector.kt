/*
 * Turns a list position into the key of the Tile stored there.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Tile

class GroupAppsKeySelector(
    val key: (item: Tile) -> Any,
    val items: List<Tile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
