/*
 * Draws one small glyph for each HomeSettings variant as stroked vector art. GlyphWidth and
 * GlyphHeight turn fixed sp sizes, multiplied by LocalTypeSet's scale, into dp, so the glyph grows
 * and shrinks with the text. HomeGlyph sizes a Canvas to that footprint and hands its DrawScope to
 * drawHome. drawHome maps a fixed 20×14 design grid onto the canvas with one uniform scale and a
 * centring offset, then draws the shapes for the chosen variant. Coordinates, stroke widths and
 * radii are all in grid units times that scale, so every glyph keeps its proportions at any size.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import dev.localtype.launcher.system.HomeSettings.Variant

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Footprint of the home glyph, scaled with the current type set. */
val GlyphWidth: Dp @Composable get() = glyphDp(19)
/**
 * The 19:13 footprint is slightly wider than the 20:14 grid, so drawHome's scale is set by the
 * height and the glyph gets a small horizontal margin.
 */
val GlyphHeight: Dp @Composable get() = glyphDp(13)

/** Converts [size] sp, scaled by the current type set, to dp. */
@Composable
private fun glyphDp(size: Int): Dp =
    with(LocalDensity.current) { (size.sp * LocalTypeSet.current.scale).toDp() }

/** Draws [variant]'s glyph as a stroked vector, sized to [GlyphWidth] × [GlyphHeight]. */
@Composable
fun HomeGlyph(variant: Variant, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(GlyphWidth, GlyphHeight)) {
        drawHome(variant, color)
    }
}

