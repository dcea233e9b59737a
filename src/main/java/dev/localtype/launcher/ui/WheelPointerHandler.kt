/*
 * Turns touches on the wheel into aiming, a row display or an immediate open. Each pointer
 * position is shifted into dial-centred coordinates and fed to a RadialDial.Aim, which is also
 * ticked on its due time when no event arrives. Every resulting tick goes through reactToTick for
 * haptics, slide timing, raising and a frame bump. WheelState is shared and mutated throughout:
 * beginAim moves it to AIM, showRows to SHOWN with new rows, and rest is used in every other
 * outcome. When the tracked pointer lifts, the aim's final stage, group and app decide what
 * happens.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.RadialDial
import dev.localtype.launcher.core.Slide
import dev.localtype.launcher.core.Tile

/**
 * Direct touch-down: the first down is consumed and, unless the rows are already shown, aiming
 * starts right away at the touch position.
 */
internal fun wheelPointerHandler(
    touch: TouchState,
    now: State<WheelGeometry>,
    state: WheelState,
    openNow: State<(Tile) -> Unit>,
    haptics: HapticFeedback,
    raiseNow: State<() -> Unit>,
): PointerInputEventHandler =
    PointerInputEventHandler {
        val slop = viewConfiguration.touchSlop

        awaitEachGesture {
            val down = awaitFirstDown()
            down.consume()

            // A gesture that starts while touch is not ready is swallowed whole, so no later event
            // of it can start aiming.
            if (!touch.ready(down.uptimeMillis)) {

                // Not ready: consume every event of this gesture until no pointer is pressed.
                while (true) {
                    val drop = awaitPointerEvent()
                    drop.changes.forEach { it.consume() }
                    if (drop.changes.none { it.pressed }) break
                }

                return@awaitEachGesture
            }

            // Geometry is read once per gesture, so layout changes during a drag are not seen
            // until the next touch.
            val geometry = now.value
            val aim = geometry.aim
            var lastTime = down.uptimeMillis
            val slide = Slide()
            slide.start(lastTime, down.position.x, down.position.y)
            var aiming = false

            // While rows are already shown, aiming waits until the finger moves past the slop, so
            // a still tap on shown rows ends in rest.
            if (state.phase != WheelPhase.SHOWN) {
                aiming = true
                beginAim(state, aim)
                followAim(aim, geometry, haptics, slide, raiseNow, state, down.position, lastTime)
            }

            var moved = false
            var released = false

            while (true) {
                // Long.MAX_VALUE means there is no deadline, so the loop blocks on input alone.
                val pending = if (aiming) aim.due else Long.MAX_VALUE

                val event: PointerEvent? =
                    if (pending == Long.MAX_VALUE) {
                        awaitPointerEvent()
                    } else {
                        // The floor of 1 ms keeps a past deadline from producing a zero or
                        // negative timeout; for example, due at 1000 and now 1005 gives a wait of
                        // 1.
                        val wait = (pending - SystemClock.uptimeMillis()).coerceAtLeast(1L)
                        withTimeoutOrNull(wait) { awaitPointerEvent() }
                    }

                // A timeout means no input arrived before the aim's deadline, so the aim is
                // advanced by time alone.
                if (event == null) {
                    val instant = SystemClock.uptimeMillis()
                    val before = aim.group
                    reactToTick(haptics, slide, aim, raiseNow, state, aim.tick(instant), instant, before)
                    continue
                }

                // If the first pointer is missing from the event, the gesture ends with released
                // still false, which leads to rest.
                val sample = event.changes.firstOrNull { it.id == down.id } ?: break
                lastTime = sample.uptimeMillis
                slide.move(lastTime, sample.position.x, sample.position.y)

                if (sample.pressed) {
                    // Distance is always measured from the down position, and moved is set once
                    // and never cleared.
                    if (!moved && (sample.position - down.position).getDistance() > slop) {
                        if (!aiming) {
                            aiming = true
                            beginAim(state, aim)
                        }
                        moved = true
                    }

                    if (aiming) {
                        followAim(aim, geometry, haptics, slide, raiseNow, state, sample.position, lastTime)
                    }

                    sample.consume()
                } else {
                    sample.consume()
                    // Only an up action counts as a release; a cancel or an event without a
                    // MotionEvent leaves released false.
                    val action = event.motionEvent?.actionMasked
                    released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                    break
                }
            }

            val stage = aim.stage
            val hovered = aim.group
            val app = aim.app
            // getOrNull on both levels yields null when the group or app index is -1 or out of
            // range.
            val icon = geometry.groups.getOrNull(hovered)?.second?.getOrNull(app)

            if (released && aiming) {
                // A still tap in GROUPS shows that group's rows unmarked; in APPS it shows them
                // with the hovered app marked.
                if (!moved) {
                    when {
                        stage == RadialDial.Stage.GROUPS && hovered >= 0 -> showRows(geometry, state, hovered)
                        stage == RadialDial.Stage.APPS && icon != null -> showRows(geometry, state, hovered, app)
                        else -> state.rest()
                    }
                } else {
                    // After a drag onto an app, a settled slide opens it; otherwise its rows are shown.
                    if (stage == RadialDial.Stage.APPS && icon != null) {
                        // For example, at a density of 3 this is 0.9 px.
                        val minDrag = (1.dp).toPx() * 0.3f;
                        val quick = slide.settled(touch.timing.settle.ms, minDrag)

                        if (quick) {
                            openNow.value(icon)
                        } else {
                            showRows(geometry, state, hovered, app)
                        }
                    } else {
                        state.rest()
                    }
                }
            } else {
                state.rest()
            }
        }
    }

