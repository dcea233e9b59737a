/*
 * Turns a press and drag on the letter strip into jumps of the lift. Each pointer position maps to
 * a letter index, and each change of index brings the lift to the first name for that letter, with
 * a tick. The shared active index is -1 between gestures.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.localtype.launcher.core.Paternoster

/**
 * The letter strip: a drag along the letters brings the lift to the first name
 * for the letter under the finger.
 */
internal class LiftLetterDrag(
    private val active: MutableIntState,
    private val extent: Double,
    private val letters: List<String>,
    private val names: List<String>,
    private val haptics: HapticFeedback,
    private val st: LiftState,
    private val n: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            down.consume()
            // Resetting to -1 first makes the letter under the touch-down always count as a
            // change, so it is always picked.
            active.intValue = -1
            fun pick(y: Float) {
                val i = Paternoster.letterAt(y.toDouble(), extent, letters.size)
                // Moving within one letter's band neither brings the lift again nor ticks again.
                if (i == active.intValue) return
                active.intValue = i
                liftBring(st, n, Paternoster.firstWith(letters[i], names))
                haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            }
            pick(down.position.y)
            do {
                val event = awaitPointerEvent()
                // A lost pointer or a lifted finger ends the gesture.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                change.consume()
                if (!change.pressed) break
                pick(change.position.y)
            } while (true)
            active.intValue = -1
        }
    }
}
