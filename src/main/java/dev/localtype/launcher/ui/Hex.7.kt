/*
 * Renders the home screen as a pannable, zoomable hex grid of tiles and lets a tile picked for
 * moving be dropped on a tapped place. The tile list is turned into a map, and a size-keyed effect
 * fits that map into the measured canvas by setting a relative zoom and snapping the camera
 * offset. One pointer handler owns panning and pinching through a shared TouchState, a second
 * detects taps and hands them to pick, and the Canvas redraws from the camera, the zoom and the
 * dragging flag. Back clears the moving tile, and with no tiles at all an empty-state hint
 * replaces the canvas.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val Smooth = CubicBezierEasing(0.33333334f, 0f, 0.6666667f, 1f)

@Composable
internal fun HexFieldHome(
    controller: HomeController,
    tiles: List<Tile>,
    grid: HexField.Field,
) {
    // Null when nothing is being moved or when the moved key is no longer among the tiles; the tap
    // handler and the hint both test it.
    val tile = tiles.firstOrNull { it.key == controller.moving }
    val scope = rememberCoroutineScope()
    val reduceMotion = reduceMotion()
    // Kept across gestures so every pointer event reads and updates the same followed finger, last
    // position and accumulated drag.
    val touch = remember { TouchState() }
    // A multiplier on ZOOM_DEFAULT rather than an absolute scale; drawing and picking both
    // multiply the two.
    val zoom = remember { mutableFloatStateOf(ZOOM_DEFAULT) }
    val dragging = remember { mutableStateOf(false) }
    val dragJob = remember { mutableStateOf<Job?>(null) }
    val startZoom = ZOOM_DEFAULT
    // Offset of the grid in pixels. snapTo is a suspend call, which is why each pan step launches
    // in scope.
    val camera = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val palette = LocalPalette.current
    // Rebuilt only when the tiles list changes, and a new map restarts the fitting effect below.
    val map = remember(tiles) { field(tiles) }
    var size by remember { mutableStateOf(IntSize.Zero) }

    // A finger can only drop a tile on a place that still exists.
    LaunchedEffect(Unit) { snapshotFlow { LayoutCheck.col to LayoutCheck.row }.collect { controller.refit() } }

    // Fitting reads the canvas size, and the canvas only gets a real size once it
    // has been laid out. This effect runs after layout, with the size that was measured.
    LaunchedEffect(map, size) {
        // An unmeasured canvas has zero size, so fitting waits until onSizeChanged reports a real
        // one.
        if (size.width == 0 || size.height == 0) return@LaunchedEffect
        val startScale = startZoom
        // fit gives an absolute scale, and dividing by the default turns it into the relative
        // zoom; if fit returns 3 and the default is 2, zoom becomes 1.5 and the canvas draws at 2
        // × 1.5 = 3.
        val fitZoom = fit(map, size.width, size.height, startScale) / startScale
        zoom.floatValue = fitZoom
        camera.snapTo(recenter(map, size.width, size.height, fitZoom, startScale))
    }

    fun goTo(to: Offset) {
        dragJob.value?.cancel()
        scope.launch {
            if (reduceMotion) {
                camera.snapTo(to)
            } else {
                camera.animateTo(to, tween(260, easing = Smooth))
            }
        }
    }

    // Always enabled, so Back is handled here even when nothing is moving, in which case it only
    // sets null again.
    BackHandler { controller.moving = null }
    HomeFrame(controller) {
        // Nothing pinned yet: show the empty-state hint instead of a blank canvas.
        if (controller.loaded && tiles.isEmpty() && map.isEmpty()) {
            Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp)) {
                EveryAppEmpty(controller)
            }
            return@HomeFrame
        }
        // The stored size feeds both the fitting effect and tap picking.
        Column(Modifier.fillMaxSize().onSizeChanged { size = it }) {
            if (size.width == 0) return@Column // nothing to lay out yet
            if (tile != null) Note(
                "Tap a place for “${controller.label(tile)}”. Back cancels.",
                Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // The split layout shifts the grid right by a fixed gutter; otherwise it starts at the
            // edge.
            val gutter = if (LocalSplitHome.current) SPLIT_GUTTER else 0.dp
            val area = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = gutter)
                .clipToBounds()
                .semantics {
                    contentDescription = "Every app, group by group. Drag to move around, pinch to zoom, hold an empty place to put an app there."
                }
                .pointerInput(reduceMotion) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the gesture start even if another handler
                        // already consumed the down.
                        awaitFirstDown(requireUnconsumed = false).consume()
                        // Stays true from the first down until every finger is up, and the canvas
                        // reads it while drawing.
                        dragging.value = true
                        dragJob.value?.cancel()
                        while (true) {
                            val event = awaitPointerEvent()
                            val pointers = event.changes
                            // At or above MIN_PINCH pointers the event goes to zoom, which works
                            // on the camera and zoom directly.
                            if (pointers.size >= MIN_PINCH) {
                                // More than one finger down: that is a zoom, not a drag.
                                zoom(pointers, touch, zoom, camera, scope)
                                touch.pinching = true
                            } else if (touch.pinching) {
                                // Do not inherit movement from the old one-finger drag
                                // after the second finger lifts.
                                touch.releaseFinger()
                            } else {
                                // An event without changes is skipped rather than ending the
                                // gesture.
                                val change = pointers.firstOrNull() ?: continue
                                if (change.pressed) {
                                    // A negative finger means none is followed yet, as after a
                                    // pinch, so this event only starts tracking and does not move
                                    // the camera.
                                    val drag = if (touch.finger < 0) {
                                        true
                                    } else {
                                        // touch.drag sums every step, and comparing squared
                                        // lengths avoids a square root; with a slop of 8, a total
                                        // move of (6, 6) has squared length 72 > 64 and counts as
                                        // a drag.
                                        val step = change.position - touch.at
                                        touch.drag += step
                                        scope.launch { camera.snapTo(camera.value + step) }
                                        touch.drag.getDistanceSquared() > (TAP_SLOP * TAP_SLOP).toFloat() ||
                                            run { touch.trackFinger(change.id, change.position); false }
                                    }
                                    if (drag) {
                                        touch.trackFinger(change.id, change.position)
                                    }
                                } else {
                                    // Lifting the last finger ends the loop, and the state reset
                                    // after it then runs.
                                    touch.release()
                                    break
                                }
                            }
                        }
                        // Cleared here so the next gesture does not begin in pinch mode.
                        touch.pinching = false
                        dragging.value = false
                    }
                }
                .pointerInput(controller.moving, zoom.floatValue) {
                    detectTapGestures {
                        // pick works out the place from the camera, the zoom and the map; only a
                        // true result ends the move, and taps while no tile is moving do nothing.
                        if (tile != null && pick(controller, it, camera, zoom, map, size, startZoom)) controller.moving = null
                    }
                }
            BoxWithConstraints(modifier = area) {
                Canvas(Modifier.fillMaxSize().background(palette.background)) {
                    // The scale here is startZoom times the relative zoom, the same product the
                    // fit effect targets.
                    draw(grid, map, camera.value, startZoom * zoom.floatValue, palette, tile, dragging.value, controller.fingerLocked())
                }
            }
        }
    }
}
