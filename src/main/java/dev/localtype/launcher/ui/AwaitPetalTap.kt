/*
 * Waits for one press and, if it began while touch was ready and lifted as a short, nearly still
 * tap, opens the petal under the press point when no field is open.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import dev.localtype.launcher.core.Mandaza
import dev.localtype.launcher.core.Tile

/** Opens the petal under a clean tap while no field is open. */
internal suspend fun AwaitPointerEventScope.awaitPetalTap(
    touch: TouchState,
    petals: Mandaza.Petals,
    lines: List<Pair<String, List<Tile>>>,
    openName: MutableState<String?>,
    openNow: State<(Int) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Readiness is sampled at the down time, before waiting for the lift.
    val clean = touch.ready(down.uptimeMillis)
    // A cancelled gesture returns without opening anything.
    val up = waitForUpOrCancellation() ?: return
    val duration = up.uptimeMillis - down.uptimeMillis
    val distance = (up.position - down.position).getDistance()
    if (clean && duration < viewConfiguration.longPressTimeoutMillis &&
        distance <= viewConfiguration.touchSlop &&
        liftIsTap(touch, duration, distance, viewConfiguration.touchSlop)
    ) {
        val index = petals.petalAt(down.position.x.toDouble(), down.position.y.toDouble())
        if (index in lines.indices && openName.value == null) {
            // Consuming the lift keeps handlers that check isConsumed from acting on it.
            up.consume()
            openNow.value(index)
        }
    }
}
