package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

// Wait one frame, then keep waiting frame by frame while the front plate is still moving or gliding.
internal suspend fun awaitPlatesSettled(
    s: PlatesState,
    touch: TouchState,
    reduced: State<Boolean>,
) {
    // With reduced motion nothing animates, so there is nothing to wait for.
    if (reduced.value) return
    // Yield one frame first so motions launched just before this call have started before running
    // is checked.
    withFrameNanos {}
    // Only the front plate, the first in order, is watched; order must not be empty, since first()
    // throws on an empty list.
    while (s.motions[s.order.first()]?.running == true || s.glides[s.order.first()]?.isRunning == true) {
        touch.quiet.moved(SystemClock.uptimeMillis()) // motion counts as activity for the quiet timer
        withFrameNanos {}
    }
}
