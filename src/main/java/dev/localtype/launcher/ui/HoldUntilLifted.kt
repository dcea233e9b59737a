/*
 * Follows one pressed pointer until it lifts, moves beyond slop from its down position, or is
 * absent from an event. Only a lift sets lifted and stores the liftIsTap result in tap.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

// Like holdUntilRelease, but also records that the touch lifted.
internal suspend fun AwaitPointerEventScope.holdUntilLifted(
    lifted: Ref.BooleanRef,
    tap: Ref.BooleanRef,
    touch: TouchState,
    down: PointerInputChange,
    slop: Float,
) {
    while (true) {
        val event = awaitEvent()
        val change = event.changes.find { it.id == down.id } ?: break
        if (!change.pressed) {
            lifted.element = true
            change.consume()
            tap.element = liftIsTap(this, touch, change.uptimeMillis - down.uptimeMillis, (change.position - down.position).getDistance(), slop)
            break
        }
        // A slide past slop ends the hold with both flags unchanged, so the caller can tell a drag
        // from a lift.
        if ((change.position - down.position).getDistance() > slop) break
    }
}
