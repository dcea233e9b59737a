package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.DrawingBook

// Scrolling column of the tiles on the home, followed by a headed list of those not on it.
@Composable
private fun TileList(
    controller: HomeController, play: InPlay, book: DrawingBook,
    modifier: Modifier, onOpen: (Tile) -> Unit,
) {
    val palette = LocalPalette.current
    val scroll = rememberScrollState()
    // Scrolling is enabled only when the content is taller than the viewport (maxValue > 0), so a
    // list that fits takes no scroll gestures.
    Column(
        modifier = modifier
            .verticalScroll(scroll, enabled = scroll.maxValue > 0)
            .padding(horizontal = 24.dp, vertical = 4.dp),
        horizontalAlignment = controller.align.horizontal,
    ) {
        for (tile in play.onHome) {
            ShapeRow(
                controller, tile, shapeOf(tile.key, book, play), null,
                modifier = Modifier
                    .semantics { customActions = tileActions(controller, tile, true) }
                    .tappable(
                        onClick = { onOpen(tile) },
                        clickLabel = "open",
                        onLongClick = { controller.sheet = Sheet.ForTile(tile) },
                        longClickLabel = "more actions",
                    ),
            )
        }
        // The heading is drawn only when there is at least one off-home tile, so an empty section
        // leaves no stray title.
        if (play.offHome.isNotEmpty()) {
            BasicText(
                "Not on the home",
                style = Type.title.copy(color = palette.text, textAlign = controller.align.textAlign),
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 4.dp)
                    .semantics { heading() },
            )
            // Unlike home rows, a long press here goes straight to teaching a drawing instead of
            // opening the tile sheet.
            for (tile in play.offHome) {
                ShapeRow(
                    controller, tile, shapeOf(tile.key, book, play), controller.kind(tile),
                    modifier = Modifier
                        .semantics {
                            // Screen-reader users get both actions here. "Add to home" has no
                            // touch gesture on these rows, so this is its only route.
                            customActions = listOf(
                                CustomAccessibilityAction("Teach a drawing") {
                                    controller.screen = Screen.TeachDrawing(tile.key)
                                    // Returning true reports the action as handled.
                                    true
                                },
                                CustomAccessibilityAction("Add to home") {
                                    controller.pin(tile.target)
                                    true
                                },
                            )
                        }
                        .tappable(
                            onClick = { onOpen(tile) },
                            clickLabel = "open",
                            onLongClick = { controller.screen = Screen.TeachDrawing(tile.key) },
                            longClickLabel = "teach a drawing",
                        ),
                )
            }
        }
    }
}
