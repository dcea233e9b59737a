package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.RoseTurning
import dev.localtype.launcher.core.Slide
import kotlinx.coroutines.CoroutineScope

/** One finger turning the gear: the wheel of panes, then the dial of rows, on a single gesture. */
internal suspend fun AwaitPointerEventScope.turnGesture(
    geo: GeometryRef,
    state: TurnState,
    touch: TouchState,
    iris: Animatable<Float, AnimationVector1D>,
    slop: Float,
    haptics: HapticFeedback,
    coroutineScope: CoroutineScope,
    reduced: State<Boolean>,
    cancelled: MutableIntState,
    pressing: MutableState<Boolean>,
    petalPage: MutableIntState,
) {
    // The Initial pass sees the press before the content beneath does.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // With no measured geometry there is no centre to turn around, so the press is left unconsumed
    // for the content beneath.
    val start = geo.value ?: return
    // Where the finger went down, relative to the gear's centre.
    val centred = down.position - start.center

    // A new touch stops a pending coast; the held detent catches up with where it stopped.
    val carry = state.coast
    val carried = carry != null
    if (carry != null) {
        state.coast = null
        // The disc keeps the wrap setting the coast was started with; the ring always wraps.
        if (carry.disc) state.discHeld = Gear.detent(state.disc, state.discHeld, carry.count, wraps = carry.wraps)
        else state.ringHeld = Gear.detent(state.ring, state.ringHeld, carry.count, wraps = true)
    }
    // Unless it stopped a coast, the touch has to pass the ready check.
    if (!carried && !touch.ready(down.uptimeMillis)) return
    // Leave the gesture alone while something is moving.
    if (state.moving != null) return

    // With a petal open and the iris fully open, the gesture turns the disc; otherwise an open petal ignores it.
    val presargWindow = state.open != null && iris.targetValue == 1f
    if (state.open != null && !presargWindow) return

    // Only a press between the hub and the rim's reach turns the gear.
    if (centred.getDistance() < start.rest.hub || centred.getDistance() > start.radius + start.reach) return

    // Wait until the finger moves past the slop; anything else leaves the gesture alone.
    val drag: PointerInputChange
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // A second finger means this is not a turn.
        if (ev.changes.count { it.pressed } > 1) return
        // Returning before anything is consumed lets a tap or a lost pointer still reach the
        // content beneath.
        val c = ev.changes.firstOrNull { it.id == down.id } ?: return
        if (!c.pressed) return
        if ((c.position - down.position).getDistance() > slop) {
            drag = c
            break
        }
    }

    val pos = drag.position
    val uptime = drag.uptimeMillis
    // Events are consumed only from here on, so a press that never passes the slop stays with the
    // content beneath.
    drag.consume()

    val n = start.n
    val turn = RoseTurning.step(n)

    // Fold the ring back by whole laps so its values stay small.
    if (!presargWindow) {
        // Ring and held detent shift by the same whole laps, so their difference is unchanged.
        // floorDiv rounds down for negatives: with n = 8 and ringHeld = -3 the fold is -8, leaving
        // ringHeld 5.
        val fold = Math.floorDiv(state.ringHeld, n) * n
        state.ring -= fold; state.ringHeld -= fold
    }

    // Two stages in one gesture: the ring, then the open petal's disc.
    var stage = if (presargWindow) TurnStage.DISC else TurnStage.RING
    var bearing = RadialTree.bearing(centred.x, centred.y)
    // With start.more set, the last spoke is left out here; it is the same spoke that ringLift is
    // told about on lift.
    var spoke = RoseTurning.grip(n, state.ring, bearing) { !(start.more && it == n - 1) }
    var petal = if (presargWindow) start.names.indexOf(state.open) else -1
    var discValue = state.disc
    val slide = Slide()
    // The slide record begins at the press, not at the slop crossing, so it covers the whole
    // movement.
    slide.start(down.uptimeMillis, down.position.x, down.position.y)
    val speed = Gear.Speed()   // the dragged layer's own recent rate, for a coast to carry on
    slide.move(uptime, pos.x, pos.y)

    // Each call turns by the bearing change since the previous sample. The bearing is updated even
    // after DONE, so there is never a stale jump.
    fun follow(centredPos: Offset, uptime: Long) {
        val b = RadialTree.bearing(centredPos.x, centredPos.y)
        when (stage) {
            TurnStage.RING -> {
                val wasWaiting = spoke.waiting
                spoke = spoke.moved(Gear.turned(spoke.free, bearing, b, turn, n, true))
                state.ring = spoke.turn
                // Linger on a pane and the inertia that was about to coast it instead holds still.
                if (spoke.waiting) speed.reset() else speed.add(uptime, state.ring)
                // Tick as the next pane clicks home.
                val nh = Gear.detent(state.ring, state.ringHeld, n, wraps = true)
                if (nh != state.ringHeld) {
                    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    state.ringHeld = nh
                    slide.changed(uptime)
                }
                // Entering the waiting pause gets its own haptic.
                if (spoke.waiting != wasWaiting) {
                    if (spoke.waiting) haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                    state.waiting = spoke.waiting
                    slide.changed(uptime)
                }
                if (spoke.spins) {
                    // The ring stops flush on its detent and the held petal spins out.
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    // Without a stop from the spoke, the ring settles on the detent it already
                    // holds.
                    val stop = spoke.stop ?: state.ringHeld
                    state.ring = stop.toFloat()
                    state.ringHeld = stop
                    petal = spoke.held
                    start.names.getOrNull(petal)?.let { spinOut(state, coroutineScope, iris, reduced, it, spoke.side) }
                    // The rest of the gesture turns the disc.
                    discValue = 0f
                    speed.reset(); slide.changed(uptime)
                    stage = TurnStage.DISC
                }
            }
            TurnStage.DISC -> {
                val dcount = start.count(petal)
                // Prefer the latest geometry's step for this petal.
                val ds = (geo.value ?: start).stepFor(petal)
                discValue = RoseTurning.discTurned(discValue, bearing, b, ds, state.way)
                if (RoseTurning.closes(discValue, ds)) {
                    // Turning far enough closes the gear.
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    reset(state, coroutineScope, cancelled, pressing, reduced, iris, n)
                    // After DONE, later moves are still consumed until the finger lifts, but they
                    // turn nothing.
                    stage = TurnStage.DONE
                } else {
                    state.disc = RoseTurning.shown(discValue)
                    // Turning back below zero waits, like the ring.
                    val waiting = discValue < 0f
                    if (waiting != state.waiting) {
                        if (waiting) haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                        state.waiting = waiting
                    }
                    if (waiting) speed.reset() else speed.add(uptime, state.disc)
                    // A tick per row passed.
                    val nh = Gear.detent(state.disc, state.discHeld, dcount, wraps = true)
                    // Here a negative detent is never stored as the held row.
                    if (nh >= 0 && nh != state.discHeld) {
                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        state.discHeld = nh
                        slide.changed(uptime)
                    }
                }
            }
            TurnStage.DONE -> {}
        }
        bearing = b
    }

    // The sample that crossed the slop already turns.
    follow(pos - start.center, uptime)

    var lifted = false
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // Breaking rather than returning still runs the lift handling below, with lifted left
        // false.
        if (ev.changes.count { it.pressed } > 1) break   // a second finger ends the turn
        val c = ev.changes.firstOrNull { it.id == down.id } ?: break  // the pointer is gone
        slide.move(c.uptimeMillis, c.position.x, c.position.y)
        c.consume()   // keep the event from the content beneath
        if (!c.pressed) {
            // Only a real up, not a cancel, counts as a lift.
            val action = ev.motionEvent?.actionMasked
            // With no MotionEvent attached, the action is null and the release is not a lift.
            lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
            break
        }
        follow(c.position - start.center, c.uptimeMillis)
    }

    // Cleared on every exit path, so no waiting state outlives the gesture.
    state.waiting = false
    // Whether the finger had come to rest before it lifted.
    val settled = slide.settled(touch.timing.settle.ms, 1.dp.toPx() * 0.3f)

    when (stage) {
        TurnStage.RING -> {
            // A spoke still waiting at lift snaps to its stop before the lift is judged.
            if (spoke.waiting) spoke.stop?.let { state.ring = it.toFloat(); state.ringHeld = it }
            val held = Gear.itemOf(state.ringHeld, n)
            when (RoseTurning.ringLift(lifted, settled, start.more && held == n - 1, reduced.value)) {
                RoseTurning.Lift.SETTLE -> state.ring = state.ringHeld.toFloat()
                RoseTurning.Lift.NEXT_PAGE -> nextPage(state, coroutineScope, cancelled, pressing, reduced, iris, petalPage, n)
                RoseTurning.Lift.COAST -> {
                    val roll = Gear.coastTarget(state.ring, speed.speed(), n, wraps = true)
                    // Within 0.003 of the target, a coast would not show. For example, ring 4.998
                    // with target 5 snaps straight to 5.
                    if (kotlin.math.abs(state.ring - roll) < 0.003f) {
                        // Already there: snap instead of coasting.
                        state.ring = roll.toFloat(); state.ringHeld = roll
                    } else {
                        // A pending coast is picked up by the next press, which stops it and
                        // catches the held detent up.
                        state.coast = TurnCoast(disc = false, from = state.ring, target = roll, count = n, wraps = true)
                    }
                }
                RoseTurning.Lift.OPEN -> {
                    state.ring = state.ringHeld.toFloat()
                    start.names.getOrNull(held)?.let { spinOut(state, coroutineScope, iris, reduced, it, 1) }
                }
            }
        }
        TurnStage.DISC -> {
            val count = start.count(petal)
            // A petal with no rows never coasts and returns to its held row.
            if (count > 0 && RoseTurning.discLift(lifted, reduced.value) == RoseTurning.Lift.COAST) {
                val coast = RoseTurning.discCoast(state.disc, speed.speed(), count)
                if (kotlin.math.abs(state.disc - coast) < 0.003f) {
                    state.disc = coast.toFloat()
                    state.discHeld = coast
                } else {
                    state.coast = TurnCoast(disc = true, from = state.disc, target = coast, count = count, wraps = true)
                }
            } else {
                state.disc = state.discHeld.toFloat()
            }
        }
        TurnStage.DONE -> Unit
    }
}
