package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Axial
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** sqrt(3), used throughout the hexagon geometry. */
private val SQRT3 = kotlin.math.sqrt(3f)

/**
 * A fold-out effect: scales the content along the direction given by [angleDegrees],
 * about a pivot on the content's edge in that direction, so it appears to unfold
 * from that edge. [open] is read at draw time: at 1 or above the content is drawn
 * normally, at 0.001 or below nothing is drawn.
 */
private fun Modifier.foldOut(angleDegrees: Float, open: () -> Float): Modifier =
    this.drawWithContent {
        val t = open()
        if (t >= 1f) {
            drawContent()
        } else if (t > 0.001f) {
            val r = Math.toRadians(angleDegrees.toDouble())
            val halfW = size.width / 2f
            val halfH = size.height / 2f
            val baseX = halfW - (kotlin.math.cos(r) * halfW).toFloat()
            val baseY = halfH - (kotlin.math.sin(r) * halfW).toFloat()
            val pivot = Offset(baseX, baseY)
            val canvas = drawContext.canvas
            val originalSize = drawContext.size
            canvas.save()
            try {
                val transform = drawContext.transform
                transform.rotate(angleDegrees, pivot)
                transform.scale(t, 1f, pivot)
                // Rotating, scaling x, then rotating back scales only along the angle's direction.
                // With angle 0 and width 200, the pivot sits at x 0, the left edge.
                transform.rotate(-angleDegrees, pivot)
                drawContent()
            } finally {
                // Restored in finally so a throwing drawContent cannot leave later drawing scaled
                // or rotated.
                canvas.restore()
                drawContext.size = originalSize
            }
        }
    }

/** A dashed pointy-top hexagon outline that fills the draw area's width. */
private fun DrawScope.dashedHexagon(color: Color, width: Float) {
    // Half the hexagon's width (flat-side distance) and its corner radius.
    val halfWidth = size.width / 2f - width / 2f
    // A pointy-top hexagon's half-width is radius * sqrt(3) / 2. With width 100 and stroke 4,
    // halfWidth is 48 and radius is about 55.4.
    val radius = halfWidth * 2f / SQRT3
    val cx = size.width / 2f
    val cy = size.height / 2f
    val path = Path().apply {
        moveTo(cx, cy - radius)
        lineTo(cx + halfWidth, cy - radius / 2f)
        lineTo(cx + halfWidth, cy + radius / 2f)
        lineTo(cx, cy + radius)
        lineTo(cx - halfWidth, cy + radius / 2f)
        lineTo(cx - halfWidth, cy - radius / 2f)
        close()
    }
    // Dashes are 4dp long with 3dp gaps.
    val dash = 4.dp.toPx()
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = width,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash * 0.75f), phase = 0f),
        ),
    )
}

/** The cell size (px) that fits the given cells in the viewport, with a margin. */
private fun fitSize(cells: List<Axial>, viewportW: Float, viewportH: Float): Float {
    // At unit size a cell reaches sqrt(3)/2 sideways and 1 vertically from its centre. Starting
    // here means an empty list still fits one centred cell.
    var maxX = SQRT3 / 2f
    var maxY = 1f
    for (cell in cells) {
        val (px, py) = Axial.toPixel(cell, 1.0)
        maxX = max(maxX, abs(px.toFloat()) + SQRT3 / 2f)
        maxY = max(maxY, abs(py.toFloat()) + 1f)
    }
    // Example: a 1000x800 viewport with one cell gives min(577, 400) * 0.94 = 376. The 0.94 leaves
    // a 6% margin.
    return min((viewportW / 2f) / maxX, (viewportH / 2f) / maxY) * 0.94f
}

/**
 * Places a hex cell of size [unit] at its grid position around [gridOrigin], with the
 * position spread out by [scale]. The layer alpha is the smaller of [alpha] and
 * [scale], clamped to 0..1.
 */
private fun Modifier.placeAt(
    cell: Axial,
    unit: Float,
    gridOrigin: Offset,
    scale: Float,
    alpha: Float = scale,
): Modifier = this
    .offset {
        val (px, py) = Axial.toPixel(cell, unit.toDouble())
        // The half-size is subtracted unscaled, so the offset is the cell's top-left corner and
        // only the centre spacing spreads with scale.
        val x = (gridOrigin.x + px.toFloat() * scale - SQRT3 * unit / 2f).roundToInt()
        val y = (gridOrigin.y + py.toFloat() * scale - unit).roundToInt()
        IntOffset(x, y)
    }
    .graphicsLayer { this.alpha = min(alpha, scale).coerceIn(0f, 1f) }

// --- Gestures ----------------------------------------------------------------------

/**
 * Single-pointer pan. Movement only pans once the total drag passes the touch slop;
 * a quick release without a drag, on a gesture that nothing else consumed, calls
 * [onTapEmpty].
 */
internal suspend fun PointerInputScope.detectDragPan(
    onPan: (Offset) -> Unit,
    onTapEmpty: () -> Unit = {},
) {
    val touchSlop = viewConfiguration.touchSlop
    val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
    awaitEachGesture {
        // requireUnconsumed = false: the down counts even if it was already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A down already consumed elsewhere never leads to a tap.
        var downWasConsumed = down.isConsumed
        var totalDrag = Offset.Zero
        var dragging = false
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (!change.pressed) {
                // A still, quick tap that no other gesture claimed.
                val isLongPress = change.uptimeMillis - down.uptimeMillis >= longPressTimeoutMillis
                if (!dragging && !downWasConsumed && !change.isConsumed && !isLongPress) {
                    onTapEmpty()
                }
                break
            }
            // Anything consumed before the drag starts also cancels the tap.
            if (change.isConsumed && !dragging) downWasConsumed = true
            val pan = change.positionChange()
            if (!dragging) {
                // Movement before the slop is crossed is only counted and is never passed to
                // onPan.
                totalDrag += pan
                if (totalDrag.getDistance() > touchSlop) dragging = true
            }
            if (dragging) {
                onPan(pan)
                // Consumed so other handlers ignore the pan.
                change.consume()
            }
        }
    }
}
