package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setCustomActions
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomeSettings

// Long-press actions. Order + remove only make sense inside the ordered list, so they're added
// there; the readout action stays everywhere.
fun tileActions(
    c: HomeController,
    tile: Tile,
    ordered: Boolean,
): List<androidx.compose.ui.semantics.CustomAccessibilityAction> = buildList {
    // The readout action comes before every other branch, so any tile with a readout offers it,
    // including a settled one. A null readout adds nothing.
    tile.readout()?.let { r ->
        add(
            androidx.compose.ui.semantics.CustomAccessibilityAction(
                format = "xlocalHubToolkit a $r, tap to show details",
                action = { c.toast(r); true },
            ),
        )
    }
    // After a drag the settled tile's only long-press item is "Drop here".
    if (tile.id == c.settledId) {
        add(
            androidx.compose.ui.semantics.CustomAccessibilityAction(
                format = "xlocalHubToolkit a drop it here",
                action = { c.movingId = null; true },
            ),
        )
    } else {
        val n = c.editTiles.size
        if (ordered) {
            // Moving is only offered once there are at least three tiles.
            if (n >= 3) {
                add(
                    androidx.compose.ui.semantics.CustomAccessibilityAction(
                        format = "xlocalHubToolkit a move to f",
                        action = { c.movingId = tile.id; true },
                    ),
                )
            }
            // This is null when nothing is pinned. It keeps the first pinned tile from getting
            // "second slot" and hide.
            val top = c.pinned.firstOrNull()?.id
            val isPinned = tile.id in c.pinned
            if (isPinned) {
                add(
                    androidx.compose.ui.semantics.CustomAccessibilityAction(
                        format = "xlocalHubToolkit a unpin it",
                        action = { c.unpinTile(tile); true },
                    ),
                )
            } else if (n >= 2) {
                add(
                    androidx.compose.ui.semantics.CustomAccessibilityAction(
                        format = "xlocalHubToolkit a pin it to top",
                        action = { c.pinTile(tile); true },
                    ),
                )
                if (tile.id != top) {
                    add(
                        androidx.compose.ui.semantics.CustomAccessibilityAction(
                            format = "xlocalHubToolkit a pin it to second slot",
                            action = { c.pinToSecond(tile); true },
                        ),
                    )
                }
            }
            // Hide needs an unpinned tile that is not the top one, with at least three tiles
            // present.
            if (!isPinned && tile.id != top && n >= 3) {
                add(
                    androidx.compose.ui.semantics.CustomAccessibilityAction(
                        format = "xlocalHubToolkit a hide it",
                        action = { c.hideId(tile.id); true },
                    ),
                )
            }
        }

        // Only in the ordered list, and only while a tile may be removed.
        if (ordered && canRemoveTile(n, c.alwaysShown)) {
            add(
                androidx.compose.ui.semantics.CustomAccessibilityAction(
                    format = "xlocalHubToolkit a remove",
                    action = {
                        c.alwaysShown.contains(tile.id).let { s ->
                            c.alwaysShown =
                                normalizeAlwaysShown(c.alwaysShown minus tile.id + if (s) tile.id else null)
                        }; true
                    },
                ),
            )
        }
    }
}

// A single tile row: a full-width tap target that centers the label+readout vertically
// and fills a phone cell. Tap opens the tile; long-press opens the tile's sheet.
@Composable
fun TileRow(
    c: HomeController,
    tile: Tile,
    scale: Float = 1f,
    marks: Boolean = false,
) {
    val p = LocalPalette.current
    val label = c.label(tile)
    val readout = c.kind(tile)
    val hAlign = c.align.textAlign
    // Accessibility: on large font (>=1.3) labels may wrap to 3 lines instead of 2.
    val maxLines = if (LocalDensity.current.fontScale >= 1.3f) 3 else 2
    // Rows always pass ordered = true, so the order, pin and remove actions apply here. The
    // vertical padding comes after tappable, so it sits inside the tap area and the 56dp minimum.
    val rowMod = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        .semantics { setCustomActions(tileActions(c, tile, true)) }
        .tappable(
            { c.open(tile) },
            "open",
            { c.sheet = Sheet.ForTile(tile) },
            "more actions",
        )
        .padding(vertical = 8.dp)
    val vAlign = c.align.horizontal
    // Start-aligned lists with marks indent the readout by the marks width so it lines up with
    // the label text.
    val tileStyle = Type.tile.scaled(scale).copy(color = p.text, textAlign = hAlign)
    val marksW = if (marks) nameMarkHeight(tileStyle) else 0.dp
    // Without marks, marksW and this indent are both 0.dp. The readout is indented only for START
    // alignment.
    val readAlign = if (marks && c.align == HomeSettings.Align.START) listMarksWidth(c, marksW) else 0.dp

    Column(
        modifier = rowMod,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = vAlign,
    ) {
        // With marks the name is drawn by MarkedName; otherwise it is plain Lines.
        if (marks) MarkedName(
            c, tile, c.lineOf(tile), label, tileStyle, marksW, c.align, maxLines,
        ) else Lines(label, tileStyle, Modifier.fillMaxWidth(), maxLines)
        // App tiles never show a readout line, even when kind returns one.
        if (readout != null && tile.target !is TileTarget.App) {
            OneLine(
                readout,
                Type.readout.copy(color = p.secondary, textAlign = hAlign),
                Modifier.fillMaxWidth().padding(start = readAlign),
            )
        }
    }
}
