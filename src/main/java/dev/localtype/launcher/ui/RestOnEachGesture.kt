/*
 * Rests the wheel state once for each completed tap gesture.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.restOnEachGesture(state: WheelState) {
    // awaitEachGesture waits until every pointer lifts before restarting, so one gesture runs
    // restOnTap once.
    awaitEachGesture {
        restOnTap(state)
    }
}
