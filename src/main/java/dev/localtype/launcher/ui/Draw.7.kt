package dev.localtype.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.launch

// One shape row: the aligned name, an optional note line under it and an
// optional thumbnail of the drawing at the end.
@Composable
private fun ShapeRow(
    controller: HomeController,
    tile: Tile,
    drawing: Drawing?,
    note: String?,
    modifier: Modifier = Modifier
) {
    val palette = LocalPalette.current
    val rowStyle = Type.row.copy(color = palette.text, textAlign = controller.align.textAlign)
    val mark = nameMarkHeight(rowStyle)
    // With START alignment the note is indented by the width of the list marks,
    // so it lines up with the name.
    val indent = if (controller.align == HomeSettings.Align.START) {
        listMarksWidth(controller, mark)
    } else 0.dp
    Row(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the text the remaining width, so the thumbnail stays at the end.
        Column(Modifier.weight(1f)) {
            dev.localtype.launcher.ui.MarkedName(
                controller = controller,
                tile = tile,
                line = controller.lineOf(tile),
                name = controller.label(tile),
                style = rowStyle,
                mark = mark,
                align = controller.align
            )
            if (note != null) {
                BasicText(
                    text = note,
                    modifier = Modifier.fillMaxWidth().padding(start = indent),
                    style = Type.note.copy(color = palette.secondary, textAlign = controller.align.textAlign)
                )
            }
        }
        if (drawing != null) {
            Thumbnail(drawing, size = 40.dp, color = palette.secondary, modifier = Modifier.padding(start = 12.dp))
        }
    }
}

// Live ink: every press-drag-release adds a stroke to the ink. `onStroke` fires
// once a stroke has travelled far enough, `onDrawn` after the stroke ends.
// The ink is drawn with the text colour, faded by `alpha`.
@Composable
private fun DrawingSurface(
    ink: Ink,
    modifier: Modifier = Modifier,
    alpha: () -> Float = { 1f },
    onStroke: () -> Unit = {},
    onDrawn: () -> Unit
) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // `pointerInput(Unit)` never restarts, so the latest callbacks are read through these states
    // instead of being captured once.
    val started by rememberUpdatedState(onStroke)
    val ended by rememberUpdatedState(onDrawn)
    Canvas(
        modifier
            .clipToBounds()
            .pointerInput(Unit) {
                // Minimum spacing between two recorded points.
                val width = 1.5f.dp.toPx()
                // Travel after which the stroke counts as started.
                val radius = 12.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    ink.begin(down.position)
                    var last = down.position
                    var travelled = 0f
                    var announced = false
                    while (true) {
                        // A missing change for the first pointer ends the stroke the same way as a
                        // release.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Consuming the change keeps other handlers from acting on the drag.
                        change.consume()
                        val step = (change.position - last).getDistance()
                        // Moves shorter than `width` are skipped without updating `last`, so small
                        // moves add up until the distance from the last recorded point reaches
                        // `width`.
                        if (step < width) continue
                        ink.extend(change.position)
                        last = change.position
                        travelled += step
                        // `onStroke` fires at most once per stroke, after 12dp of recorded travel.
                        if (!announced && travelled >= radius) {
                            announced = true
                            started()
                        }
                    }
                    // Runs after release and after a lost pointer, so every `begin` is paired with
                    // an `end`.
                    ink.end()
                    // `onDrawn` is launched in the composition scope, so it runs outside the
                    // gesture loop.
                    scope.launch { ended() }
                }
            }
    ) {
        val fade = alpha()
        // A fully faded layer skips drawing entirely.
        if (fade <= 0f) return@Canvas
        // The fade scales the palette's own alpha: 0.8 × 0.5 gives 0.4.
        val color = palette.text.copy(alpha = palette.text.alpha * fade)
        val strokeWidth = 3.dp.toPx()
        for (stroke in ink.strokes) {
            drawInk(stroke, color, strokeWidth)
        }
        // The stroke in progress is drawn over the finished ones.
        drawInk(ink.current, color, strokeWidth)
    }
}