/** Strokes [variant]'s glyph into this drawing scope, fitted and centred in a 20×14 grid. */
fun DrawScope.drawHome(variant: Variant, color: Color) {
    // All coordinates in the branches below are grid units, with y growing downward as on the
    // canvas.
    val w = 20f
    val h = 14f
    // Fits the grid inside the canvas without distortion. On a 19×13 px canvas, s = min(0.95,
    // 0.929) = 0.929, ox ≈ (19 − 18.57) / 2 ≈ 0.21 and oy = 0.
    val s = minOf(size.width / w, size.height / h)
    val ox = (size.width - w * s) / 2f
    val oy = (size.height - h * s) / 2f
    // Maps a grid point to canvas pixels. Every helper below goes through it.
    fun p(x: Float, y: Float) = Offset(ox + x * s, oy + y * s)
    // The width is 1.4 grid units, so strokes thicken with the glyph instead of staying a fixed
    // pixel width.
    val stroke = Stroke(width = 1.4f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Draws a single segment with round caps but no join, so it suits only separate strokes, not
    // connected corners.
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
        drawLine(color, p(x1, y1), p(x2, y2), strokeWidth = stroke.width, cap = StrokeCap.Round)

    // The first point starts the path and each later point adds a straight segment. The path stays
    // open unless close is set, so it also serves for polylines.
    fun path(vararg points: Pair<Float, Float>, close: Boolean = false) {
        val path = Path()
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) path.moveTo(p(x, y).x, p(x, y).y) else path.lineTo(p(x, y).x, p(x, y).y)
        }
        if (close) path.close()
        drawPath(path, color, style = stroke)
    }

    // Draws a filled disc, while ring draws only the outline with the shared stroke.
    fun dot(x: Float, y: Float, r: Float = 1.3f) = drawCircle(color, r * s, p(x, y))
    fun ring(x: Float, y: Float, r: Float) = drawCircle(color, r * s, p(x, y), style = stroke)
    // Gives a point at radius r and angle deg around the bottom centre (10, 13). Angles run
    // counter-clockwise because y is subtracted. For example, r = 8.4 at 90° gives (10, 4.6).
    fun polar(r: Float, deg: Double): Pair<Float, Float> {
        val a = deg * PI / 180.0
        return 10f + r * cos(a).toFloat() to 13f - r * sin(a).toFloat()
    }

    when (variant) {
        Variant.LIST -> {
            line(2f, 3f, 18f, 3f); line(2f, 7f, 14f, 7f); line(2f, 11f, 16f, 11f)
        }
        // Both variants share the same drawing.
        Variant.HEX, Variant.PLANE -> {
            // a regular hexagon, point up
            path(*(0 until 6).map { i ->
                val a = (-90.0 + 60.0 * i) * PI / 180.0
                // Vertex 0 sits at −90°, straight up at (10, 0.6). A radius of 6.4 around y = 7
                // spans y from 0.6 to 13.4, inside the 14-unit height.
                10f + 6.4f * cos(a).toFloat() to 7f + 6.4f * sin(a).toFloat()
            }.toTypedArray(), close = true)
        }
        // Three spokes run from the base point (10, 13) out to the arc at 40°, 90° and 140°.
        Variant.RADIAL -> {
            listOf(40.0, 90.0, 140.0).forEach { deg ->
                val (ux, uy) = polar(8.4f, deg)
                line(10f, 13f, ux, uy)
            }
            // Traces 19 points from 0° to 180° in 10° steps, from (18.4, 13) over the top to (1.6,
            // 13). The path is left open, so no baseline is drawn.
            val sun = Path()
            (0..180 step 10).forEachIndexed { i, deg ->
                val (x, y) = polar(8.4f, deg.toDouble()); if (i == 0) sun.moveTo(p(x, y).x, p(x, y).y)
                else sun.lineTo(p(x, y).x, p(x, y).y)
            }
            drawPath(sun, color, style = stroke)
            // Short ticks run outward from the arc at radius 8.4 to radius 10. The tick at 15°
            // ends at about (19.7, 10.4), still inside the grid.
            listOf(15.0, 65.0, 115.0, 165.0).forEach { deg ->
                val (ax, ay) = polar(8.4f, deg); val (bx, by) = polar(10f, deg)
                line(ax, ay, bx, by)
            }
        }
        Variant.DRAW -> {
            val arc = Path().apply {
                // The control points lie outside the grid. They only pull the curve between its
                // end points (2, 11) and (18, 3); the curve does not pass through them.
                val a1 = p(2f, 11f); val c1 = p(7f, -1f); val c2 = p(12f, 16f); val a2 = p(18f, 3f)
                moveTo(a1.x, a1.y); cubicTo(c1.x, c1.y, c2.x, c2.y, a2.x, a2.y)
            }
            drawPath(arc, color, style = stroke)
        }
        Variant.ARRIVALS -> {
            // The frame runs from (1, 1) to (19, 13). Its corner radius is scaled like every other
            // length.
            val r = 1.5f; val topLeft = p(1f, 1f)
            drawRoundRect(color, topLeft = topLeft, size = Size(18f * s, 12f * s),
                cornerRadius = CornerRadius(r * s, r * s), style = stroke)
            line(4f, 5f, 11f, 5f); line(14f, 5f, 16f, 5f)
            line(4f, 9f, 10f, 9f); line(14f, 9f, 16f, 9f)
        }
        Variant.ROSE -> {
            // five petals radiating from a shared root
            val root = 10f to 7.4f
            // Each list entry is one petal's length. The petals are 72° apart, starting straight
            // up.
            listOf<Float>(6.8f, 5.0f, 6.0f, 4.4f, 5.6f).forEachIndexed { i, r ->
                val a = (-90.0 + 72.0 * i) * PI / 180.0
                val ax = root.first + cos(a).toFloat() * r; val ay = root.second + sin(a).toFloat() * r
                // Each petal is a lens. It goes out to the tip through a control point on one side
                // of its axis and returns through a mirrored point on the other side. The petal
                // with r = 6.8 has its tip at (10, 0.6) and wing 4.216. corner(±1) gives (14.216,
                // 3.184) and (5.784, 3.184).
                val wing = r * 0.62f
                fun corner(t: Float): Offset {
                    // (nx, ny) is the petal direction turned 90°, so t = ±1 moves the control
                    // point to either side of the axis.
                    val nx = -sin(a).toFloat(); val ny = cos(a).toFloat()
                    return p(root.first + cos(a).toFloat() * r * 0.62f + nx * wing * t,
                             root.second + sin(a).toFloat() * r * 0.62f + ny * wing * t)
                }
                val tip = p(ax, ay); val rootP = p(root.first, root.second)
                val petal = Path().apply {
                    moveTo(rootP.x, rootP.y)
                    val c1 = corner(1f); quadraticTo(c1.x, c1.y, tip.x, tip.y)
                    val c2 = corner(-1f); quadraticTo(c2.x, c2.y, rootP.x, rootP.y)
                }
                // Uses a thinner stroke than the shared 1.4 units so the overlapping petals stay
                // apart.
                drawPath(petal, color, style = Stroke(1.1f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        Variant.PATHS -> {
            dot(10f, 7f, r = 0.9f)
            // Six points sit on a radius of 5.6 around (10, 7), measured clockwise from straight
            // up. Point 1, at 60° and about (14.85, 4.2), is drawn as a ring instead of a dot.
            repeat(6) { i ->
                val a = i * (PI / 3.0)
                val (x, y) = 10f + 5.6f * sin(a).toFloat() to 7f - 5.6f * cos(a).toFloat()
                if (i == 1) ring(x, y, 1.5f) else dot(x, y, r = 0.9f)
            }
            // The hand is 3 units long at the same 60° angle, so it points at the ring.
            line(10f, 7f, 10f + 3f * sin(PI / 3.0).toFloat(), 7f - 3f * cos(PI / 3.0).toFloat())
        }
        Variant.MARGIN -> {
            line(17f, 1f, 17f, 13f)
            // Each pair is (y, length), not (x, y). Every rule ends at the vertical line x = 17,
            // so the longest one, length 8 at y = 7, starts at x = 9.
            listOf(2.5f to 2.5f, 4.75f to 4.5f, 7f to 8f, 9.25f to 4.5f, 11.5f to 2.5f).forEach { (y, length) ->
                line(17f - length, y, 17f, y)
            }
        }
        Variant.PARTING -> {
            // short stripes, an arrowhead, longer stripes
            listOf(2f, 5f, 8f, 11f).forEach { y -> line(2f, y, 6.5f, y) }
            // A closed triangle pointing right, with its tip at (10, 8).
            path(8.4f to 6.8f, 10f to 8f, 8.4f to 9.2f, close = true)
            listOf(5f, 8f, 11f).forEach { y -> line(12f, y, 18f, y) }
        }
        Variant.INDEX -> {
            line(1f, 1.5f, 19f, 1.5f)
            line(1f, 5f, 4.5f, 5f); line(7f, 5f, 19f, 5f)
            line(7f, 8.5f, 19f, 8.5f)
            line(7f, 12f, 14f, 12f)
        }
        Variant.CHECKER -> {
            // two filled cells on the diagonal of an outlined 2×2 board
            val cell = s * 6f
            drawRect(color, p(4f, 1f), Size(cell, cell))
            drawRect(color, p(10f, 7f), Size(cell, cell))
            drawRect(color, p(4f, 1f), Size(2f * cell, 2f * cell), style = stroke)
        }
        Variant.MANDAZA -> {
            // a closed loop of two cubics, with a small ring beside it
            val start = p(3f, 7f)
            val loop = Path().apply {
                moveTo(start.x, start.y)
                val c1 = p(7f, 0.5f); val c2 = p(12f, 13.5f); val end = p(16f, 7f)
                cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y)
                // The second cubic's control points swap top and bottom relative to the first, so
                // the return curve bulges the opposite way and crosses the first.
                val c3 = p(12f, 0.5f); val c4 = p(7f, 13.5f)
                cubicTo(c3.x, c3.y, c4.x, c4.y, start.x, start.y)
            }
            drawPath(loop, color, style = stroke)
            ring(17.5f, 11f, 1.6f)
        }
        Variant.REELS -> {
            line(1f, 4.5f, 19f, 4.5f)
            line(1f, 9.5f, 19f, 9.5f)
            line(2f, 7f, 7f, 7f)
            line(10f, 7f, 18f, 7f)
            line(3f, 1.5f, 6f, 1.5f)
            line(10f, 1.5f, 15f, 1.5f)
            line(3f, 12.5f, 6f, 12.5f)
            line(10f, 12.5f, 16f, 12.5f)
        }
        Variant.ALMANAC -> {
            // a 3×2 grid
            line(1f, 2f, 19f, 2f)
            line(1f, 7.5f, 19f, 7.5f)
            line(1f, 13f, 19f, 13f)
            line(7f, 2f, 7f, 13f)
            line(13f, 2f, 13f, 13f)
        }
        Variant.DUST -> {
            // broken rules with small dots scattered between them
            line(1f, 2.5f, 11f, 2.5f); line(16.5f, 2.5f, 19f, 2.5f)
            line(1f, 7f, 13f, 7f); line(15.5f, 7f, 19f, 7f)
            line(1f, 11.5f, 9f, 11.5f); line(14.5f, 11.5f, 19f, 11.5f)
            listOf(
                5f to 5f, 10.5f to 5.2f, 3f to 9.4f, 7.5f to 9.2f,
                11f to 9.6f, 5f to 13.4f, 10.5f to 13.2f, 13f to 9.4f,
            ).forEach { (x, y) -> dot(x, y, r = 0.6f) }
        }
        Variant.ROTOR -> {
            // The outer ring spans y from 1.6 to 13.6. This leaves room for the tick at 0.2 to 1.2
            // above it.
            ring(10f, 7.6f, 6f); ring(10f, 7.6f, 3.4f)
            line(10f, 0.2f, 10f, 1.2f)
            path(7.4f to 3.6f, 10f to 2.9f, 12.6f to 3.6f)
        }
        Variant.FILTER -> {
            // The centres are 5.6 apart with radius 5, so the two rings overlap in the middle.
            ring(7.2f, 7f, 5f)
            ring(12.8f, 7f, 5f)
        }
        Variant.TRAIL -> {
            // three steps joined by short diagonals
            line(1f, 3f, 5f, 3f)
            line(8f, 7f, 12f, 7f)
            line(15f, 11f, 19f, 11f)
            path(5.6f to 3.6f, 7.4f to 5.2f)
            path(12.6f to 7.6f, 14.4f to 9.2f)
        }
        Variant.PEOPLE -> {
            // a head and shoulders, with a second pair of shoulders behind
            ring(7.5f, 4.2f, 2.4f)
            path(2.8f to 12.6f, 4.4f to 9f, 10.6f to 9f, 12.2f to 12.6f)
            // An open polyline forms only the outer edge of the second pair of shoulders.
            path(13.4f to 9f, 15.6f to 9f, 17.2f to 12.6f)
        }
        Variant.MOBILE -> {
            // a hanging mobile: a stem, two crossbars, and the pieces hung from them
            line(10f, 0.3f, 10f, 9f)
            line(3f, 3f, 15.5f, 3f)
            line(3f, 3f, 3f, 5f)
            line(15.5f, 3f, 15.5f, 5f)
            line(1.5f, 6.3f, 4.5f, 6.3f)
            line(13.5f, 6.3f, 17.5f, 6.3f)
            line(6f, 9f, 18f, 9f)
            line(6f, 9f, 6f, 11f)
            line(18f, 9f, 18f, 11f)
            line(4f, 12.6f, 8f, 12.6f)
            line(16.5f, 12.6f, 19.5f, 12.6f)
        }
        Variant.PATERNOSTER -> {
            path(6f to 3f, 8f to 1f, 14f to 1f, 16f to 3f)
            path(6f to 11f, 8f to 13f, 14f to 13f, 16f to 11f)
            line(6f, 3f, 6f, 11f); line(16f, 3f, 16f, 11f)
            line(8.5f, 5f, 13.5f, 5f)
            line(8.5f, 9f, 13.5f, 9f)
            line(1f, 5f, 3.6f, 5f)
        }
        Variant.MARBLES -> {
            line(1f, 13f, 19f, 13f)
            ring(4.2f, 9.6f, 3.2f)
            ring(10f, 11f, 1.8f)
            ring(15.4f, 8.8f, 4f)
        }
        Variant.LENS -> {
            line(1f, 2.5f, 8f, 2.5f); line(1f, 7f, 5f, 7f); line(1f, 11.5f, 8f, 11.5f)
            line(17.5f, 2.5f, 19f, 2.5f); line(17.5f, 11.5f, 19f, 11.5f)
            ring(12.4f, 7f, 4.6f)
            line(10f, 7f, 14.8f, 7f)
        }
        Variant.ACCORDION -> {
            line(1f, 1f, 19f, 1f)
            line(1f, 3.6f, 19f, 3.6f)
            line(4f, 6f, 13f, 6f)
            line(4f, 8.2f, 11f, 8.2f)
            line(1f, 10.6f, 19f, 10.6f)
            line(1f, 13.2f, 19f, 13.2f)
        }
        Variant.PLATES -> {
            path(2f to 5.6f, 18f to 5.6f, 18f to 13.2f, 2f to 13.2f, close = true)
            path(4f to 5.6f, 4f to 3.4f, 9.5f to 3.4f, 9.5f to 5.6f)
            path(10.5f to 3.4f, 10.5f to 1.2f, 16f to 1.2f, 16f to 3.4f)
        }
        Variant.GEAR -> {
            // An open five-point polyline. The three short lines below branch off its middle
            // vertices.
            path(19f to 0.4f, 13.4f to 2.6f, 11.6f to 7f, 13.4f to 11.4f, 19f to 13.6f)
            line(13.4f, 2.6f, 15f, 3.4f)
            line(11.6f, 7f, 13.4f, 7f)
            line(13.4f, 11.4f, 15f, 10.6f)
            path(14.6f to 7f, 16.6f to 5.6f, 16.6f to 8.4f, close = true)
            line(1f, 7f, 10f, 7f)
        }
        Variant.FAN -> {
            line(18f, 0.6f, 18f, 13.4f)
            line(2f, 3f, 15f, 4.6f)
            line(2f, 7f, 15f, 7f)
            line(2f, 11f, 15f, 9.4f)
        }
        Variant.WELL -> {
            ring(10f, 2.6f, 2f)
            listOf(
                4f to 5f, 16f to 5f, 2.6f to 9f, 17.4f to 9f, 6f to 12.6f,
                14f to 12.6f, 10f to 13.4f, 7f to 8.4f, 13f to 8.4f, 10f to 10f,
            ).forEach { (x, y) -> dot(x, y, r = 0.75f) }
        }
        Variant.CORD -> {
            line(1f, 1f, 1f, 4f)
            line(19f, 1f, 19f, 4f)
            // The cord sags through (10, 6.6). The three hangers drop from its middle vertices.
            path(1f to 2f, 5f to 5.2f, 10f to 6.6f, 15f to 5.2f, 19f to 2f)
            line(5f, 5.2f, 5f, 8f)
            line(10f, 6.6f, 10f, 12.6f)
            line(15f, 5.2f, 15f, 8f)
            line(7.4f, 12.6f, 12.6f, 12.6f)
        }
        Variant.FLAPS -> {
            path(1f to 1f, 19f to 1f, 19f to 6f, 1f to 6f, close = true)
            line(1f, 3.5f, 19f, 3.5f)
            path(1f to 8f, 19f to 8f, 19f to 13f, 1f to 13f, close = true)
            line(1f, 10.5f, 19f, 10.5f)
        }
        Variant.SHATTER -> {
            listOf(
                2.5f to 2f, 11f to .8f, 18.5f to 3.5f,
                18f to 12f, 10.5f to 13.4f, 2f to 11.5f,
            ).let { ring ->
                ring.forEach { (x, y) -> line(9.5f, 7f, x, y) }
                // the same points pulled toward the centre, joined with one edge left open
                val inner = ring.map { (x, y) ->
                    (9.5f + (x - 9.5f) * .45f) to (7f + (y - 7f) * .45f)
                }
                // The modulo joins the last inner point back to the first. Skipping i = 2 leaves
                // the edge between inner points 2 and 3 undrawn.
                inner.indices.forEach { i ->
                    if (i != 2) line(
                        inner[i].first, inner[i].second,
                        inner[(i + 1) % inner.size].first, inner[(i + 1) % inner.size].second,
                    )
                }
            }
        }
    }
}
