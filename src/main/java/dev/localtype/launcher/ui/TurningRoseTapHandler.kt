/*
 * Routes taps and holds on the turning rose by hit-testing the first down against the current
 * geometry. A wait bounded by the platform long-press timeout then picks between an immediate tap,
 * a hold action, a lift-tap or nothing. Actions are read from State holders at use time, so newer
 * lambdas apply without rebuilding the handler.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction1

/** Tap/hold/lift routing (geometry + long-press timeout gate). */
internal class TurningRoseTapHandler(
    private val touch: TouchState,
    private val geo: GeometryRef,
    private val hitNowState: State<KFunction1<Offset, TurnHit>>,
    private val tapState: State<(TurnHit, Boolean) -> Any?>,
    private val reachState: State<Float>,
    private val holdState: State<(TurnHit.App) -> Unit?>,
    private val holdPetalState: State<(TurnHit.Petal) -> Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            val down = awaitFirstDown()
            // A down the touch state does not accept at this time, or one arriving while geometry
            // is null, ends the gesture with no action.
            if (!touch.ready(down.uptimeMillis)) return@awaitEachGesture
            val g = geo.value ?: return@awaitEachGesture
            // Hit testing works in coordinates relative to the rose center.
            val downRel = down.position - g.center
            val hit = hitNowState.value(downRel)
            val consumeUp = hit != TurnHit.None
            // Only a down that hits something is consumed, so a miss stays unconsumed for other
            // pointer handlers.
            if (consumeUp) down.consume()

            // Wait up to the platform long-press timeout. `success` is true when
            // the timeout ran out before the wait below finished.
            val longPressed = Ref.BooleanRef()
            val success = withTimeoutOrNull(
                viewConfiguration.longPressTimeoutMillis,
                RoseHoldCheck(longPressed, consumeUp, touch, down, slop),
            ) == null
            // When longPressed is set, the hit is tapped at once, with a flag for whether the down
            // lay farther from center than reach; a down at (30, 40) with reach 45 has distance
            // 50, so the flag is true.
            if (longPressed.element) { tapState.value(hit, downRel.getDistance() > reachState.value); return@awaitEachGesture }
            // Hold routing needs the full timeout to pass and a real hit; anything else ends here.
            if (!success || !consumeUp) return@awaitEachGesture
            when (hit) {
                is TurnHit.App -> { holdState.value(hit); return@awaitEachGesture }
                is TurnHit.Petal -> if (holdPetalState.value(hit)) return@awaitEachGesture
                else -> Unit
            }
            // Reached by petals whose hold handler returned false and by other hit kinds.
            if (awaitLiftTap(consumeUp, touch, down, slop)) {
                tapState.value(hit, false)
            }
        }
    }
}

/**
 * Follows the pointer that went [down] until it lifts; true when the lift counts as a tap.
 * A second pressed pointer, a lost pointer or moving past [slop] ends it with false.
 */
private suspend fun AwaitPointerEventScope.awaitLiftTap(
    consumeUp: Boolean,
    touch: TouchState,
    down: PointerInputChange,
    slop: Float,
): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } > 1) return false
        val change = event.changes.firstOrNull { it.id == down.id } ?: return false
        if (!change.pressed) {
            if (consumeUp) change.consume()
            return liftIsTap(
                touch,
                change.uptimeMillis - down.uptimeMillis,
                (change.position - down.position).getDistance(),
                slop,
            )
        }
        if ((change.position - down.position).getDistance() > slop) return false
    }
}
