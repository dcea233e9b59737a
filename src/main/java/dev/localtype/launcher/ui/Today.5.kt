package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile

@Composable
private fun FlowRowScope.noteContent(
    state: TodayState,
    style: androidx.compose.ui.text.TextStyle,
    controller: HomeController,
    onAnyTap: () -> Unit,
    palette: Palette,
) {
    // Same 48.dp minimum as the pick boxes, so plain text stays vertically centred with the
    // tappable labels.
    Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
        BasicText("May I suggest ", style = style)
    }

    // With no picks, nothing follows the opening phrase.
    state.picks.forEachIndexed { i, pick ->
        val app = pick.app
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    // Screen readers hear the label plus the reason from pick.why, which the
                    // visible text leaves out.
                    contentDescription = "${app.label}, ${pick.why.say(pick.afterLabel)}"
                }
                .tappable(
                    {
                        controller.open(Tile(app.target))
                        state.taken(pick.why)
                        onAnyTap()
                    },
                    "open",
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            BasicText(app.label, style = Type.row.copy(color = palette.text))
        }
        // Separator after each pick: "?" ends the list, " or " before the last one.
        val joiner = when (i) {
            // Checked before lastIndex - 1 so a single pick gets only "?", since its lastIndex - 1
            // is -1 and never matches. Three picks read "A, B or C?".
            state.picks.lastIndex     -> "?"
            state.picks.lastIndex - 1 -> " or "
            else                      -> ", "
        }
        Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
            BasicText(joiner, style = style)
        }
    }
}
