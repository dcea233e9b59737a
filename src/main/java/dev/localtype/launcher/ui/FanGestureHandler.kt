/*
 * Turns touches on the open fan into scrolling, settling or closing, reading and writing the
 * shared FanState. Each gesture first stops any running coast. In a windowed fan, a mostly
 * vertical move past touch slop then becomes a drag: every move updates state.first through
 * Fan.scrolled, feeds the speed tracker, reports movement to touch.quiet and ticks haptics on each
 * notch change. On lift, a drag settles through Fan.windowRest and settleWindow, while a short,
 * still, clean tap calls closeFan.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Gear
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The fan body's gesture handler: a vertical drag scrolls the window (a haptic tick per
 * notch), a short still tap closes the fan, and lifting a drag settles the window at its
 * rest position.
 */
internal class FanGestureHandler(
    private val state: FanState,
    private val geometry: FanGeometry,
    private val touch: TouchState,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val reduced: State<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            val start = awaitFirstDown(requireUnconsumed = false)
            // With no open entry the down is ignored, so a closed fan never scrolls or closes.
            if (state.open == null) return@awaitEachGesture
            val startConsumed = start.isConsumed
            // A touch that interrupts a coast only stops it; it never counts as a closing tap.
            val wasCoasting = state.coast != null
            if (wasCoasting) {
                state.coast?.cancel()
                state.coast = null
                // Rounding snaps the interrupted coast to a whole position before the drag begins,
                // for example 2.6 becomes 3.0.
                state.first = state.first.roundToInt().toFloat()
            }
            var lastFirst = state.first
            var lastY = start.position.y
            val tracker = Gear.Speed()
            // Notches are floors of the position, so moving from 2.9 to 3.1 crosses one notch and
            // gives one tick.
            var lastNotch = floor(state.first).toInt()
            var active = false
            var maxTravel = 0f
            var upClean = false
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == start.id }
                // The starting pointer is gone, so upClean stays false and the lift neither flings
                // nor closes.
                if (change == null) {
                    break
                }
                if (!change.pressed) {
                    val type = event.motionEvent?.actionMasked
                    // A lift is clean only on an up action or when there is no MotionEvent; any
                    // other masked action leaves it unclean.
                    upClean = type == null || type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_POINTER_UP
                    break
                }
                val up = change.position - start.position
                maxTravel = max(maxTravel, up.getDistance())
                if (!active && geometry.windowed) {
                    if (abs(up.y) > slop && abs(up.y) > abs(up.x)) {
                        // Re-basing at the moment of claim keeps the window from jumping by the
                        // slop distance already travelled.
                        lastFirst = state.first
                        lastY = change.position.y
                        active = true
                    }
                }
                if (active) {
                    state.first = Fan.scrolled(lastFirst, change.position.y - lastY, geometry.step, geometry.count, geometry.slots)
                    tracker.add(change.uptimeMillis, state.first)
                    touch.quiet.moved(change.uptimeMillis)
                    val notch = floor(state.first).toInt()
                    if (notch != lastNotch) {
                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick); lastNotch = notch
                    }
                    change.consume()
                }
            }
            if (active) {
                // After an unclean lift, speed is zero and the reduced flag is forced, so the
                // window settles without a fling.
                val target =
                    Fan.windowRest(state.first, if (upClean) tracker.speed() else 0f, geometry.count, geometry.slots, reduced.value || !upClean)
                settleWindow(state, geometry, coroutineScope, touch, target)
            } else if (upClean && !startConsumed && !wasCoasting && maxTravel < slop &&
                SystemClock.uptimeMillis() - start.uptimeMillis < touch.hold && touch.ready(start.uptimeMillis)
            ) {
                // Closing needs a clean lift of an unconsumed down that did not stop a coast,
                // travel under slop, a duration under touch.hold and touch.ready to pass.
                closeFan(state, coroutineScope, touch, reduced.value)
            }
        }
    }
}
