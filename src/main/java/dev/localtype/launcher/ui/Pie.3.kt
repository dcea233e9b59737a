package dev.localtype.launcher.ui

import android.graphics.Rect
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.Tile
import kotlin.math.roundToInt
import kotlin.math.max
import kotlin.math.min
import kotlin.math.cos
import kotlin.math.sin

private val RIM = 3.dp
private val ICON = 24.dp
private val ICON_GAP = 2.dp
private val BAND_PAD = 6.dp

/**
 * Open slice [i] of the pie, re-reading its tile at tap time. Nothing happens
 * unless that tile is still the one [shown] on the board; an empty slice opens
 * its [Screen.PieSlice] screen instead. The launch rect is centred on the
 * slice and shifted by the canvas offset [off].
 */
private fun HomeController.openSlice(
    shown: List<Tile?>,
    density: Density,
    off: FloatArray,
    ring: State<Ring>,
    touchTile: MutableIntState,
    touchState: MutableState<PieTouch?>,
    anchor: MutableState<Boolean>,
    touch: PieTouch,
    i: Int,
) {
    // An out-of-range index returns before dismiss, so the pie stays open.
    if (i !in 0 until ring.value.n) return
    // Dismissal comes before the tile check, so a tap on a slice whose tile has changed still
    // closes the pie without opening anything.
    dismiss(touchTile, touchState, anchor)
    val t = ring.value
    val live = pieTile(pieTargets().getOrNull(i))
    // Keys are compared, not tiles. When both sides are null they match, which lets an empty slice
    // fall through to its own screen.
    if (live?.key != shown.getOrNull(i)?.key) return
    if (live == null) {
        // Nothing is assigned to this slice: open the slice's own screen.
        screen = Screen.PieSlice(i)
        return
    }
    val (x, y) = Pie.point(touch.cx, touch.cy, t.fit.radius, i, t.n)
    // This is 24 dp in pixels, so the launch rect is a 48 dp square. At density 2.75 it is 132 px
    // on a side.
    val half = 24 * density.density
    open(
        live,
        Rect(
            (x.toFloat() + off[0] - half).roundToInt(),
            (y.toFloat() + off[1] - half).roundToInt(),
            (x.toFloat() + off[0] + half).roundToInt(),
            (y.toFloat() + off[1] + half).roundToInt(),
        ),
    )
}

/**
 * Measure the board: names are first measured on one line to size each
 * slice's block, the ring is fitted to the room, and the names are then
 * re-measured ellipsized to the width the fit allows.
 */
private fun measureRing(
    measurer: TextMeasurer,
    density: Density,
    labels: List<String>,
    style: TextStyle,
    muted: TextStyle,
    withIcons: Boolean,
    widthDp: Double,
    heightDp: Double,
    n: Int,
): Ring {
    val dpPx = density.density.toDouble()
    val glyph = with(density) { ICON.roundToPx() }
    val drawn = if (withIcons) with(density) { (ICON + ICON_GAP).toPx() } else 0f
    // Block = tallest one-line name plus the icon above it; the widest name
    // (or the icon) sets the slice width.
    val natural = labels.map { measurer.measure(it, style, maxLines = 1) }
    val block = ((natural.maxOfOrNull { it.size.height } ?: 0) + drawn).toDouble()
    val widest = max(natural.maxOfOrNull { it.size.width } ?: 0, if (withIcons) glyph else 0).toDouble()
    // One line of the muted style, padded on both sides.
    val band = measurer.measure("Ag", muted, maxLines = 1).size.height + 2 * BAND_PAD.value * density.density
    // 160 dp make an inch, so this is pixels per millimetre.
    val plan = Pie.Room(widthDp, heightDp, dpPx, 160 * dpPx / 25.4, band)
    val fit = Pie.fit(n, plan, block, widest)
    val names = labels.map {
        measurer.measure(
            text = it,
            style = style,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            constraints = Constraints(maxWidth = fit.nameWidth.toInt().coerceAtLeast(1)),
        )
    }
    // With icons, a slice is never narrower than the icon, even when its name ellipsizes to less.
    val widths = names.map { l -> max(l.size.width, if (withIcons) glyph else 0).toDouble() }
    return Ring(n, plan, fit, names, widths, block, drawn, glyph)
}

