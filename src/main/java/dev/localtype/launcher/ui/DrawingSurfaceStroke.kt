package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks one drawing gesture: records points at least [step] apart, then either commits the
 * stroke and arms the idle timer, or clears the ink.
 */
internal suspend fun AwaitPointerEventScope.drawStroke(
    ink: Ink,
    step: Float,
    scope: CoroutineScope,
    started: State<() -> Unit>,
    tap: Float,
    ended: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    // A new touch cancels the armed idle commit, so the drawing can go on with another stroke.
    ink.pending?.cancel(); ink.pending = null
    started.value()
    // Captured now: a stale coroutine from an older gesture sees the mismatch and stands down.
    val generation = ink.generation
    ink.current.add(down.position)
    var last = down.position
    var finger = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // While drawing, consume every pointer event so none reaches other handlers.
        event.changes.forEach { it.consume() }
        // The ink was cleared underneath us, or the pointer is gone: stop.
        if (generation != ink.generation || change == null) break
        if (!change.pressed) {
            // A lift counts as a finger release on an up action, or when no motion event is known.
            val a = event.motionEvent?.actionMasked
            // Any other known action, such as a cancel, leaves finger false, and the ink is
            // cleared below.
            finger = a == null || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP
            break
        }
        // Take the batched historical samples too, each gated by the step distance.
        for (h in change.historical) {
            // last moves only when a point is kept, so distances run from the last kept point.
            // With step 4 and samples 3 px apart, every second sample is kept.
            if ((h.position - last).getDistance() >= step) {
                ink.current.add(h.position); last = h.position
            }
        }
        if ((change.position - last).getDistance() >= step) {
            ink.current.add(change.position); last = change.position
        }
    }
    // After a break on a generation mismatch, the ink is left as it now stands.
    if (generation != ink.generation) return
    if (!finger) { ink.clear(); return }
    // Copied, because current is cleared and reused for the next stroke.
    ink.strokes.add(ink.current.toList())
    ink.current.clear()
    // Arm the idle timer that ends the drawing.
    ink.pending = scope.launch { endStroke(generation, ink, tap, ended) }
}
