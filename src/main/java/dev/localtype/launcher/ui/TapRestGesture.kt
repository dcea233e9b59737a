/*
 * Rests the dial when a press lifts quickly without moving, treating it as a tap.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Rests the dial on a short tap that stays within the touch slop.
 */
internal fun tapRestGesture(
    dial: Dial,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation()
    val tap = up?.let {
        // A tap must be both shorter than the long-press timeout and within the touch slop. A
        // cancel yields null and no rest. Because the down does not have to be unconsumed, presses
        // that other handlers consumed still count.
        it.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis &&
            (it.position - down.position).getDistance() < viewConfiguration.touchSlop
    } ?: false
    if (tap) dial.rest()
}
