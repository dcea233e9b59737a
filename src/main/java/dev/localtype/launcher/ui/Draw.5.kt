package dev.localtype.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile

// The list of starter drawings, each row a thumbnail of its shape and the tile it opens.
// The whole list is read out as one description.
@Composable
private fun Legend(c: HomeController, rows: List<Pair<Tile, StarterDrawing>>, modifier: Modifier) {
    val palette = LocalPalette.current
    val style = Type.note.copy(color = palette.secondary, textAlign = c.align.textAlign)
    Column(
        modifier = modifier.clearAndSetSemantics {
            // Clearing replaces the semantics of every child, so the heading and row labels are
            // never read on their own. With no rows, only "Starter drawings. " remains.
            contentDescription = "Starter drawings. " + rows.joinToString(". ") { (tile, drawing) ->
                "${c.label(tile)}: draw ${drawing.shape}"
            }
        },
        horizontalAlignment = c.align.horizontal,
    ) {
        OneLine("Draw one to open it", style, Modifier.padding(bottom = 4.dp))
        for ((tile, drawing) in rows) {
            Row(
                modifier = Modifier.heightIn(min = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(glyphOf(drawing.preset), 32.dp, palette.secondary)
                OneLine(c.label(tile), style, Modifier.padding(start = 8.dp))
            }
        }
    }
}

// A three-line mark that toggles whether tiles are shown.
@Composable
private fun ShowTilesMark(showing: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The box is 48dp square, so the tap target is larger than the 16 by 11 dp mark.
    Box(
        modifier = modifier
            .size(48.dp)
            .semantics {
                contentDescription = "Show tiles"
                selected = showing
                // The label stays "Show tiles" either way, so the selected flag and state text
                // carry whether tiles are shown.
                stateDescription = if (showing) "Shown" else "Hidden"
            }
            .tappable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(16.dp, 11.dp)) {
            val color = if (showing) palette.accent else palette.secondary
            val stroke = 1.dp.toPx()
            // Top, middle and bottom lines, kept inside the canvas by half a stroke.
            for (i in 0 until 3) {
                // At density 2 the stroke is 2px and the canvas 22px high, so the lines sit at y =
                // 1, 11 and 21, each fully inside.
                val y = stroke / 2 + i * (size.height - stroke) / 2
                drawLine(color, Offset(0f, y), Offset(size.width, y), stroke)
            }
        }
    }
}
