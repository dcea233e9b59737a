package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Calls [onClose] when the pointer is lifted as a clean tap. */
internal suspend fun AwaitPointerEventScope.awaitRowTapClose(
    touch: TouchState,
    onClose: () -> Unit,
) {
    // Downs that children already consumed still start tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A cancelled gesture returns without closing.
    val up = waitForUpOrCancellation() ?: return
    // A lift already consumed by a child does not close.
    if (up.isConsumed) return
    val duration = up.uptimeMillis - down.uptimeMillis
    val distance = (up.position - down.position).getDistance()
    // Movement must stay strictly under touch slop, while a petal tap accepts exactly slop.
    if (duration < viewConfiguration.longPressTimeoutMillis &&
        distance < viewConfiguration.touchSlop &&
        liftIsTap(touch, duration, distance, viewConfiguration.touchSlop)
    ) {
        onClose()
    }
}
