package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntSize

/**
 * Reports where the first pointer went down, then reports null once that pointer lifts, disappears,
 * moves farther than [slop] from its down position, or the gesture is cancelled. Listens on the
 * initial pass.
 */
internal suspend fun AwaitPointerEventScope.pointingGesture(on: (Offset?, IntSize) -> Unit, slop: Float) {
    // Also catches downs that children consume.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    on(down.position, size)
    try {
        while (true) {
            val e = awaitPointerEvent(PointerEventPass.Initial)
            val mine = e.changes.firstOrNull { it.id == down.id }
            // Measured from the down position, so slow drift counts.
            if (mine == null || !mine.pressed || (mine.position - down.position).getDistance() > slop) return
        }
    } finally {
        // Runs on both return and cancellation, so each reported down always gets one null.
        on(null, size)
    }
}
