package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Rotor

/** One down→up rotor gesture, read off a single live pointer. */
internal class RotorGestureHandler(
    private val touch: TouchState,
    private val geo: RotorGeometryRef,
    private val slop: Float,
    private val openNow: State<() -> Unit>,
    private val stepNow: State<(Rotor.Ring, Int) -> Unit>,
    private val holdNow: State<() -> Unit>,
    private val holdGroup: State<() -> Unit>,
) {
    suspend fun AwaitPointerEventScope.handle() {
        val down = awaitFirstDown()
        if (!touch.ready(down.uptimeMillis)) return
        val g = geo.value ?: return
        val offset = down.position - g.center
        val radius = offset.getDistance().toDouble()
        val ring = Rotor.ringAt(radius, g.dial, g.reach.toDouble())

        if (ring == Rotor.Ring.NONE) return
        // Touches outside both rings return unconsumed, so other handlers can still take them.
        down.consume() // the rotor owns it
        val onHub = Rotor.onHub(radius, g.dial)

        /* The hub counts as stop 0; elsewhere the bearing under the finger picks the stop. */
        val stop = if (onHub) 0 else Rotor.tapStep(
            RadialTree.bearing(offset.x, offset.y),
            if (ring == Rotor.Ring.GROUPS) g.groupHalf else g.appHalf,
        )
        // Only stop 0 on the app ring opens or holds an app; other app stops step the ring
        // instead.
        val appStop = ring == Rotor.Ring.APPS && stop == 0

        /* One wait, up to the timeout: a quick lift is a tap, no lift before it
         * is a long-press. */
        var lifted = false
        // Null means the timeout came before liftedInPlace returned, so the press is held. A drag
        // past slop returns early with both flags false, and the gesture then does nothing.
        val held = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            lifted = liftedInPlace(touch, down, slop)
        } == null

        if (lifted && appStop) {
            openNow.value()
            return
        }

        if (lifted) {
            if (stop != 0) {
                stepNow.value(ring, stop)
            }
            return // wedge/hub tap does nothing
        }

        if (held && appStop) {
            holdNow.value()
            return
        }

        if (held && ring == Rotor.Ring.GROUPS && stop == 0) {
            holdGroup.value()
            return
        }

        if (held && stop != 0) {
            // After the long-press timeout, a non-zero stop still steps, but only if the finger
            // then lifts in place.
            if (liftedInPlace(touch, down, slop)) {
                stepNow.value(ring, stop)
            }
        }
    }

    /** True when the pointer lifts without leaving the slop and the lift counts as a tap. */
    private suspend fun AwaitPointerEventScope.liftedInPlace(
        state: TouchState,
        down: PointerInputChange,
        f: Float,
    ): Boolean {
        while (true) {
            val ev = awaitPointerEvent()
            // The pointer is gone from the event, so no lift is reported.
            val change = ev.changes.firstOrNull { it.id == down.id } ?: return false
            if (!change.pressed) {
                change.consume()
                return liftIsTap(
                    state,
                    change.uptimeMillis - down.uptimeMillis,
                    (change.position - down.position).getDistance(),
                    f,
                )
            }
            if ((change.position - down.position).getDistance() > f) return false
        }
    }
}
