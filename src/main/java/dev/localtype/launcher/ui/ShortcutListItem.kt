/*
 * Draws the shortcut row at a given lazy-list index; the item there must be a ShortcutEntry, or
 * the cast throws ClassCastException.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.localtype.launcher.core.ShortcutEntry

/** Renders one shortcuts list row. */
internal class ShortcutListItem(private val items: List<Any?>, private val controller: HomeController) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val e = items[p2] as ShortcutEntry
        ShortcutRow(controller, e)
    }
}
