package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.today.TodayNote

private fun readFlag(flag: MutableState<Boolean>) = flag.value

private fun writeFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

// Leave the note, then open Settings: the Clock section for a place-quiet note,
// the Privacy section otherwise.
private fun openSettingsFor(
    onExit: () -> Unit,
    controller: HomeController,
    quiet: TodayNote.Quiet,
) {
    onExit()
    controller.screen = Screen.SettingsPage(
        if (quiet == TodayNote.Quiet.PLACE) SettingsSection.CLOCK else SettingsSection.PRIVACY,
    )
}

// Lists this week's new apps as tappable labels, joined by ", " and " and ", ending with ".".
@Composable
private fun FlowRowScope.TodayNoteFlowContent(
    appsThisWeek: List<AppEntry>,
    bodyStyle: TextStyle,
    controller: HomeController,
    onExit: () -> Unit,
    palette: Palette,
) {
    // Same 48 dp minimum as the link rows, so the prefix lines up with them.
    Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
        BasicText("New this week: ", style = bodyStyle)
    }
    // An empty list leaves only the "New this week: " prefix.
    appsThisWeek.forEachIndexed { i, app ->
        val sep = when {
            // Checked before the " and " case, so one app reads "A." and two read "A and B.";
            // three give "A, B and C.".
            i == appsThisWeek.lastIndex -> "."
            i == appsThisWeek.lastIndex - 1 -> " and "
            else -> ", "
        }
        // Each label shares a Row with its separator, so the flow never wraps between them.
        Row(
            modifier = Modifier.heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val linkMod = Modifier
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "${app.label}, new this week"
                }
            Box(
                modifier = linkMod.tappable({
                    controller.open(Tile(app.target))
                    onExit()
                }, clickLabel = "open"),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicText(text = app.label, style = Type.row.copy(color = palette.text))
            }
            // The separator sits outside the tappable box, so only the label opens the app.
            BasicText(sep, style = bodyStyle)
        }
    }
}
