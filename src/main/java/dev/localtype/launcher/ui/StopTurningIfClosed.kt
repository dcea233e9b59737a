/*
 * When turn.open is null, stops turning, drops coast and zeroes both ring values.
 */
package dev.localtype.launcher.ui

private suspend fun stopTurningIfClosed(turn: TurnState) {
    if (turn.open == null) {
        stopTurning(turn)
        turn.coast = null
        turn.ring = 0f; turn.ringHeld = 0
    }
}
