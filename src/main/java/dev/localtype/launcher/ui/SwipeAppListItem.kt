/*
 * Draws the all-apps row at a given list index and passes the swipe flag through to AppRow. It
 * marks whether the app's key is in the shortcut set.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.system.HabitBook

/** Renders one all-apps list row with the given swipe setting. */
internal class SwipeAppListItem(private val items: List<Any?>, private val controller: HomeController, private val trays: Trays, private val swipe: Boolean, private val reduceMotion: Boolean, private val query: MutableState<String>, private val habits: HabitBook, private val withShortcuts: State<Set<String>>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // The cast throws ClassCastException if the item at p2 is not an AppEntry.
        val e = items[p2] as AppEntry
        // The row is marked as having shortcuts only if withShortcuts holds a key in this same
        // profileSerial/packageName form.
        val key = "${e.target.profileSerial}/${e.target.packageName}"
        val shortcuts = allAppsWithShortcuts(withShortcuts).contains(key)
        AppRow(controller, e, trays, swipe, reduceMotion, shortcuts) { allAppsScreenOpen(controller, query, habits, it) }
    }
}
