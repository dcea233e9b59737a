package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Links
import dev.localtype.launcher.core.ShortcutEntry
import dev.localtype.launcher.system.HabitBook

/**
 * Emits the list rows in a fixed order: search feedback, the no-results link offer, the Usual and
 * New this week sections, all apps, shortcuts, hidden apps, then actions. Every key must be unique
 * across the whole list.
 */
fun LazyListScope.allAppsItems(
    controller: HomeController,
    apps: List<AppEntry>,
    shortcuts: List<ShortcutEntry>,
    usualApps: List<AppEntry>,
    newApps: List<AppEntry>,
    note: String?,
    searching: Boolean,
    grouped: Boolean,
    sorted: Boolean,
    book: HabitBook,
    habitState: State<HabitState>,
    hiddenTitle: String?,
    showActions: Boolean,
    trays: Trays,
    actions: @Composable () -> Unit,
    query: MutableState<String>,
) {
    // The live region stays composed even without a note, so screen readers
    // announce the note when it appears.
    if (controller.storageReady && controller.loaded) item(key = "search-feedback") {
        Box(Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }) {
            note?.let { Note(it, Modifier.padding(vertical = 4.dp)) }
        }
    }
    // When no app matches, offer a typed address as a new link.
    if (controller.storageReady && controller.loaded && apps.isEmpty()) item(key = "no-results") {
        // Only text containing a dot is offered, and nothing is shown when normalizing gives null.
        val typed = Links.normalize(query(query))?.takeIf { '.' in query(query) }
        if (typed != null) TextAction("Add ${typed} as a link") {
            controller.addLink(typed, "")
            // Clearing the query after adding also brings back the Usual and New this week
            // sections.
            setQuery(query, "")
        }
    }
    // Usual and New this week sit above the list and are hidden while a
    // query is typed.
    if (controller.loaded && query(query).isBlank() && !searching && !showActions) {
        for ((title, items, key) in listOf(
            Triple("Usual", usualApps, "usual"),
            Triple("New this week", newApps, "new"),
        )) {
            if (items.isNotEmpty()) {
                item(key = "$key-heading") {
                    Note(title, Modifier.padding(top = 8.dp).semantics { heading() })
                }
                // Keys are prefixed with the section key, so an app listed both here and in the
                // main list does not reuse its bare target key.
                items(
                    items.size,
                    key = { "$key:${items[it].target.key}" },
                    itemContent = sectionEntryItem(items, controller, trays, sorted, query, book, habitState),
                )
                item(key = "$key-rule") { sectionRule() }
            }
        }
    }
    items(
        apps.size,
        key = { apps[it].target.key },
        itemContent = appEntryItem(apps, controller, trays, grouped, sorted, query, book, habitState),
    )
    // Shortcuts come after the app entries.
    if (controller.loaded && shortcuts.isNotEmpty()) {
        // The Hairline separating it from the apps and the heading share one item.
        item(key = "shortcuts-heading") {
            // Without apps above, there is nothing to separate, so only the heading is drawn.
            if (apps.isNotEmpty()) Hairline()
            Note("Shortcuts", Modifier.padding(top = 8.dp).semantics { heading() })
        }
        items(shortcuts.size, key = { shortcuts[it].target.key }, itemContent = shortcutEntryItem(shortcuts, controller))
    }
    // Hidden apps are left out while searching.
    if (controller.loaded && !searching) hiddenTitle?.let { title ->
        item(key = "hidden-apps") { hiddenAppsItem(title, controller, query) }
    }
    if (showActions) item(key = "all-apps-actions") { actions() }
}
