package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Press-hold tracker.
 *
 * Sets [pressing] the instant a finger touches down and keeps it set for the whole
 * hold, clearing it when every pointer has lifted or the gesture is cancelled.
 */
internal class PressGestureHandler(
    private val pressing: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass runs before descendant handlers, and requireUnconsumed = false
            // still catches a down that one of them has already consumed.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            pressing.value = true
            try {
                var event = awaitPointerEvent(PointerEventPass.Initial)
                while (event.changes.any { it.pressed }) {
                    event = awaitPointerEvent(PointerEventPass.Initial)
                }
            } finally {
                // finally also runs when the gesture coroutine is cancelled, so pressing never
                // stays true after an aborted hold.
                pressing.value = false
            }
        }
    }
}
