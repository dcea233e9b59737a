/*
 * Runs one margin stroke per pointer gesture. Each gesture starts a Slide tracker and a stroke on
 * the ruler, and feeds each move into the stroke. Haptics and slide changes follow from the Moved
 * result. When the stroke ends, its Release may open a tile through openNow. The thumb is synced
 * after each stroke update and rested whenever a stroke is cut short.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Slide
import dev.localtype.launcher.core.Tile

/** Drives one margin stroke per gesture: down on the ruler, drag along it, lift. */
internal class MarginGestureHandler(
    private val touch: TouchState,
    private val thumb: Thumb,
    private val onScrub: () -> Unit,
    private val now: State<Geometry>,
    private val haptics: HapticFeedback,
    private val openNow: State<(Tile, Margin.Freeze, Int) -> Unit>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        // The readiness check uses the down's uptime. A refused gesture is still consumed to the
        // end, so no stroke starts mid-gesture.
        if (!touch.ready(down.uptimeMillis)) {
            // Not ready for a stroke: swallow the gesture until every pointer is up.
            var next = awaitPointerEvent()
            next.changes.forEach { it.consume() }
            // The loop ends on the first event in which no change is pressed.
            while (next.changes.any { it.pressed }) {
                next = awaitPointerEvent()
                next.changes.forEach { it.consume() }
            }
            return@awaitEachGesture
        }
        val slide = Slide().apply { start(down.uptimeMillis, down.position.x, down.position.y) }
        val stroke = thumb.stroke
        onScrub()
        var geometry = now.value
        // Adding band turns the pointer position into ruler coordinates, and only its y reaches
        // down. Moves use the same offset.
        stroke.down(geometry.plan.ruler, (down.position + geometry.band).y)
        thumb.sync()
        var lifting = false
        try {
        while (true) {
            val event = awaitPointerEvent()
            // A second finger aborts the stroke. The thumb rests, and lift below still runs with
            // lifting false.
            if (event.changes.count { it.pressed } > 1) { thumb.rest(); break }
            // If the first pointer is missing from the event, the stroke ends as not lifted.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Geometry is re-read on every event, so the last value read also resolves the release
            // index.
            geometry = now.value
            slide.move(change.uptimeMillis, change.position.x, change.position.y)
            if (change.pressed) {
                val at = change.position + geometry.band
                val moved = stroke.move(geometry.plan.ruler, geometry.plan.depth(at.x), at.y,
                    geometry.freezeDepth, geometry.row, geometry.plan.height)
                // KIND only ticks. ROW both marks the slide changed and buzzes. FROZE and OFF_ROWS
                // only mark the slide changed.
                when (moved) {
                    Margin.Moved.KIND -> haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    Margin.Moved.ROW -> {
                        slide.changed(change.uptimeMillis)
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    Margin.Moved.FROZE, Margin.Moved.OFF_ROWS -> slide.changed(change.uptimeMillis)
                    Margin.Moved.NOTHING, Margin.Moved.FOCUS -> Unit
                }
                thumb.sync()
                change.consume()
            } else {
                change.consume()
                // With no MotionEvent, or on ACTION_CANCEL, lifting stays false.
                val action = event.motionEvent?.actionMasked
                lifting = action == android.view.MotionEvent.ACTION_UP ||
                    action == android.view.MotionEvent.ACTION_POINTER_UP
                break
            }
        }
        // The settle distance is 0.3 dp in pixels, for example 0.9 px at density 3.
        val release = stroke.lift(slide.settled(touch.timing.settle.ms, 1.dp.toPx() * 0.3f), lifting)
        thumb.sync()
        if (release is Margin.Release.Open) {
            // getOrNull drops an index outside the current order instead of throwing.
            geometry.order.getOrNull(release.index)
                ?.let { openNow.value(it, release.freeze, release.slot) }
        }
        } finally {
            // This also runs on coroutine cancellation, so a stroke left outside REST still rests
            // the thumb.
            if (stroke.phase != Margin.Phase.REST) thumb.rest()
        }
    }
}
