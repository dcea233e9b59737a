package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import dev.localtype.launcher.core.Rose
import kotlin.jvm.internal.Ref

    /** One gesture: a lift in place taps, a hold past the long-press timeout goes to
     *  [hold] for a place or [holdPetal] for a petal. Tap-worthy touches (petal/place,
     *  center when the ring is not empty) are consumed by the block. */
    internal fun RoseGestureBlock(
        touch: TouchState,
        now: State<Rose.Layout>,
        slop: Float,
        tap: State<(Rose.Hit, Boolean) -> Unit>,
        reach: State<Float>,
        hold: State<(Rose.Hit.Place) -> Unit>,
        holdPetal: State<(Rose.Hit.Petal) -> Boolean>,
    ): suspend AwaitPointerEventScope.() -> Unit = gesture@{
        val down = awaitFirstDown()
        // A touch that TouchState rejects is left unconsumed and ends this gesture with no tap or
        // hold.
        if (touch.ready(down.uptimeMillis)) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Offset from the node's center; on a 200×200 node a down at (130, 100) gives (30, 0).
            val point = down.position - Offset(cx, cy)
            val hit = Rose.hit(now.value, point.x.toDouble(), point.y.toDouble())
            val mine =
                hit is Rose.Hit.Petal ||
                    hit is Rose.Hit.Place ||
                    (hit == Rose.Hit.Center && now.value.ring.isNotEmpty())
            if (mine) down.consume()
            val lifted = Ref.BooleanRef()
            // Null means the pointer was still down and inside the slop when the long-press time
            // ran out.
            val held = withTimeoutOrNull(
                viewConfiguration.longPressTimeoutMillis,
                RoseHoldCheck(lifted, mine, touch, down, slop),
            ) == null
            if (lifted.element) {
                // The flag is true when the tap lies farther from the center than reach.
                tap.value.invoke(hit, point.getDistance() > reach.value)
                return@gesture
            }
            if (!held || !mine) return@gesture
            when (hit) {
                is Rose.Hit.Place -> {
                    hold.value.invoke(hit)
                    return@gesture
                }
                is Rose.Hit.Petal -> if (holdPetal.value.invoke(hit)) return@gesture
                else -> {}
            }
            // The hold went unhandled, so a later lift within the slop still taps, timed from the
            // original down.
            if (liftedInPlace(mine = mine, touch = touch, down = down, slop = slop)) {
                tap.value.invoke(hit, false)
            }
        }
    }

    /** Follows [down] until it lifts: true when the lift counts as a tap, false once the
     *  pointer leaves the slop or is gone from the event. */
    internal suspend fun AwaitPointerEventScope.liftedInPlace(
        mine: Boolean,
        touch: TouchState,
        down: PointerInputChange,
        slop: Float,
    ): Boolean {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return false
            if (!change.pressed) {
                if (mine) change.consume()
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
