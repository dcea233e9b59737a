/*
 * Rests the wheel state directly from a coroutine, without waiting for pointer input.
 */
package dev.localtype.launcher.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.restWheel(state: WheelState) {
    state.rest()
}
