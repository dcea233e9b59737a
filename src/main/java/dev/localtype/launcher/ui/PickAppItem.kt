/*
 * Draws one row of a lazy list for choosing the app tied to a swipe direction. The row fills the
 * width and is at least 52 dp tall. Tapping it passes that direction and entry to the controller's
 * pickSwipeApp. The label uses the palette's text color.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.system.HomeSettings

@Composable
private fun LazyItemScope.PickAppItem(
    index: Int,
    items: List<AppEntry>,
    c: HomeController,
    direction: HomeSettings.Direction,
    p: Palette,
) {
    val entry = items[index]
    // The callback is remembered, keyed on controller, direction and entry, so recomposition
    // reuses the same action until one of those changes.
    val rowModifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).tappable(
        onClick = remember(c, direction, entry) { PickSwipeAppAction(c, direction, entry) },
        clickLabel = "choose",
    )
    Box(rowModifier, contentAlignment = Alignment.CenterStart) {
        Lines(
            entry.label, Type.row.copy(color = p.text),
            Modifier.padding(vertical = 6.dp),
        )
    }
}
