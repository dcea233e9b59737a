/*
 * Turns a single-finger press on the home screen into a pie-menu gesture. Each press drives a
 * PieStroke that decides when the ring opens (a hold timeout or movement past touch slop) and a
 * Slide that records positions once it is open. Opening publishes a PieTouch into the shared
 * gesture state, and chooseSlice keeps its chosen slice current as the finger moves. The shared
 * cancelled counter is read at the press and compared again later, so a cancel raised elsewhere
 * voids the gesture. The final Lift routes to all apps, opening the chosen slice, marking a tap,
 * or clearing the gesture.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.PieStroke
import dev.localtype.launcher.core.Slide
import dev.localtype.launcher.core.Tile

import kotlinx.coroutines.CoroutineScope

/** Tracks one touch on the home screen: opens the pie after a hold or a move and acts on the lift. */
internal class PieHomeTouchHandler(
    private val touch: TouchState,
    private val c: HomeController,
    private val gesture: MutableState<PieTouch?>,
    private val cancelled: MutableIntState,
    private val pressing: MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val scope: CoroutineScope,
    private val ringNow: () -> Ring,
    private val reduceMotion: Boolean,
    private val appear: Animatable<Float, AnimationVector1D>,
    private val slices: List<Tile?>,
    private val density: Density,
    private val origin: FloatArray,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Touch slop is read once per pointer-input session and reused both as the stroke's move
        // threshold and as the tap distance limit.
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            val down = awaitFirstDown()
            // A press while the pie is already open closes it.
            if (gesture.value != null) {
                dismissPie(cancelled, gesture, pressing)
                return@awaitEachGesture
            }
            if (!touch.ready(down.uptimeMillis)) return@awaitEachGesture
            // Apps not loaded yet: do not track the touch.
            if (!c.loaded) return@awaitEachGesture
            // Snapshot of the cancel counter; any later difference from it means a cancel happened
            // during this press.
            val beganBy = cancelCount(cancelled)
            // How long a press has to hold before the ring opens.
            val wait = if (touch.bypass) touch.hold else PieStroke.ringAfter(touch.timing, touch.system)
            val stroke = PieStroke(
                down.position.x.toDouble(),
                down.position.y.toDouble(),
                down.uptimeMillis,
                wait,
                slop.toDouble(),
                !touch.bypass && PieStroke.strokeRests(touch.timing),
            )
            val slide = Slide()
            var opened: PieTouch? = null
            var lifted = false
            var wasTap = false

            loop@ while (true) {
                // Held still: the ring opens when the wait runs out, not on the next event.
                val event = if (stroke.phase == PieStroke.Phase.PRESSED) {
                    // Time left until the hold deadline. For example, a press at 1000 ms with a
                    // wait of 400 ms, checked at 1250 ms, gives 150 ms. The coercion keeps the
                    // timeout at least 1 ms once the deadline has passed.
                    val window = (down.uptimeMillis + wait - SystemClock.uptimeMillis()).coerceAtLeast(1L)
                    val timed = withTimeoutOrNull(window) { awaitPointerEvent() }
                    // A null result means the timeout fired with no event. The ring then opens at
                    // the exact deadline time, centred on the original press point, and the loop
                    // goes on waiting for input.
                    if (timed == null && stroke.waited(down.uptimeMillis + wait)) {
                        opened = beginOpen(down, stroke, slide, down.uptimeMillis + wait, down.position.x, down.position.y)
                    }
                    timed
                } else {
                    awaitPointerEvent()
                }
                // The gesture was cancelled elsewhere: no tap and no slice.
                if (beganBy != cancelCount(cancelled)) {
                    stroke.cancelled()
                    break
                }
                // Nothing else to process after a timeout.
                if (event == null) continue
                // Two fingers down: nothing opens.
                if (event.changes.count { it.pressed } > 1) {
                    stroke.cancelled()
                    break
                }
                // Only the pointer from the first down is followed. If its change is missing, the
                // stroke is dropped.
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null) {
                    stroke.cancelled()
                    break
                }
                if (change.pressed) {
                    // Opens the ring when the stroke has moved or waited enough.
                    if (stroke.moved(change.uptimeMillis, change.position.x.toDouble(), change.position.y.toDouble())) {
                        opened = beginOpen(down, stroke, slide, change.uptimeMillis, change.position.x, change.position.y)
                    }
                    if (stroke.open) {
                        slide.move(change.uptimeMillis, change.position.x, change.position.y)
                        chooseSlice(opened, stroke, slide, change.position.x, change.position.y, change.uptimeMillis)
                        // Consuming the change keeps other handlers from reacting to the drag
                        // while the ring is open.
                        change.consume()
                        continue
                    }
                } else {
                    if (stroke.open) change.consume()
                    // Only an UP or POINTER_UP (or no motion event) counts as lifted.
                    val action = event.motionEvent?.actionMasked
                    // Any other kind of release, such as a cancel, leaves lifted false, so the
                    // lift resolves to NOTHING.
                    lifted = action == null ||
                        action == android.view.MotionEvent.ACTION_UP ||
                        action == android.view.MotionEvent.ACTION_POINTER_UP
                    // Still PRESSED at the lift means the ring never opened. Only then is the
                    // press checked as a tap, using its duration and its distance against slop.
                    if (stroke.phase == PieStroke.Phase.PRESSED) {
                        wasTap = liftIsTap(
                            touch,
                            change.uptimeMillis - down.uptimeMillis,
                            (change.position - down.position).getDistance(),
                            slop,
                        )
                    } else {
                        slide.move(change.uptimeMillis, change.position.x, change.position.y)
                        // Choose from the lift position itself.
                        if (stroke.phase == PieStroke.Phase.STROKE) {
                            chooseSlice(opened, stroke, slide, change.position.x, change.position.y, change.uptimeMillis)
                        }
                    }
                    break@loop
                }
            }

            // No real lift, or a cancel since the press began, counts as nothing.
            val lift = if (!lifted || beganBy != cancelCount(cancelled)) {
                stroke.cancelled()
                PieStroke.Lift.NOTHING
            } else {
                // The lift is resolved from the settled point that Slide derives from recent
                // motion. The second argument is 0.3 dp in pixels, for example 0.9 px at density
                // 3.
                val point = slide.settled(touch.timing.settle.ms, 1.dp.toPx() * 0.3f)
                stroke.lifted(wasTap, point)
            }

            when (lift) {
                PieStroke.Lift.ALL_APPS -> c.screen = Screen.AllApps
                PieStroke.Lift.OPEN -> opened?.let {
                    c.openSlice(slices, this@PieHomeTouchHandler.density, origin, ringNow, cancelled, gesture, pressing, it, it.chosen)
                }
                // The ring stays up and is marked as tapped instead of being dismissed.
                PieStroke.Lift.LEAVE_UP -> { if (opened != null) opened.tap = true }
                // The identity check clears the shared gesture only if it still holds this press's
                // PieTouch and not one that replaced it.
                PieStroke.Lift.NOTHING -> if (opened != null && gesture.value === opened) gesture.value = null
            }
        }
    }

    /**
     * Publishes a new PieTouch as the live gesture and starts Slide at the opening time and
     * position. It returns the touch so the loop can track it.
     */
    private fun beginOpen(
        down: PointerInputChange,
        stroke: PieStroke,
        slide: Slide,
        at: Long,
        x: Float,
        y: Float,
    ): PieTouch? {
        // The ring is centred on the press point; the current x and y only seed Slide.
        val popped = openPieTouch(scope, ringNow, reduceMotion, appear, down.position.x, down.position.y)
        gesture.value = popped
        slide.start(at, x, y)
        // A long-press haptic is given only when the stroke is in the LOOK phase.
        if (stroke.phase == PieStroke.Phase.LOOK) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        return popped
    }

    /**
     * Maps the finger position to a slice index relative to the ring centre, using the current
     * ring's slice count and dead zone. Nothing happens before the ring has opened.
     */
    private fun chooseSlice(opened: PieTouch?, stroke: PieStroke, slide: Slide, x: Float, y: Float, at: Long) {
        val ring = ringNow()
        if (opened != null) {
            val chosen = stroke.choose(x.toDouble(), y.toDouble(), opened.cx.toDouble(), opened.cy.toDouble(), ring.n, ring.fit.dead)
            // Only a change of slice records the time in Slide and may give a tick. A negative
            // index gets no haptic.
            if (chosen != opened.chosen) {
                opened.chosen = chosen
                slide.changed(at)
                if (chosen >= 0) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }
}
