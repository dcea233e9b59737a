package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tracks whether the rose is being pressed, watching events in the Initial pass.
// A second finger cancels the current turn; pressing is cleared when the
// gesture ends.
internal class GestureHandler(
    private val turn: TurnState,
    private val pressing: MutableState<Boolean>,
    private val cancelled: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Initial pass with requireUnconsumed false means a press is seen even when a child
            // consumes the down first.
            awaitFirstDown(false, PointerEventPass.Initial)
            pressing.value = true
            try {
                while (true) {
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    val fingers = e.changes.count { c -> c.pressed }
                    // A second finger stops the turn and puts ring and disc back to
                    // their held positions.
                    if (fingers > 1) {
                        // Incremented rather than set, so consecutive cancels each produce a new
                        // value.
                        cancelled.intValue += 1
                        pressing.value = false
                        turn.stopTurning()
                        turn.coast = null
                        turn.waiting = false
                        turn.ring = turn.ringHeld
                        turn.disc = turn.discHeld
                        break
                    }
                    // When all fingers are up, the gesture ends normally.
                    if (e.changes.none { it.pressed }) break
                }
            } finally {
                // Runs on break, normal lift and coroutine cancellation alike, so pressing never
                // stays true after the gesture.
                pressing.value = false
            }
        }
    }
}
