package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Stamps where and when a gesture's first down landed, observed in the Initial pass and
 * regardless of whether it was already consumed.
 */
internal suspend fun AwaitPointerEventScope.recordFirstDown(down: LastDown) {
    // Initial runs before the Main pass, so the stamp is taken before other handlers can consume
    // this down.
    val event = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    down.at = event.position
    down.time = event.uptimeMillis
}
