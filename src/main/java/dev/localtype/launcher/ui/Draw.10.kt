package dev.localtype.launcher.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.CoroutineScope

/**
 * The body of the teach-drawing screen: the kept drawings, the chosen shape, the starter offer,
 * and the actions.
 */
@Composable
private fun TeachDrawingScreenBody(drawing: StarterDrawing?, list: SnapshotStateList<Drawing>, map: Map<ShapePreset, Taken>, state: MutableState<Boolean>, palette: Palette, state1: MutableState<ShapePreset?>, state2: MutableState<String?>, state3: State<Boolean>, ink: Ink, scope: CoroutineScope, drawings: Drawings, s: String, tile: Tile, controller: HomeController, s1: String, state4: MutableState<Boolean>, state5: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 12.dp)) {
        // Labels are 1-based positions, so removing a drawing renumbers the ones after it on the
        // next recomposition. Each Remove action removes by the index it was composed with.
        for ((index, drawing) in list.withIndex()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Thumbnail(drawing, 56.dp, palette.text, Modifier.border(1.dp, palette.hairline).semantics {
                    contentDescription = "Drawing " + (index + 1)
                })
                QuietAction("Remove", Modifier.semantics {
                    contentDescription = "Remove drawing " + (index + 1)
                }, onClick = {
                    list.removeAt(index)
                })
            }
        }
    }
    val chosen = selectedShape(state1)
    if (chosen != null) {
        Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val glyph = glyphOf(chosen)
            Thumbnail(glyph, 56.dp, palette.text, Modifier.border(1.dp, palette.hairline).semantics {
                contentDescription = "Shape: " + chosen.shape
            })
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Note("Its shape is " + chosen.shape + ". A drawing of your own replaces it.")
            }
            QuietAction("Remove", Modifier.semantics {
                contentDescription = "Remove the shape, " + chosen.shape
            }, onClick = {
                setShape(state1, null)
            }
            )
        }
    }
    if (drawing != null) {
        val expanded = isExpanded(state)
        // Kept drawings take precedence over a chosen shape in this label. It is null when there
        // are neither, so the starter row shows no replacement.
        val override: String? = if (list.isNotEmpty()) {
            "Your drawings replace"
        } else {
            val shape = selectedShape(state1)
            shape?.let {
                it.sentenceStart + " replaces"
            }
        }
        // A preset taken by a starter does not count as taken.
        val takenName = map[drawing.preset]?.takeIf { !it.starter }?.name
        StarterRow(drawing, expanded, override, takenName, onClick = {
            setExpanded(state, !isExpanded(state))
        })
    } else if (list.isEmpty() && selectedShape(state1) == null) {
        Note("No shape yet.", Modifier.padding(vertical = 8.dp))
    }
    // The look-alike note appears only while that state holds a name.
    val similar = shapeNameFor(state2)
    if (similar != null) {
        Note("This looks like the shape for " + similar + ", so the home could take one for the other. A different shape works better.", Modifier.padding(vertical = 8.dp))
    }
    Spacer(Modifier.height(8.dp))
    Actions {
        TextAction("Save", onClick = {
            save(ink, list, scope, state4, state3, state1, map, state, drawings, s, tile, drawing, controller, s1)
        })
        QuietAction("Use a shape", onClick = {
            if (ink.strokes.isNotEmpty()) {
                keep(ink, list, state1)
            }
            setUsed(state5, true)
        })
        // Clears the ink, kept drawings and chosen shape together. The starter row's expanded
        // state and the look-alike note are left as they were.
        QuietAction("Clear", onClick = {
            ink.clear()
            list.clear()
            setShape(state1, null)
        })
        QuietAction("Cancel", onClick = {
            controller.screen = Screen.Home
        })
    }
}
