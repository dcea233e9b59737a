package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings

// This part of the file holds the two sheet builders: one row that shows a labelled
// choice with a readout, and the app sheet that lists its actions and shortcuts.

@Composable
private fun SheetChoice(label: String, now: String, onClick: () -> Unit) {
    val c = localPalette.current
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).tappable(onClick),
        verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the spare width, pushing the readout to the end.
        BasicText(label, Modifier.weight(1f), style = Type.body.copy(color = c.text))
        BasicText(now, Modifier.padding(start = 8.dp), style = Type.readout.copy(color = c.secondary))
    }
    Hairline()
}

@Composable fun AppSheet(c: HomeController, app: AppEntry) {
    // Fetched once per app rather than re-queried on every recomposition.
    val shortcuts = remember(app, c.canUseShortcuts) {
        if (c.canUseShortcuts) c.shortcutsFor(app) else emptyList()
    }
    // Apps not placed on the layout still get a Tile, so the group readout and actions work for
    // them too.
    val tile = c.layout.entry(app.target.key) ?: Tile(app.target)
    Heading(app.label)
    if (app.work) Note("Work app")
    Spacer(Modifier.height(8.dp))

    Hairline()
    // SHORTCUTS adds no row here; the shortcut list below stands in for it.
    for (rung in actionsFor(c, app, shortcuts.isNotEmpty(), tile)) {
        when (rung.action) {
            AppAction.SHORTCUTS -> {} // section below
            AppAction.GROUP -> SheetChoice(rung.label, c.lineOf(tile), rung.run)
            else -> SheetAction(rung.label, rung.run)
        }
    }

    Spacer(Modifier.height(12.dp))
    // Checked before emptiness, because shortcuts is always empty without access, and that case
    // needs the home-app note rather than "offers no shortcuts".
    if (!c.canUseShortcuts) { Note("App shortcuts appear here once LocalLauncher is your home app."); return }
    if (shortcuts.isEmpty()) { Note(app.label + " offers no shortcuts."); return }

    Heading("Shortcuts")
    Spacer(Modifier.height(4.dp))
    Hairline()
    for (s in shortcuts) {
        val pinned = c.layout.contains(s.key)
        val label = s.label
        SheetAction(if (pinned) "$label, on home" else "Add \u201c$label\u201d",
            remember(pinned, c, s) { { if (!pinned) c.pin(s) } })
        if (c.shownVariant == HomeSettings.Variant.DRAW) SheetAction("Teach a drawing for \u201c${s.label}\u201d",
            remember(c, s) { { c.sheet = null; c.screen = Screen.TeachDrawing(s.key) } })
        if (c.shownVariant == HomeSettings.Variant.PATHS) SheetAction("Put \u201c${s.label}\u201d on the pie",
            remember(c, s) { { c.sheet = Sheet.PutOnPie(s) } })
    }
}