/**
 * Paint the face: the dead-zone hairline, optional category rims, the centre
 * dot, a spoke toward the chosen slice, and each slice's icon and name, with
 * the chosen name underlined.
 */
private fun DrawScope.drawPie(
    g: PieTouch,
    ring: Ring,
    icons: List<ImageBitmap?>,
    grow: List<Animatable<Float, AnimationVector1D>>,
    appear: Float,
    p: Palette,
    empty: List<Boolean>,
    rim: List<Color?> = emptyList(),
) {
    val center = Offset(g.cx, g.cy)
    val dead = ring.fit.dead.toFloat()
    // Slices start a little inside their radius and move out as the pie appears.
    val radius = ring.fit.radius * (0.8 + 0.2 * appear)

    // Hairline around the dead zone.
    drawCircle(
        color = p.hairline,
        radius = dead,
        center = center,
        alpha = appear,
        style = Stroke(1.dp.toPx()),
    )
    // Category rims: an arc on the dead-zone circle for each slice that has a colour.
    if (rim.any { it != null }) {
        val slice = 360f / ring.n
        val arcR = dead
        // Gap between neighbouring arcs, capped at 8°.
        val inset = min(slice * 0.25f, 8f)
        val span = (arcR * 2).let { Size(it, it) }
        for (i in 0 until ring.n) {
            val c = rim.getOrNull(i) ?: continue
            // Pie angles start at 12 o'clock, arcs at 3 o'clock.
            val mid = Math.toDegrees(Pie.angle(i, ring.n)).toFloat() - 90f
            val sweep = slice - inset
            drawArc(
                color = c, startAngle = mid - sweep / 2, sweepAngle = sweep, useCenter = false,
                topLeft = center - Offset(arcR, arcR), size = span, alpha = appear,
                style = Stroke(RIM.toPx()),
            )
        }
    }
    drawCircle(p.secondary, 2.5.dp.toPx(), center, alpha = appear) // center dot
    // Spoke from the dead zone toward the chosen slice, stopping short of its block.
    if (g.chosen >= 0) {
        val a = Pie.angle(g.chosen, ring.n)
        val dir = Offset(sin(a).toFloat(), -cos(a).toFloat())
        // The spoke always reaches at least 8 dp past the dead zone, so it stays visible while the
        // radius is still growing.
        val reach = max(8.dp.toPx() + dead, (radius - ring.block / 2).toFloat() - 6.dp.toPx())
        drawLine(p.accent, center + dir * dead, center + dir * reach, 2.dp.toPx(), StrokeCap.Round)
    }
    for (i in 0 until ring.n) {
        val (x, y) = Pie.point(g.cx, g.cy, radius, i, ring.n)
        val at = Offset(x.toFloat(), y.toFloat())
        // A slice with no measured name draws nothing, not even its icon.
        val label = ring.names.getOrNull(i) ?: continue
        // A slice missing from empty counts as empty.
        val ink = when {
            i == g.chosen -> p.accent
            // Empty slices, and every other slice once one is chosen, are muted.
            (empty.getOrElse(i) { true }) || g.chosen >= 0 -> p.secondary
            else -> p.text
        }
        // Per-slice grow animation; 1 when there is none.
        val growth = grow.getOrNull(i)?.value ?: 1f
        val iconTop = at.y - ring.block.toFloat() / 2
        // Scaling about the slice point keeps a growing slice centred on its spot.
        scale(growth, pivot = at) {
            icons.getOrNull(i)?.let { icon ->
                drawImage(
                    icon,
                    dstOffset = IntOffset(
                        (at.x - ring.iconSize / 2f).roundToInt(), iconTop.roundToInt()
                    ),
                    dstSize = IntSize(ring.iconSize, ring.iconSize),
                    alpha = appear,
                )
            }
            // ring.icon is the icon plus its gap, or 0 without icons, so the name starts right
            // below the icon or at the block top.
            val top = iconTop + ring.icon
            val left = at.x - label.size.width / 2f
            drawText(label, ink, Offset(left, top), alpha = appear)
            if (i == g.chosen) {
                // Accent underline below the chosen name.
                val under = top + label.size.height + 1.dp.toPx()
                drawRect(p.accent, Offset(left, under), Size(label.size.width.toFloat(), 2.dp.toPx()))
            }
        }
    }
}
