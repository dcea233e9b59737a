package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Reports [name] through [onTouch] as soon as a finger goes down (seen on the Initial pass),
// and null once it lifts, the gesture is cancelled or the wait is aborted.
private suspend fun AwaitPointerEventScope.touching(onTouch: (name: String?) -> Unit, name: String) {
    // The Initial pass sees the down before children can consume it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    onTouch(name)
    // The finally block pairs every non-null report with a null, even when the coroutine is
    // cancelled mid-wait.
    try { waitForUpOrCancellation(PointerEventPass.Initial) }
    finally { onTouch(null) }
}
