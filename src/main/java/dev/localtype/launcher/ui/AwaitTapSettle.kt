package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Watches the Initial pass, consumed or not: the first press stops a moving gear and settles it.
 */
internal suspend fun AwaitPointerEventScope.awaitTapSettle(
    gear: GearState,
    touch: TouchState,
    count: State<Int>,
    reduced: State<Boolean>,
) {
    // The Initial pass and requireUnconsumed = false let this see the press before children do,
    // even if they consume it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The gear settles only when stopNow returns true.
    if (stopNow(gear, touch, count)) settle(gear, reduced)
}
