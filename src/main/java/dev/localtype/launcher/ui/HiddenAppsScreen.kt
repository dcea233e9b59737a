/*
 * Lists the hidden apps so each can be shown again. HiddenAppsScreen derives its rows from the
 * controller's layout and app list and draws each with HiddenAppRow, whose tap calls show with
 * that row's key; Back returns to wherever the screen was opened from.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HiddenApps

/** The hidden apps, each shown again by a tap; "Show every hidden app" brings them all back. */
@Composable
fun HiddenAppsScreen(c: HomeController, fromAllApps: Boolean) {
    // Rows are rebuilt only when layout or appList changes, so a show lands here once the stored
    // layout comes back to the controller.
    val rows = remember(c.layout, c.appList) { HiddenApps.rows(c.layout, c.appList) }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Hidden apps", Modifier.weight(1f))
            // backToAllApps resumes the query held by openHiddenFromAllApps, so the user's typing
            // comes back with All apps.
            QuietAction("Back") { if (fromAllApps) c.backToAllApps() else c.screen = Screen.GroupList }
        }
        Note("All apps opens a hidden app when you type its full name.")
        Hairline()
        if (rows.isEmpty()) Note("No app is hidden.", Modifier.padding(vertical = 16.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(rows.size, key = HiddenAppsKeySelector({ it.key }, rows), itemContent = { HiddenAppsItemContent(rows, c)(this, it) })
        }
        // The bulk action appears only from two rows up; a single hidden app is shown again by its
        // own row's tap.
        if (rows.size > 1) Actions { TextAction("Show every hidden app") { c.showAllHidden() } }
    }
}

/** One hidden app: its name, and a tap that shows it again. */
@Composable
fun HiddenAppRow(c: HomeController, row: HiddenApps.Row) {
    val palette = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).tappable({ c.show(row.key) }, "show again").padding(vertical = 6.dp),
    ) {
        Lines(row.label, Type.row.copy(color = palette.text))
        BasicText(if (row.work) "Work, hidden" else "Hidden", style = Type.readout.copy(color = palette.secondary))
    }
    Hairline()
}
