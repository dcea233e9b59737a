package dev.localtype.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.system.Drawing

private fun DrawScope.drawInk(points: List<Offset>, color: Color, width: Float) {
    if (points.isEmpty()) return
    // A single point is drawn as a dot the width of the stroke.
    if (points.size == 1) {
        drawCircle(color, radius = width / 2f, center = points[0])
        return
    }
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    // Round caps and joins make stroke ends match the dot drawn for a single point.
    drawPath(
        path,
        color,
        style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

@Composable
private fun Thumbnail(
    glyph: Drawing,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Unpack the drawing once per drawing rather than on every frame.
    val strokes = remember(glyph) { glyph.points() }
    val glyphWidth = remember(glyph) { glyph.width }
    val glyphHeight = remember(glyph) { glyph.height }

    Canvas(modifier.size(size)) {
        val padding = 5.dp.toPx()
        // Points scale by the side of a square box inside the padding and are centred, which keeps
        // the glyph's proportions. For example, at density 1 a 40×40 canvas gives box = 30, and a
        // glyph 0.5 wide gets originX = (40 − 15) / 2 = 12.5.
        val box = this.size.minDimension - padding * 2f
        val originX = (this.size.width - glyphWidth * box) / 2f
        val originY = (this.size.height - glyphHeight * box) / 2f

        for (stroke in strokes) {
            drawInk(
                stroke.map { Offset(it.x * box + originX, it.y * box + originY) },
                color,
                1.5.dp.toPx(),
            )
        }
    }
}

@Composable
private fun StarterRow(
    drawing: StarterDrawing,
    enabled: Boolean,
    limitedBy: String?,
    recognisedAs: String?,
    onToggle: () -> Unit,
) {
    val palette = LocalPalette.current
    Row(
        Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumbnail(
            glyph = glyphOf(drawing.preset),
            size = 40.dp,
            color = if (enabled && limitedBy == null && recognisedAs == null) {
                palette.text
            } else {
                palette.hairline
            },
        )

        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Note(
                when {
                    limitedBy != null ->
                        "$limitedBy its starter drawing, ${drawing.shape}."
                    !enabled -> "Its starter drawing, ${drawing.shape}, is off."
                    recognisedAs != null ->
                        "Its starter drawing, ${drawing.shape}, is in use by $recognisedAs."
                    else -> "Its starter drawing is ${drawing.shape}. Draw your own to replace it."
                },
            )
        }

        // The switch is only offered while nothing else replaces the starter drawing.
        if (limitedBy == null) {
            QuietAction(
                if (enabled) "Turn off" else "Turn on",
                Modifier.semantics {
                    contentDescription =
                        if (enabled) "Turn off the starter drawing" else "Turn on the starter drawing"
                },
                onToggle,
            )
        }
    }
}
