/*
 * Routes each press on a Parting page to one of three behaviours, chosen by what lies under the
 * first touch. On a non-tappable page the finger drags a loupe across slots found by
 * Parting.track. Resting on a slot until its dwell deadline calls holdPage, and lifting on a slot
 * once the Slide tape reports settled motion calls openPage. On a tappable page, a slot hit opens
 * on a quick lift or holds after the long-press timeout; otherwise a press on a head slot either
 * invokes the alone callback or asks the controller to edit that group. The shared states pressed,
 * loupe and under are set during a gesture and reset to null or -1 before acting.
 */
package dev.localtype.launcher.ui

import android.view.MotionEvent

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.Parting
import dev.localtype.launcher.core.Slide

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal class PartingPressHandler(
    private val page: Parting.Page,
    private val touch: TouchState,
    private val heads: List<HeadSlot>,
    private val controller: HomeController,
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val rtl: Boolean,
    private val roomWidth: Float,
    private val origin: androidx.compose.ui.geometry.Offset,
    private val currentAlone: State<(String) -> Unit>,
    private val pressed: androidx.compose.runtime.MutableIntState,
    private val set: Setting,
    private val screen: ScreenSpot,
    private val loupe: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset?>,
    private val under: androidx.compose.runtime.MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        // Hit radius for the drag path, never smaller than 16 dp; e.g. a pitch of 30 px at density
        // 2 gives max(30, 32) = 32 px.
        val band = max(
            page.pitch,
            16.dp.toPx().toDouble(),
        )
        // Passed to Parting.track alongside band; e.g. a pitch of 40 px at density 2 gives max(14,
        // 12) = 14 px.
        val drop = max(
            page.pitch * 0.35,
            6.dp.toPx().toDouble(),
        )
        awaitEachGesture {
            val down = awaitFirstDown()
            // A gesture that starts before the touch state is ready is ignored whole, and its down
            // is left unconsumed for other handlers.
            if (!touch.ready(down.uptimeMillis)) return@awaitEachGesture
            val at = down.position
            val tx = partingPageX(rtl, roomWidth, origin, at.x)
            val ty = partingPageY(origin, at.y)
            if (!page.tappable) {
                // The drag path tests against the apps-relative x from partingAppsX, not tx, which
                // only the tappable path uses.
                val press = Parting.hitTest(page, partingAppsX(page, rtl, roomWidth, origin, at.x), ty, band)
                if (press < 0) return@awaitEachGesture
                down.consume()
                loupe.value = at
                under.intValue = press
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                val timing = touch.timing
                // The dwell length is read once per gesture, so every slot change in this gesture
                // restarts the same interval.
                val dwell = timing.restFor(touch.system)
                val tape = Slide()
                tape.start(down.uptimeMillis, at.x, at.y)
                var now = down.uptimeMillis
                var due = now + dwell
                var up = false
                var live = true
                while (live) {
                    // While a slot is under the finger, wait no longer than its dwell deadline
                    val workspace = if (under.intValue >= 0) {
                        // The timeout is clamped to at least 1 ms so an already passed deadline
                        // still times out almost at once rather than passing zero or a negative
                        // value.
                        withTimeoutOrNull((due - now).coerceAtLeast(1L)) { awaitPointerEvent() }
                    } else {
                        awaitPointerEvent()
                    }
                    // A null result means the finger rested on one slot until its deadline, so the
                    // loupe and highlight are cleared before holdPage takes over and the gesture
                    // ends.
                    if (workspace == null) {
                        val body = under.intValue
                        loupe.value = null
                        under.intValue = -1
                        holdPage(page, set, controller, haptics, currentAlone, body)
                        return@awaitEachGesture
                    }
                    // If the tracked pointer is missing from the event the loop stops with up
                    // still false, so nothing opens.
                    val step = workspace.changes.firstOrNull { it.id == down.id } ?: break
                    now = step.uptimeMillis
                    tape.move(now, step.position.x, step.position.y)
                    if (!step.pressed) {
                        val action = workspace.motionEvent?.actionMasked
                        // Only a real up action counts as a lift; a release reported any other
                        // way, such as a cancel, leaves up false.
                        up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                        live = false
                        step.consume()
                    } else {
                        loupe.value = step.position
                        val now = Parting.track(
                            page,
                            partingAppsX(page, rtl, roomWidth, origin, step.position.x),
                            partingPageY(origin, step.position.y),
                            under.intValue,
                            band,
                            drop,
                        )
                        // Changing slot moves the dwell deadline and tells the tape when the
                        // change happened; the haptic tick fires only on entering a slot, not on
                        // leaving to -1.
                        if (now != under.intValue) {
                            under.intValue = now
                            due = step.uptimeMillis + dwell
                            tape.changed(step.uptimeMillis)
                            if (now >= 0) {
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                        }
                        step.consume()
                    }
                }
                val body = under.intValue
                loupe.value = null
                under.intValue = -1
                // Opening needs all three: a real lift, a slot under the finger, and motion
                // settled over the timing's settle window below 0.3 dp.
                if (up && body >= 0 && tape.settled(touch.timing.settle.ms, 1.dp.toPx() * 0.3f)) {
                    openPage(
                        page = page,
                        set = set,
                        controller = controller,
                        currentAlone = currentAlone,
                        screen = screen,
                        slot = body,
                        center = partingSlot(set, origin, page.words[body]),
                    )
                }
                return@awaitEachGesture
            }
            // The tappable path uses a fixed 8 dp tolerance instead of the pitch-based band.
            val target = Parting.hitTest(page, tx, ty, 8.dp.toPx().toDouble())
            if (target >= 0) {
                down.consume()
                pressed.intValue = target
                val held = Ref.BooleanRef()
                val up = Ref.BooleanRef()
                // held starts true inside the block: moving past slop clears it, so nothing
                // happens; lifting sets up, so the slot opens; running out the timeout makes fire
                // null, so the slot is held. Losing the pointer breaks out with up false and a
                // non-null result, so nothing happens.
                val fire = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    held.element = true
                    while (true) {
                        val step = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if ((step.position - down.position).getDistance() > slop) {
                            held.element = false
                            break
                        }
                        if (!step.pressed) {
                            step.consume()
                            up.element = true
                            break
                        }
                    }
                }
                pressed.intValue = -1
                if (held.element && up.element) {
                    openPage(
                        page = page,
                        set = set,
                        controller = controller,
                        currentAlone = currentAlone,
                        screen = screen,
                        slot = target,
                        center = partingSlot(set, origin, page.words[target]),
                    )
                } else if (fire == null) {
                    holdPage(page, set, controller, haptics, currentAlone, target)
                }
                return@awaitEachGesture
            }
            // Heads are searched in list order, so where boxes overlap the first one containing
            // the point wins.
            val press = heads.indexOfFirst { it.box.contains(down.position) }
            if (press < 0) return@awaitEachGesture
            down.consume()
            val held = Ref.BooleanRef()
            // Here held means a lift inside slop before the timeout; a timeout leaves fire null,
            // and haptics play only if editGroup returns true.
            val fire = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                while (true) {
                    val step = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if ((step.position - down.position).getDistance() > slop) break
                    if (!step.pressed) {
                        step.consume()
                        held.element = true
                        break
                    }
                }
            }
            val name = heads[press].name
            if (held.element) {
                currentAlone.value.invoke(name)
            } else if (fire == null && controller.editGroup(name)) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
}
