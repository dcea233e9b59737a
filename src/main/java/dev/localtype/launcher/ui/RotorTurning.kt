package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Rotor
import kotlin.math.abs

/**
 * Rotor ring gesture: one touch-down must travel beyond touch slop before turning begins.
 */
private suspend fun AwaitPointerEventScope.rotorTurning(
    geo: RotorGeometryRef,
    s: RotorState,
    touch: TouchState,
    slop: Float,
    haptics: HapticFeedback,
    reduced: State<Boolean>,
) {
    // The Initial pass with requireUnconsumed = false sees the down before child handlers do, even
    // if a child has already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val g = geo.value ?: return

    val offset = down.position - g.center
    val ring = Rotor.ringAt(offset.getDistance().toDouble(), g.dial, g.reach.toDouble())
    if (ring == Rotor.Ring.NONE) return
    val count = if (ring == Rotor.Ring.GROUPS) g.groups else g.apps

    // A new touch stops a coasting ring and settles its detent where the ring is.
    val grabbing = s.coast
        ?.let { c ->
            s.coast = null
            s.setHeld(c.ring, Gear.detent(s.turn(c.ring), s.held(c.ring), c.count, snap = true))
            c.ring
        }
    // Grabbing a coasting ring skips the touch.ready check, but a fresh touch must pass it.
    if (grabbing == null && !touch.ready(down.uptimeMillis)) return
    if (!Rotor.turns(count)) {
        // Nothing to turn: a grab just stops the ring on its detent.
        grabbing?.let { s.setTurn(it, s.held(it).toFloat()) }
        return
    }

    var start: PointerInputChange
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // If this pointer drops out of the event, the gesture ends with no turn.
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: return
        if (!ch.pressed) {
            grabbing?.let { s.setTurn(it, s.held(it).toFloat()) }
            return
        }
        if ((ch.position - down.position).getDistance() > slop) {
            start = ch
            // The event is consumed only after slop is crossed, so children see a tap below slop
            // but not a drag beyond it.
            ch.consume()
            break
        }
    }

    // Take the ring from any running animation and fold whole turns out of its position.
    s.stop(ring)
    // floorDiv brings held into 0 until count even when negative: held -3 with count 5 gives wrap
    // -5, so held becomes 2 and turn moves up by 5.
    val wrap = Math.floorDiv(s.held(ring), count) * count
    s.setTurn(ring, s.turn(ring) - wrap)
    s.setHeld(ring, s.held(ring) - wrap)
    val layout = Rotor.step(count)
    // The heading starts at the down point, so the travel across slop is applied by the first
    // step.
    var heading = RadialTree.bearing(down.position.x - g.center.x, down.position.y - g.center.y)

    // Tracks how fast the ring turns, for the coast on release.
    val speed = Gear.Speed()
    fun step(position: Offset, time: Long) {
        val bearing = RadialTree.bearing(position.x - g.center.x, position.y - g.center.y)
        val next = Gear.turned(s.turn(ring), heading, bearing, layout, count, loop = true)
        s.setTurn(ring, next)
        speed.add(time, next)
        val detented = Gear.detent(next, s.held(ring), count, snap = true)
        if (detented != s.held(ring)) {
            haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            s.setHeld(ring, detented)
        }
        heading = bearing
    }
    step(start.position, start.uptimeMillis)

    var lifted = false
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
        ch.consume()
        if (!ch.pressed) {
            // Without a motion event the release counts as a lift.
            val action = ev.motionEvent?.actionMasked
            // A cancel or any other action is not a lift, so the ring snaps back.
            lifted = action == null || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
            break
        }
        step(ch.position, ch.uptimeMillis)
    }

    // On a real lift the ring coasts to a detent; otherwise it snaps back to the held one.
    val released = s.turn(ring)
    if (lifted && !reduced.value) {
        val target = Gear.coastTarget(released, speed.speed(), count, wraps = true)
        val settled = target.toFloat()
        // A release within 0.003 of its target settles at once instead of starting a coast.
        if (abs(released - settled) < 0.003f) {
            s.setTurn(ring, settled)
            s.setHeld(ring, target)
        } else {
            s.coast = RotorCoast(ring, released, target, count)
        }
    } else {
        s.setTurn(ring, s.held(ring).toFloat())
    }
}
