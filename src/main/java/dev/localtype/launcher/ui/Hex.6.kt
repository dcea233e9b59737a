package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.HomeSwipes

import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Spacing between neighbouring hex cells. */
private val FIELD_CELL = 46.dp

/**
 * Home that lays the tiles of every line out on a pannable hex field, with a
 * "Center" quiet action that glides the camera back to the origin.
 */
@Composable
fun HexFieldHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val palette = LocalPalette.current
    val cellPx = with(LocalDensity.current) { FIELD_CELL.toPx() }
    var zoom by remember { mutableFloatStateOf(c.fieldZoom) }

    val camera = remember {
        Animatable(
            Offset(c.fieldPanX, c.fieldPanY),
            Offset.VectorConverter
        )
    }
    // Hand the camera back to the controller so it survives leaving the home.
    DisposableEffect(Unit) {
        onDispose {
            c.fieldZoom = zoom
            c.fieldPanX = camera.value.x
            c.fieldPanY = camera.value.y
        }
    }
    val scope = rememberCoroutineScope()
    var glide by remember { mutableStateOf<Job?>(null) }
    val touch = LocalTouch.current

    var centered by remember { mutableIntStateOf(c.recenter) }
    LaunchedEffect(c.recenter) {
        // Both counters start at the controller's value, so the first composition never moves the
        // camera. Only a later bump does.
        if (c.recenter != centered) {
            centered = c.recenter
            camera.snapTo(Offset.Zero)
        }
    }
    var homed by remember { mutableIntStateOf(c.homeResets) }
    LaunchedEffect(c.homeResets) {
        if (c.homeResets != homed) {
            homed = c.homeResets
            // Cancel the glide first, or it would keep moving the camera after the snap to the
            // origin.
            glide?.cancel()
            zoom = 1f
            camera.snapTo(Offset.Zero)
        }
    }

    val lines = c.lines
    val plane = c.layout.plane
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Viewport aspect (height / width), rounded to one decimal so small size changes don't relayout.
    val aspect = if (viewport.width > 0) {
        (viewport.height.toDouble() / viewport.width * 10).roundToInt() / 10.0
    } else {
        // Until the first measure the viewport is zero, so a square is assumed.
        1.0
    }
    // Rounding keeps relayout rare. For example, 1080×2340 gives 2.2.
    val field = remember(lines, plane, aspect) {
        // Seed the layout with the saved cells of the tiles that are still shown.
        val seeds = HashMap<String, Axial>()
        for ((_, tiles) in lines) {
            for (tile in tiles) {
                // Only tiles that still have a saved cell are seeded. The rest are placed by the
                // layout.
                plane[tile.key]?.let { seeds[tile.key] = it }
            }
        }
        HexField.lay(seeds, lines.map { (name, tiles) -> name to tiles.map { it.key } }, aspect)
    }
    // Every tile by key, with the name of its line.
    val byKey = remember(lines) {
        // If a key repeats across lines, the last tile wins.
        lines.flatMap { (name, tiles) -> tiles.map { it.key to (it to name) } }.toMap()
    }
    // Lets the long-lived tap handler see the latest layout without restarting its gesture
    // detection.
    val fieldState = rememberUpdatedState(field)
    val movingTile = c.moving?.let { byKey[it]?.first }
    var panning by remember { mutableStateOf(false) }
    val outlines = LocalOutlines.current
    // The grid also shows on an empty field, so the canvas is never blank.
    val showGrid = outlines || movingTile != null || panning || field.cells.isEmpty()
    val gridAlpha by animateFloatAsState(
        if (showGrid) 1f else 0f,
        tween(if (reduceMotion) 0 else 180), label = "grid"
    )

    fun goTo(target: Offset) {
        glide?.cancel()
        glide = scope.launch {
            if (reduceMotion) {
                camera.snapTo(target)
            } else {
                camera.animateTo(target, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessLow))
            }
        }
    }

    // Centre of an axial cell in field space.
    fun cellCenter(at: Axial) = Offset(cellPx * (at.q + at.r / 2f), cellPx * 0.8660254f * at.r)

    HomeFrame(controller = c,
        host = host,
        selected = HomeSwipes.Home.HEX_EVERY_APP,
        topbar = {
            QuietAction("Center", onClick = { goTo(Offset.Zero) })
        },
        scrollable = false,
        columns = 2,
        edgeToEdge = true,
        content = {
            Canvas(modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewport = it }
                    .clipToBounds()
                    .pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = { panning = true },
                            onDragEnd = { panning = false },
                            onDragCancel = { panning = false },
                        ) { change, drag ->
                            change.consume()
                            // Stops any running glide so it does not fight the finger. snapTo
                            // suspends, so it runs in the scope.
                            glide?.cancel()
                            scope.launch { camera.snapTo(camera.value + drag) }
                        }
                    }
                    .pointerInput(reduceMotion) {
                        // Keyed on reduceMotion so goTo uses the current setting. The field is
                        // read through fieldState because it is not a key and would otherwise stay
                        // stale.
                        detectTapGestures { tap ->
                            // Map the tap into field space and glide to the nearest cell.
                            val origin = Offset(size.width / 2f, size.height / 2f) + camera.value
                            // Inverts the draw transform below (translate to centre plus camera,
                            // then scale about that point). For example, with zoom 2 and camera
                            // (0, 0), a tap 92 px right of centre maps to field x = 46.
                            val at = (tap - origin) / zoom
                            val nearest = fieldState.value.cells.values
                                .minByOrNull { (cellCenter(it) - at).getDistanceSquared() }
                            // The camera is the negated, zoomed cell centre, so that cell lands in
                            // the middle of the viewport. For example, cell (1, 0) at zoom 2 gives
                            // camera (-92, 0). An empty field gives no nearest cell, and the tap
                            // does nothing.
                            if (nearest != null) goTo(-cellCenter(nearest) * zoom)
                        }
                    }
            ) {
                // Translate first, then scale about the new origin. The tap mapping above relies
                // on this order.
                translate(size.width / 2f + camera.value.x, size.height / 2f + camera.value.y) {
                    scale(zoom, pivot = Offset.Zero) {
                        field.cells.forEach { (key, at) ->
                            val center = cellCenter(at)
                            if (gridAlpha > 0f) {
                                drawCircle(
                                    palette.primary.copy(alpha = gridAlpha * 0.5f),
                                    cellPx / 2f, center, style = Stroke(1.dp.toPx())
                                )
                            }
                            // Cells with no tile get only the grid ring.
                            val tile = byKey[key]?.first ?: return@forEach
                            drawCircle(
                                palette.primary.copy(alpha = if (tile == movingTile) 0.5f else 1f),
                                cellPx * 0.35f, center
                            )
                        }
                    }
                }
            }
        },
    )
}
