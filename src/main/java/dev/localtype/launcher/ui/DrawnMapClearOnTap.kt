package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// A short tap (released before the long-press timeout and within touch slop) calls [onClear];
// long presses, drags and cancelled gestures do nothing.
private suspend fun AwaitPointerEventScope.clearOnTap(onClear: () -> Unit) {
    // Counts the down even if another handler already consumed it, so a tap still clears when a
    // child also handles it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A null result means the gesture was cancelled, so nothing is cleared.
    val up = waitForUpOrCancellation() ?: return
    val downAt = down.uptimeMillis
    val held = up.uptimeMillis - downAt
    val moved = (up.position - down.position).getDistance()
    // Both limits are strict, so a hold exactly equal to the timeout does not clear.
    if (held < viewConfiguration.longPressTimeoutMillis && moved < viewConfiguration.touchSlop) {
        onClear()
    }
}
