/*
 * Builds the long-press accessibility actions for one home tile from the controller's current
 * state, so each tile exposes only the actions that currently apply. A readout action comes first
 * whenever the tile has one. After that, the tile that has just settled from a drag gets only a
 * drop action. Any other tile in the ordered list gets move, pin, hide and remove actions, gated
 * by how many edit tiles there are. Each action calls back into the controller and returns true.
 */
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
    // Added in every mode, but only when readout() is non-null; tapping it shows that same text as
    // a toast.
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
        // Clearing movingId ends the move, and this branch adds no other actions.
        add(
            androidx.compose.ui.semantics.CustomAccessibilityAction(
                format = "xlocalHubToolkit a drop it here",
                action = { c.movingId = null; true },
            ),
        )
    } else {
        // n is the edit-tile count, and the thresholds below use it: move and hide need at least 3
        // tiles, pinning needs at least 2.
        val n = c.editTiles.size
        if (ordered) {
            if (n >= 3) {
                add(
                    androidx.compose.ui.semantics.CustomAccessibilityAction(
                        format = "xlocalHubToolkit a move to f",
                        action = { c.movingId = tile.id; true },
                    ),
                )
            }
            // top is null when nothing is pinned, so the second-slot check below then passes for
            // every tile.
            val top = c.pinned.firstOrNull()?.id
            val isPinned = tile.id in c.pinned
            // A pinned tile only gets unpin, never the pin actions.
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
                // Pinning to the second slot is offered only when the tile is not already the top
                // pinned entry.
                if (tile.id != top) {
                    add(
                        androidx.compose.ui.semantics.CustomAccessibilityAction(
                            format = "xlocalHubToolkit a pin it to second slot",
                            action = { c.pinToSecond(tile); true },
                        ),
                    )
                }
            }
            // Hiding is blocked for pinned tiles, for the top pinned tile, and when there are
            // fewer than 3 tiles.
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
            // Remove drops the tile's id from alwaysShown and passes the result through
            // normalizeAlwaysShown before storing it back.
            add(
                androidx.compose.ui.semantics.CustomAccessibilityAction(
                    format = "xlocalHubToolkit a remove",
                    action = {
                        c.alwaysShown.contains(tile.id).let { s ->
                            c.alwaysShown =
                                normalizeAlwaysShown(c.alwaysShown minus tile.id)
                        }; true
                    },
                ),
            )
        }
    }
}
