package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.Tile
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private val SQRT3 = sqrt(3f)

// Content of the hex field's home screen: draws the hairline grid over empty cells,
// places the kinds and apps that fall inside the visible area, and builds their callbacks.
@Composable
private fun BoxWithConstraintsScope.HexFieldContent(
    size: Float,
    pan: Animatable<Offset, AnimationVector2D>,
    field: HexField.Field,
    palette: Palette,
    alpha: State<Float>,
    controller: HomeController,
    tiles: Map<String, Pair<Tile, String>>,
    scope: CoroutineScope,
    animate: Boolean,
    scale: MutableFloatState,
    job: MutableState<Job?>,
) {
    val width = constraints.maxWidth.toFloat()
    val height = constraints.maxHeight.toFloat()
    val scaled = size * homeScale(scale)
    // Screen point where the centre cell is drawn.
    val origin = Offset(width / 2f, height / 2f) + pan.value
    // The grid is not drawn at all while it is fully transparent.
    if (homeAlpha(alpha) > 0f) Canvas(Modifier.fillMaxSize()) {
        drawHairlines(width, height, scaled, pan, field, palette, origin, alpha, this)
    }
    for (kind in field.kinds) inView(scaled, origin, width, height, kind.cell)?.let {
        val count = if (kind.count == 1) "1 app" else "${kind.count} apps"
        HexTile(
            kind.name,
            scaled,
            cellOffset(Modifier, scaled, it).semantics { contentDescription = "${kind.name}, $count" },
            false,
            kind.count.toString(),
            "bring its apps into view",
            accent = lineHue(controller, kind.name),
            miniature = isNamedInView(scaled, width, height, it),
            zoom = true,
            onTap = { bringKindIntoView(controller, kind, tiles, field, size, scale, scope, job, animate, pan) },
        )
    }
    for ((key, axial) in field.cells) {
        // Cells whose key has no tile are not shown.
        val (tile, label) = tiles[key] ?: continue
        inView(scaled, origin, width, height, axial)?.let {
            val named = isNamedInView(scaled, width, height, it)
            AppHex(
                controller,
                tile,
                label,
                scaled,
                cellOffset(Modifier, scaled, it),
                controller.moving == key,
                named = named,
                accessibilityHint = if (named) "open" else "bring into view",
                onOpen = { onCellOpen(controller, axial, named, tile, tiles, scaled, pan, width, height, scope, job, animate) },
                onInfo = { onCellInfo(controller, tile) },
            )
        }
    }
}

private fun inView(scaled: Float, origin: Offset, width: Float, height: Float, axial: Axial): Offset? {
    val (x, y) = Axial.toPixel(axial, scaled.toDouble())
    val point = origin + Offset(x.toFloat(), y.toFloat())
    // Two cell sizes of margin keep cells whose centre is just off-screen but whose body still
    // shows; null means skip the cell entirely.
    return point.takeIf { it.x > -scaled * 2 && it.x < width + scaled * 2 && it.y > -scaled * 2 && it.y < height + scaled * 2 }
}

private fun cellOffset(modifier: Modifier, scaled: Float, point: Offset): Modifier = modifier.offset {
    // The point is the hex centre, so shift by half the box width (√3·scaled/2) and half its
    // height (scaled). At scaled 40 that is about 35 px left and 40 px up.
    IntOffset((point.x - SQRT3 * scaled / 2f).roundToInt(), (point.y - scaled).roundToInt())
}

private fun isNamedInView(scaled: Float, width: Float, height: Float, point: Offset): Boolean =
    HexField.nameInView(point.x.toDouble(), point.y.toDouble(), scaled.toDouble(), width.toDouble(), height.toDouble())

private fun bringIntoView(
    size: Float,
    pan: Animatable<Offset, AnimationVector2D>,
    width: Float,
    height: Float,
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<kotlinx.coroutines.Job?>,
    animate: Boolean,
    axial: Axial,
) {
    val (px, py) = Axial.toPixel(axial, size.toDouble())
    val current = pan.value
    // Passes the cell centre on screen with its half-width and half-height; the result is the pan
    // change needed.
    val (dx, dy) = HexField.intoView(
        width / 2.0 + current.x + px,
        height / 2.0 + current.y + py,
        SQRT3 * size / 2.0,
        size.toDouble(),
        width.toDouble(),
        height.toDouble(),
    )
    homeGoTo(
        scope,
        job,
        animate,
        pan,
        current + Offset(dx.toFloat(), dy.toFloat()),
    )
}

private fun drawHairlines(
    width: Float,
    height: Float,
    scaled: Float,
    pan: Animatable<Offset, AnimationVector2D>,
    field: HexField.Field,
    palette: Palette,
    origin: Offset,
    alpha: State<Float>,
    drawScope: DrawScope,
) = with(drawScope) {
    // Rows of pointy hexes sit 1.5·scaled apart, so this many steps span the longer screen side,
    // plus 2 for margin. At 1080 px and scaled 40 it gives 18 + 2 = 20.
    val radius = ceil(max(width, height) / (1.5f * scaled)).toInt() + 2
    // The origin is the screen centre plus the pan, so the negated pan finds the cell under the
    // screen centre.
    val center = Axial.fromPixel(-pan.value.x.toDouble(), -pan.value.y.toDouble(), scaled.toDouble())
    val path = Path()
    for (dq in -radius..radius) for (dr in -radius..radius) {
        val cell = Axial(center.q + dq, center.r + dr)
        if (field.isEmpty(cell)) inView(scaled, origin, width, height, cell)?.let { o ->
            path.reset()
            // 0.86 shrinks the outline so neighbouring hairlines do not touch; hh is centre-to-tip
            // and hv the height of the side vertices.
            val hw = SQRT3 * scaled / 2f * 0.86f
            val hh = 0.86f * scaled
            val hv = hh / 2f
            path.moveTo(o.x, o.y - hh); path.lineTo(o.x + hw, o.y - hv); path.lineTo(o.x + hw, o.y + hv)
            path.lineTo(o.x, o.y + hh); path.lineTo(o.x - hw, o.y + hv); path.lineTo(o.x - hw, o.y - hv); path.close()
            // The centre cell's outline is drawn stronger than the others.
            drawPath(path, palette.hairline.copy(alpha = homeAlpha(alpha) * if (cell == Axial.CENTER) 0.9f else 0.35f), style = Stroke(1f))
        }
    }
}

private fun bringKindIntoView(
    controller: HomeController,
    kind: HexField.Kind,
    tiles: Map<String, Pair<Tile, String>>,
    field: HexField.Field,
    size: Float,
    scale: MutableFloatState,
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<kotlinx.coroutines.Job?>,
    animate: Boolean,
    pan: Animatable<Offset, AnimationVector2D>,
) {
    val moving = controller.moving?.let { tiles[it]?.first }
    // While a tile is being moved, tapping a kind drops it there instead of panning.
    if (moving != null) homePut(controller, moving, kind.cell)
    else {
        // Keys with no placed cell are dropped; the kind's own cell is always added, so the
        // divisor below is never zero.
        val cells = kind.keys.mapNotNull { key -> field.cells[key] } + kind.cell
        var sx = 0.0
        var sy = 0.0
        cells.forEach { axial -> Axial.toPixel(axial, (homeScale(scale) * size).toDouble()).let { sx += it.first; sy += it.second } }
        // Panning to the negated centroid puts the kind and its apps around the screen centre at
        // the current scale.
        homeGoTo(scope, job, animate, pan, Offset((-sx / cells.size).toFloat(), (-sy / cells.size).toFloat()))
    }
}
