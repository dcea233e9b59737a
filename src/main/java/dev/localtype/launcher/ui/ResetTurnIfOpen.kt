/*
 * Calls reset only when the given open index is negative while turn.open is still set.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal suspend fun resetTurnIfOpen(
    open: Int,
    turn: TurnState,
    n: Int,
    scope: CoroutineScope,
    cancelled: MutableIntState,
    pressing: MutableState<Boolean>,
    reduced: State<Boolean>,
    iris: Animatable<Float, AnimationVector1D>
) {
    // An open of zero or above, or a null turn.open, returns without touching any state.
    if (open < 0 && turn.open != null) reset(turn, scope, cancelled, pressing, reduced, iris, n, true)
}
