package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Follows the pointer of [down] while it stays pressed. A lift sets [lifted] and judges [tap];
 * a move past [slop] sets [moved]; a vanished pointer counts as lifted.
 */
internal suspend fun AwaitPointerEventScope.awaitHeldTouch(
    lifted: Ref.BooleanRef,
    down: PointerInputChange,
    tap: Ref.BooleanRef,
    touch: TouchState,
    slop: Float,
    moved: Ref.BooleanRef,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the gesture is tracked; other fingers are ignored.
        val change = event.changes.firstOrNull { it.id == down.id }
        // The pointer is missing from the event, so count it as lifted; tap keeps its previous
        // value.
        if (change == null) {
            lifted.element = true
            return
        }
        // Distance is measured from the down position, so slow drift still adds up towards slop.
        val distance = (change.position - down.position).getDistance()
        if (!change.pressed) {
            change.consume()
            lifted.element = true
            tap.element = liftIsTap(touch, change.uptimeMillis - down.uptimeMillis, distance, slop)
            return
        }
        // A distance exactly equal to slop does not count as moved.
        if (distance > slop) {
            change.consume()
            moved.element = true
            return
        }
    }
}
