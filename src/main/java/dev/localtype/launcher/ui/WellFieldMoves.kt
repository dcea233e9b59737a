package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Well
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One press on the well field: names (off the well), a long press (on it) that opens the
 * hold menu, a tap that opens or docks, and a drag that turns the well and, on lift,
 * coasts or snaps onto a detent.
 */
internal class WellFieldMoves(
    private val geo: WellGeometryRef,
    private val state: WellState,
    private val touch: TouchState,
    private val scope: CoroutineScope,
    private val slop: Float,
    private val density: Density,
    private val holdNow: State<() -> Unit>,
    private val reduced: State<Boolean>,
    private val openNow: State<() -> Boolean>,
    private val dockNow: State<(Int) -> Unit>,
    private val haptics: HapticFeedback,
) {
    suspend fun AwaitPointerEventScope.handle() {
        // A down already consumed elsewhere still starts this gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        val geometry = geo.value ?: return
        val room = geometry.room
        val n = geometry.n
        val busy = state.busy
        if (busy) {
            state.stop()
            // A press on a moving well parks the mark on the detent nearest where the turn
            // stopped.
            state.held = Gear.detent(state.turn, state.held, n, snap = true)
        }

        // Gates, read once per touch: a press that stopped a moving well is never a tap.
        val freshPress = !busy && touch.ready(down.uptimeMillis)

        down.consume()

        // Where the finger landed: annular membership, not angular position.
        val onWell = room.well.contains(down.position.x.toDouble(), down.position.y.toDouble())
        // A new press cancels any linger left over from the previous touch.
        state.linger?.cancel()
        state.linger = null
        // The press reads darker immediately.
        state.nearShade = 1f

        // Names run only for a press that lands off the well.
        var namesOn = false
        val names = if (onWell) null else scope.launch {
            WellNames.drive(down, state) { namesOn = true }
        }

        // The change that ended the wait: a lift, a move past the slop, or null if the
        // pointer went away.
        var lifted: PointerInputChange? = null
        if (onWell) {
            // The block ends in an assignment and yields Unit, so the run branch fires only on
            // timeout, not when the pointer vanishes.
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                lifted = untilMovedOrLifted(down, slop)
            } ?: run {
                // Long press: names never cross into the hold.
                state.dropNames()
                if (!freshPress) Unit else holdNow.value()
                settle(state) // menu opens; freeze the mark at its detent
                // Swallow the rest of this touch until the finger lifts.
                var event = this@handle.awaitPointerEvent()
                while (true) {
                    // A vanished pointer or a lift ends the whole handler here, so nothing after
                    // the hold runs for this touch.
                    val ev = event.changes.firstOrNull { it.id == down.id } ?: return
                    ev.consume()
                    if (!ev.pressed) return
                    event = this@handle.awaitPointerEvent()
                }
            }
        } else {
            lifted = untilMovedOrLifted(down, slop)
        }
        val e = lifted
        if (e == null) {
            names?.cancel()
            state.dropNames()
            settle(state)
            return
        }

        if (!e.pressed) {
            e.consume()
            names?.cancel()
            // Captured before the names are dropped or lingered.
            val downAt = down.position
            val labels = geometry.labels
            if (namesOn) lingerNames(state, scope, reduced) else state.dropNames()
            if (!freshPress) {
                settle(state)
                return
            }
            // A lift that fails the tap check does nothing more; the names were already handled
            // above.
            if (!liftIsTap(
                    touch,
                    e.uptimeMillis - down.uptimeMillis,
                    (e.position - down.position).getDistance(),
                    slop,
                )
            ) return
            if (onWell) {
                openNow.value()
                return
            }
            // Off the well, a tap docks whichever label or dot it hit.
            val dots = Well.dots(n, state.turn.toDouble(), room)
            val target = Well.tapTarget(
                downAt.x.toDouble(), downAt.y.toDouble(), labels, dots,
                this@WellFieldMoves.density.density * 24.0, this@WellFieldMoves.density.density * 48.0,
            )
            if (target != null) dockNow.value(target)
            return
        }

        // The finger moved: this touch becomes the turn.
        names?.cancel()
        e.consume()
        // n < 2 (one shown leaf or fewer) has nothing to rotate past.
        if (n < 2) {
            settle(state)
            return
        }

        // Taking the finger stops the well dead; fresh history from here on.
        state.stop()
        // Drop whole windings so the turn starts near zero without moving the mark.
        val windings = Math.floorDiv(state.held, n) * n
        // Whole windings come off both values alike, so the mark stays put. For n = 8 and held =
        // 19, windings = 16, turn 19.3 becomes 3.3 and held 3. floorDiv rounds down, so held = -3
        // gives windings = -8 and held becomes 5.
        state.turn -= windings
        state.held -= windings

        val centre = Offset(room.cx.toFloat(), room.cy.toFloat())
        // The dot field's step: a turn follows the ring slots the finger crosses.
        val dotStep = Well.step(n).toFloat()
        var prevBearing = (down.position - centre).let { RadialTree.bearing(it.x, it.y) }
        val speed = Gear.Speed()
        var clean = false

        fun follow(position: Offset, atUptime: Long) {
            val delta = position - centre
            val bearing = RadialTree.bearing(delta.x, delta.y)
            // Too close to the centre, the bearing is too jumpy to turn by.
            if (delta.getDistance() > 12.dp.toPx()) {
                val span = Gear.turned(
                    state.turn, prevBearing, bearing, dotStep, n, true,
                )
                state.turn = span
                speed.add(atUptime, span)
                val d = Gear.detent(span, state.held, n, snap = true)
                // The tick fires once per detent crossed between events, not once per event.
                if (d != state.held) {
                    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    state.held = d
                }
            }
            // The bearing updates even inside the dead zone, so coming back out of it turns
            // nothing for the time spent near the centre.
            prevBearing = bearing
            state.finger = position
        }

        follow(e.position, e.uptimeMillis)
        while (true) {
            val ev = awaitPointerEvent()
            val change = ev.changes.firstOrNull { it.id == down.id } ?: break
            change.consume()
            if (change.pressed) {
                follow(change.position, change.uptimeMillis)
                continue
            }
            // A lift with no MotionEvent counts as clean. Any other action, such as a cancel, is
            // not clean and snaps to the detent instead of coasting.
            clean = ev.motionEvent?.actionMasked
                ?.let { it == MotionEvent.ACTION_UP || it == MotionEvent.ACTION_POINTER_UP }
                ?: true
            break
        }
        lingerNames(state, scope, reduced)
        val span = state.turn
        if (clean && !reduced.value) {
            val target = Gear.coastTarget(
                span, speed.speed(), n, wraps = true,
            )
            // The gap here is 0.003, in the same units as the turn.
            if (abs(span - target) < 0.003f) {
                // Never animate an imperceptible distance.
                state.turn = target.toFloat()
                state.held = target
            } else {
                state.coast = WellCoast(span, target)
            }
        } else {
            // A vanished finger or reduced motion snaps to the detent.
            state.turn = state.held.toFloat()
        }
    }

    /** Parks the mark on its detent unless the well is busy. */
    private fun settle(state: WellState) {
        // A busy well keeps its current turn untouched.
        if (!state.busy) state.turn = state.held.toFloat()
    }
}

/**
 * Follows [down] until it lifts or strays further than [slop], consuming the moves in
 * between; null once the pointer is gone.
 */
internal suspend fun AwaitPointerEventScope.untilMovedOrLifted(
    down: PointerInputChange,
    slop: Float,
): PointerInputChange? {
    while (true) {
        val ev = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return null
        // Distance is measured from the down position, not the last move, and must strictly
        // exceed the slop.
        if (!ev.pressed || (ev.position - down.position).getDistance() > slop) return ev
        ev.consume()
    }
}

/** The well's gesture: one [WellFieldMoves] press for each gesture. */
internal fun wellGesture(
    geo: WellGeometryRef,
    state: WellState,
    touch: TouchState,
    scope: CoroutineScope,
    slop: Float,
    density: Density,
    holdNow: State<() -> Unit>,
    reduced: State<Boolean>,
    openNow: State<() -> Boolean>,
    dockNow: State<(Int) -> Unit>,
    haptics: HapticFeedback,
): suspend AwaitPointerEventScope.() -> Unit = {
    with(WellFieldMoves(geo, state, touch, scope, slop, density, holdNow, reduced, openNow, dockNow, haptics)) { handle() }
}
