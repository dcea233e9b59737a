package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

// Holds until the touch lifts or slides past the slop, or the pointer is
// missing from an event; a lift is judged as a tap or not.
internal suspend fun AwaitPointerEventScope.holdUntilRelease(
    tapped: Ref.BooleanRef,
    touch: TouchState,
    down: PointerInputChange,
    slop: Float,
) {
    while (true) {
        val event = awaitEvent()
        // A missing pointer ends the hold; tapped keeps its prior value.
        val change = event.changes.find { it.id == down.id } ?: break
        if (!change.pressed) {
            change.consume()
            // Duration and distance are both measured from the down event.
            tapped.element = liftIsTap(this, touch, change.uptimeMillis - down.uptimeMillis, (change.position - down.position).getDistance(), slop)
            break
        }
        // Sliding past slop ends the hold without a verdict.
        if ((change.position - down.position).getDistance() > slop) break
    }
}