/**
 * Example: cx 540, cy 1200, pageTop 100 and position (600, 1150) give (60, 50).
 */
private fun relativeOffset(geometry: WheelGeometry, position: Offset): Offset =
    Offset(
        position.x - geometry.layout.cx,
        position.y + geometry.pageTop - geometry.layout.cy,
    )

/**
 * groupBefore must be read before the aim moves or ticks, otherwise a group change could not be
 * detected here.
 */
private fun reactToTick(
    feedback: HapticFeedback,
    slide: Slide,
    aim: RadialDial.Aim,
    raiseNow: State<() -> Unit>,
    state: WheelState,
    tick: RadialDial.Tick,
    time: Long,
    groupBefore: Int,
) {
    when (tick) {
        RadialDial.Tick.GROUP -> feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
        RadialDial.Tick.APP -> feedback.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
        else -> Unit
    }

    if (tick != RadialDial.Tick.NONE) {
        slide.changed(time)
    }

    // Raising happens only when the aim lands on a real group, not when it leaves all groups.
    if (aim.group != groupBefore && aim.group >= 0) {
        raiseNow.value()
    }

    // The frame is bumped on every call, even when the tick is NONE.
    state.frame += 1
}

private fun followAim(
    aim: RadialDial.Aim,
    geometry: WheelGeometry,
    feedback: HapticFeedback,
    slide: Slide,
    raiseNow: State<() -> Unit>,
    state: WheelState,
    position: Offset,
    time: Long,
) {
    val rel = relativeOffset(geometry, position);
    val group = aim.group;
    val tick = aim.move(rel.x, rel.y, time)
    reactToTick(feedback, slide, aim, raiseNow, state, tick, time, group)
}

/**
 * Rows are cleared before the phase changes so that AIM is never paired with stale rows.
 */
private fun beginAim(state: WheelState, aim: RadialDial.Aim) {
    state.rows = null
    state.phase = WheelPhase.AIM
    aim.start()
}

private fun showRows(geometry: WheelGeometry, state: WheelState, group: Int, index: Int = -1) {
    val tiles = geometry.groups.getOrNull(group)?.second

    // An unknown group index or a group without tiles ends in rest instead of empty rows.
    if (tiles.isNullOrEmpty()) {
        state.rest()
        return
    }

    val layout = geometry.layout
    // Example: 10 tiles give visible 7 and centerIndex 3; 4 tiles give visible 4 and centerIndex
    // 2.
    val visible = minOf(7, tiles.size);

    val anchor =
        if (index in tiles.indices) {
            Margin.freeze(
                index,
                layout.rowsBottom,
                tiles.size,
                geometry.row,
                layout.rowsTop,
                layout.rowsBottom,
            )
        } else {
            val centerIndex = visible / 2
            val centerTarget = layout.rowsBottom

            Margin.freeze(
                centerIndex,
                centerTarget,
                tiles.size,
                geometry.row,
                layout.rowsTop,
                layout.rowsBottom,
                visible,
            )
        }

    state.rows =
        WheelRows(
            tiles = tiles,
            freeze = anchor,
            marked = if (index in tiles.indices) index else -1,
        )

    state.phase = WheelPhase.SHOWN
    state.frame += 1
}
