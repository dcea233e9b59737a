package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.Paternoster

import kotlinx.coroutines.CoroutineScope

import kotlin.math.abs

/**
 * The pull: drag the wheel. The gesture is read at [PointerEventPass.Initial] so
 * the touch is seen before the handlers below it; a vertical pull past the touch
 * slop claims the events (consumes them), a horizontal one is left alone.
 *
 * The release speed is measured by a [Gear.Speed] fed with each pointer change's
 * own uptimeMillis.
 */
internal class LiftDragging(
    private val geo: LiftGeometryRef,
    private val st: LiftState,
    private val touch: TouchState,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val reduced: State<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // Watch at the Initial pass so the touch is seen (and can be claimed)
            // before other handlers get it.
            val down =
                awaitFirstDown(
                    requireUnconsumed = false,
                    pass = PointerEventPass.Initial,
                )
            // With no geometry yet, the touch is ignored and left unconsumed for other handlers.
            val g = geo.value ?: return@awaitEachGesture
            // A non-looping lift, or a touch inside the strip, is never dragged here.
            if (!g.loops || g.inStrip(down.position)) return@awaitEachGesture
            // Grabbing a moving wheel stops it where it is; the grab counts as motion.
            val grabbed = st.moving != null
            if (grabbed) {
                st.stop()
                touch.quiet.moved(down.uptimeMillis)
            }
            // The touch is claimed only once it has moved past the slop, mostly vertically.
            var lastY = down.position.y
            var lastH = down.uptimeMillis
            var up = false
            var ds = doubleArrayOf()
            var prev = 0
            lateinit var speed: Gear.Speed
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                // Lifted (or lost) before moving past the slop: no drag.
                if (change == null || !change.pressed) {
                    if (grabbed) settleTo(st, coroutineScope, geo, reduced, touch, haptics, Paternoster.rest(st.s))
                    return@awaitEachGesture
                }
                val drag = change.position - down.position
                if (drag.getDistance() > touchSlop) {
                    // A tie, where |y| equals |x|, counts as vertical and is claimed.
                    if (abs(drag.y) < abs(drag.x)) {
                        // Mostly horizontal: leave the touch alone, settling a grabbed wheel.
                        if (grabbed) settleTo(st, coroutineScope, geo, reduced, touch, haptics, Paternoster.rest(st.s))
                        return@awaitEachGesture
                    }
                    // The drag starts from this point, not from the down point, so the distance
                    // spent crossing the slop never moves the wheel.
                    lastY = change.position.y
                    lastH = change.uptimeMillis
                    change.consume()
                    ds = g.pitch
                    st.s = Paternoster.lap(st.s, ds.size)
                    speed = Gear.Speed()
                    // This is the baseline reading, so the first tick fires only when the drag
                    // reaches a different rest.
                    prev = Paternoster.rest(st.s)
                    // The speed is seeded with zero travel at the moment the drag is claimed.
                    speed.add(lastH, 0f)
                    break
                }
            }
            // Travel is positive upward because dy is lastY minus the new y. A finger moving from
            // 500 to 470 px adds 30.
            var travel = 0f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change =
                    event.changes.firstOrNull { it.id == down.id }
                        ?: break
                change.consume()
                val dy = lastY - change.position.y
                if (dy != 0f) {
                    st.s = Paternoster.advance(st.s, dy.toDouble(), ds)
                    travel += dy
                    lastY = change.position.y
                    touch.quiet.moved(change.uptimeMillis)
                    val ps = Paternoster.rest(st.s)
                    if (ps != prev) {
                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        prev = ps
                    }
                }
                // Every change is fed, including ones with dy 0, together with its own uptime.
                speed.add(change.uptimeMillis, travel)
                // While the finger is down, the loop keeps reading. Only a release goes on to
                // decide whether to fling.
                if (change.pressed) continue
                // Only a lift of the finger (or an event without a MotionEvent) counts
                // as a release that may fling; anything else, such as a cancel, settles.
                val action = event.motionEvent?.actionMasked
                up = action == null ||
                    action == android.view.MotionEvent.ACTION_UP ||
                    action == android.view.MotionEvent.ACTION_POINTER_UP
                break
            }
            // Fling: on release, coast to the reading the measured speed carries the
            // wheel to. With reduced motion, settle at the nearest reading instead.
            if (up && !reduced.value) {
                settleTo(st, coroutineScope, geo, reduced, touch, haptics, Paternoster.coastTarget(st.s, speed.speed().toDouble(), ds))
            } else {
                settleTo(st, coroutineScope, geo, reduced, touch, haptics, Paternoster.rest(st.s))
            }
        }
    }
}
