package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import dev.localtype.launcher.core.RadialTree

/**
 * Converts radians to degrees: angles elsewhere are in radians; Compose arcs take degrees.
 */
internal fun degrees(radians: Float): Float = (radians * 180 / Math.PI).toFloat()

/**
 * Draws [text] along the ray at [angle] from [center], starting [from] the center and
 * scaled [by]; on the far half of the circle it is turned so it still reads upright.
 */
fun DrawScope.drawAlong(text: TextLayoutResult, color: Color, center: Offset, angle: Float, from: Float, by: Float) {
    // Angles up to π take one turn. Larger ones are turned a further 180° and drawn ending at the
    // spot, so the text still runs outward from the center but reads upright.
    val upper = angle <= Math.PI.toFloat()
    val spot = Offset(center.x + RadialTree.x(angle, from), center.y + RadialTree.y(angle, from))
    val turn = degrees(if (upper) angle - (Math.PI / 2).toFloat() else angle + (Math.PI / 2).toFloat())
    withTransform({
        translate(spot.x, spot.y)
        rotate(turn, Offset.Zero)
        scale(by, by, Offset.Zero)
    }) {
        drawText(text, color, Offset(if (upper) 0f else -text.size.width.toFloat(), -text.size.height / 2f))
    }
}

/** Draws [text] at [x], vertically centered on [cy], scaled [by]. */
fun DrawScope.drawAt(text: TextLayoutResult, color: Color, x: Float, cy: Float, by: Float = 1f) {
    val y = cy - text.size.height * by / 2f
    // The transform is skipped when the text is unscaled.
    if (by == 1f) drawText(text, color, Offset(x, y)) else withTransform({
        translate(x, y)
        scale(by, by, Offset.Zero)
    }) { drawText(text, color, Offset.Zero) }
}
