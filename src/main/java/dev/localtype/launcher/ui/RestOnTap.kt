/*
 * Rests the wheel state only when a press is released quickly and without moving much.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.restOnTap(state: WheelState) {
    // Passing requireUnconsumed = false lets a press that another handler already consumed still
    // start the tap.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A cancelled gesture yields null, so the function returns without resting the wheel.
    val up = waitForUpOrCancellation() ?: return
    val tapDuration = up.uptimeMillis - down.uptimeMillis
    val movement = (up.position - down.position).getDistance()
    // Both limits must hold: a press held for the long-press timeout or longer, or one that moved
    // the touch slop or more, does not count.
    if (tapDuration < viewConfiguration.longPressTimeoutMillis && movement < viewConfiguration.touchSlop) {
        state.rest()
    }
}
