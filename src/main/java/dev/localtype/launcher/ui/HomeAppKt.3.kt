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
internal fun StandInLine(controller: HomeController) {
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
