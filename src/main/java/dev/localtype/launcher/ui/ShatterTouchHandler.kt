package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.localtype.launcher.core.Rose

/**
 * The layer's raw routing: each gesture's first unconsumed down is hit-tested against the rose,
 * and only claimed (consumed) when it lands on something other than [Rose.Hit.None].
 */
internal class ShatterTouchHandler(
    private val touch: TouchState,
    private val hitAt: State<(Offset) -> Rose.Hit>,
    private val act: State<(Rose.Hit, Offset, Boolean) -> Unit>,
    private val reach: State<Float>,
    private val hold: State<(Rose.Hit.Place) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            // Follows the first pointer until it lifts; true when the lift counts as a tap,
            // false when it moved beyond the slop or disappeared.
            suspend fun AwaitPointerEventScope.liftedInPlace(
                mine: Boolean,
                touch: TouchState,
                first: PointerInputChange,
                slop: Float,
            ): Boolean {
                while (true) {
                    // A pointer missing from the event means it left the gesture, so it never
                    // counts as a tap.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == first.id } ?: return false
                    if (!change.pressed) {
                        // The lift is consumed only when the down was claimed, leaving unclaimed
                        // lifts for other handlers.
                        if (mine) change.consume()
                        return liftIsTap(
                            touch,
                            change.uptimeMillis - first.uptimeMillis,
                            (change.position - first.position).getDistance(),
                            slop,
                        )
                    }
                    if ((change.position - first.position).getDistance() > slop) return false
                }
            }

            val down = awaitFirstDown()
            // When touch is not ready at this down's time, the whole gesture is ignored.
            if (!touch.ready(down.uptimeMillis)) return@awaitEachGesture
            // Position relative to the centre of the layer.
            val local = down.position - Offset(size.width / 2f, size.height / 2f)
            val hit = hitAt.value(local)
            val consumed = hit != Rose.Hit.None
            if (consumed) down.consume()
            var lifted = false
            // The result is null only if the pointer stayed down within slop past the long-press
            // timeout.
            val timedOut = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                lifted = liftedInPlace(consumed, touch, down, slop)
            } == null
            if (lifted) {
                // The flag is true when the down landed farther from the centre than reach.
                act.value(hit, local, local.getDistance() > reach.value)
                return@awaitEachGesture
            }
            // Stops on moves beyond slop, vanished pointers, or unclaimed downs.
            if (!timedOut || !consumed) return@awaitEachGesture
            // A long press on a place holds it; anything else still acts if it lifts in place.
            if (hit is Rose.Hit.Place) {
                hold.value(hit)
                return@awaitEachGesture
            }
            // Keeps following the same pointer after the timeout; here the reach flag is always
            // false.
            if (liftedInPlace(consumed, touch, down, slop)) act.value(hit, local, false)
        }
    }
}
