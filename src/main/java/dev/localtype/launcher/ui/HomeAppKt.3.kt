package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The stand-in line of the home screen: the stand-in words, if there are any, next to a Change
 * action that opens the home sheet. Nothing is shown when there are no words. */
@Composable
private fun StandInLine(controller: HomeController) {
    // A null result returns before the Row is built, so the line takes no space at all, not even
    // its bottom padding.
    val words = standInWords(controller) ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(actionGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the words whatever width the action leaves, so long words wrap instead
        // of pushing Change off the row.
        Note(words, modifier = Modifier.weight(1f))
        QuietAction("Change", onClick = { controller.sheet = Sheet.Home })
    }
}

/** Shown when there are no apps to list: if apps are hidden, explains how to reach them and offers
 * to show every hidden app; otherwise says there are no apps yet. */
@Composable
fun EveryAppEmpty(c: HomeController) {
    // A single hidden app is enough to show the hint and the show-all action.
    if (c.hiddenCount > 0) {
        Note("Every app is hidden. Type an app's full name in All apps to open it.", modifier = Modifier.padding(vertical = 12.dp))
        Actions { TextAction("Show every hidden app", onClick = c::showAllHidden) }
    } else {
        Note("No apps to show yet.", modifier = Modifier.padding(vertical = 12.dp))
    }
}

/** Starting points for the app list: common apps, the most used ones, or a random pick. */
@Composable
fun StarterActions(c: HomeController, host: HomeHost) {
    Actions {
        TextAction("Common apps", onClick = { c.startWith(Starter.COMMON) })
        // Unlike the other starters, this one is also handed the host's openUsageAccess.
        TextAction("Most used", onClick = { c.startWithMostUsed(host.openUsageAccess) })
        TextAction("Random", onClick = { c.startWith(Starter.RANDOM) })
    }
}
