package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * After a short rest, marks the press as rested and points the finger at
 * the position where it went down.
 */
internal suspend fun nameAfterDelay(
    rested: Ref.BooleanRef,
    s: WellState,
    down: PointerInputChange,
) {
    // If this coroutine is cancelled during the wait, rested stays false and the finger is
    // untouched.
    delay(100L)
    rested.element = true
    s.finger = down.position
}

/** The names shown around a press that lands off the well. */
internal object WellNames {
    /** Shows the names at [down] after the short rest, then calls [named]; a cancel before then shows nothing. */
    suspend fun drive(down: PointerInputChange, s: WellState, named: () -> Unit) {
        nameAfterDelay(Ref.BooleanRef(), s, down)
        named()
    }
}
