/*
 * Draws the all-apps row at a given list index with swipe turned off. It marks whether the app's
 * key is in the shortcut set and sends opens through allAppsScreenOpen.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.system.HabitBook

/** Renders one all-apps list row without swipe. */
internal class AppListItem(private val items: List<Any?>, private val controller: HomeController, private val trays: Trays, private val reduceMotion: Boolean, private val query: MutableState<String>, private val habits: HabitBook, private val withShortcuts: State<Set<String>>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val e = items[p2] as AppEntry
        // Profile serial and package together keep one package in two profiles apart, e.g. 0/pkg
        // and 10/pkg.
        val key = "${e.target.profileSerial}/${e.target.packageName}"
        val shortcuts = allAppsWithShortcuts(withShortcuts).contains(key)
        AppRow(controller, e, trays, false, reduceMotion, shortcuts) { allAppsScreenOpen(controller, query, habits, it) }
    }
}
