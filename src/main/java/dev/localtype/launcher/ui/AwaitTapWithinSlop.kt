package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Follows the [down] pointer on the initial pass, storing its position in [finger].
 * Returns false once a second pointer is pressed, the pointer lifts, is consumed
 * or moves further than [slop]; otherwise keeps waiting.
 */
internal suspend fun AwaitPointerEventScope.awaitTapWithinSlop(
    down: PointerInputChange,
    slop: Float,
    finger: Ref.LongRef,
): Boolean {
    var event = awaitInitialPointerEvent()
    while (true) {
        val pressedCount = event.changes.count { it.pressed }
        if (pressedCount > 1) return false
        // A missing down pointer also ends the wait.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return false
        if (!change.pressed) return false
        if (change.isConsumed) return false
        // Distance is measured from the original down position, so slow drift accumulates toward
        // the slop.
        if ((change.position - down.position).getDistance() > slop) return false
        // Packed Offset; the caller keeps the last in-slop position after this returns.
        finger.element = change.position.packedValue
        event = awaitInitialPointerEvent()
    }
}
