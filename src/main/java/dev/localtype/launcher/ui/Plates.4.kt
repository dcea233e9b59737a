package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile

// A single app row. When live, a tap opens the app and a long press opens the tile's sheet.
@Composable
private fun AppRow(
    controller: HomeController,
    style: TextStyle,
    markSize: Dp,
    tile: Tile,
    live: Boolean,
    ink: Color,
    group: String? = null,
) {
    val labelText = controller.label(tile)
    // Rows that aren't live get no tap handlers or custom actions.
    val liveModifier = if (live) {
        Modifier
            .semantics { customActions = tileActions(controller, tile, false) }
            .tappable({ controller.open(tile) }, "open", { controller.sheet = Sheet.ForTile(tile) }, "more actions")
    } else {
        Modifier
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = TARGET)
        .then(liveModifier)
    // Padding comes after the tap handlers, so the padded edges are tappable too.
    Box(
        modifier = rowModifier.padding(horizontal = ROW_X, vertical = ROW_Y),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (group == null) {
            Lines(labelText, style.copy(color = ink), Modifier.fillMaxWidth())
        } else {
            // Top alignment keeps the marks level with the label's first line when it wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                NameMarks(controller, tile, group, markSize)
                Lines(labelText, style.copy(color = ink), Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun FrontList(
    groups: Map<String, List<Tile>>,
    palette: Palette,
    controller: HomeController,
    style: TextStyle,
    markSize: Dp,
    group: String,
    scroll: ScrollState,
    modifier: Modifier = Modifier,
) {
    // An unknown group gives an empty list, which shows the note below.
    val apps = groups[group].orEmpty()
    Column(
        modifier = modifier
            .verticalScroll(scroll, enabled = scroll.maxValue > 0)
            .padding(top = LIST_TOP, bottom = LIST_BOTTOM),
    ) {
        if (apps.isEmpty()) {
            Note(
                "No apps in this group.",
                Modifier.padding(horizontal = ROW_X, vertical = 12.dp),
            )
        }
        for (tile in apps) {
            // Keying by tile.key ties each row's state to its tile rather than its position, so
            // reordering or removing apps doesn't move state between rows.
            key(tile.key) { AppRow(controller, style, markSize, tile, true, palette.text, group) }
        }
    }
}
