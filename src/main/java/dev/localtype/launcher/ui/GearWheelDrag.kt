package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.RadialTree
import kotlin.jvm.internal.Ref
import kotlin.math.abs

private inline fun gearFollow(
    center: Offset,
    state: GearState,
    lastBearing: Ref.FloatRef,
    step: Float,
    speed: Gear.Speed,
    feedback: HapticFeedback,
    touch: TouchState,
    count: State<Int>,
    pos: Offset,
    time: Long,
) {
    val bearing = RadialTree.bearing(pos.x - center.x, pos.y - center.y)
    Gear.turned(state.turn, lastBearing.element, bearing, step, count.value, true).also {
        state.turn = it
        speed.add(time, it)
        val idx = Gear.detent(it, state.held, count.value, 0f, true)
        // Tick only when the held detent changes, not on every move.
        if (idx != state.held) {
            feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
            state.held = idx
        }
        // Keep the latest bearing so the next move turns by the difference only.
        lastBearing.element = bearing
        touch.quiet.moved(time)
    }
}

/**
 * In a mirrored layout x is flipped across the width so hit tests and bearings use one frame. With
 * width=400, x=100 becomes 300.
 */
private fun frame(mirrored: Boolean, width: Float, pos: Offset): Offset =
    if (mirrored) Offset(width - pos.x, pos.y) else pos

/** Press handling for the dial: a long press on a label opens its sheet, a
 * tap opens a label's item or jumps to a spoke, and a drag turns the wheel. */
internal suspend fun AwaitPointerEventScope.gearGesture(
    geo: GearGeometryRef,
    touch: TouchState,
    slop: Float,
    state: GearState,
    mirrored: State<Boolean>,
    count: State<Int>,
    sheetItem: State<(Int) -> Unit>,
    reduced: State<Boolean>,
    openItem: State<(Int) -> Unit>,
    jumpNow: State<(Int) -> Unit>,
    focused: MutableState<Boolean>,
    touchFocus: MutableState<Boolean>,
    focus: FocusRequester,
    haptics: HapticFeedback,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    val geometry = geo.value ?: return
    val isMirrored = mirrored.value
    val w = size.width.toFloat()
    val pos = frame(isMirrored, w, first.position)
    val center = Offset(geometry.wheel.cx.toFloat(), geometry.wheel.cy.toFloat())
    val stopped = stopNow(state, touch, count)
    // A press that stopped a moving wheel never triggers a label or spoke action.
    val ready = !stopped && touch.ready(first.uptimeMillis)
    // Actions resolve by position: a label under the press opens its item,
    // a mark under it jumps to its spoke.
    val label = if (ready) geometry.labels.firstOrNull { it.contains(pos.x, pos.y) } else null
    val spoke =
        if (ready && label == null) {
            geometry.marks.firstOrNull { (r, _) ->
                pos.x in r[0]..r[2] && pos.y in r[1]..r[3]
            }?.second
        } else {
            null
        }
    first.consume()
    var slipped = false
    var lifted = false
    var hot = false
    // Null means the long-press timeout elapsed before a lift or slip.
    val held =
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            hot = true
            while (!slipped && !lifted) {
                val e = awaitPointerEvent()
                val ch = e.changes.firstOrNull { it.id == first.id }
                if (ch == null) {
                    lifted = true
                    break
                }
                ch.consume()
                if (!ch.pressed) lifted = true
                else if ((ch.position - first.position).getDistance() > slop) {
                    ch.consume()
                    slipped = true
                }
            }
        }
    if (held == null && label != null) {
        // A long press on a label opens its sheet, then waits for the lift.
        sheetItem.value(label.item)
        while (true) {
            val e = awaitPointerEvent()
            val ch = e.changes.firstOrNull { it.id == first.id } ?: return
            ch.consume()
            if (!ch.pressed) return
        }
    }
    // After a long press off a label, keep waiting so a slip can still start a drag.
    if (held == null) while (true) {
        val e = awaitPointerEvent()
        val ch = e.changes.firstOrNull { it.id == first.id }
        if (ch == null || !ch.pressed) {
            ch?.consume()
            lifted = true
            break
        }
        if ((ch.position - first.position).getDistance() > slop) {
            ch.consume()
            slipped = true
            break
        }
    }
    if (lifted) {
        // This lift only ended the press that stopped the wheel, so it just settles.
        if (stopped) settle(state, reduced)
        else if (hot && label != null) openItem.value(label.item)
        else if (hot && spoke != null) jumpNow.value(spoke)
        return
    }
    // No slip, or fewer than two items: nothing to turn.
    if (!slipped || count.value < 2) {
        if (stopped) settle(state, reduced)
        return
    }
    // Drop any coast or running motion so it does not fight the drag.
    state.coast = null
    state.moving?.cancel()
    state.dragging = true
    state.cancel = false
    if (!focused.value) {
        touchFocus.value = true
        runCatching { focus.requestFocus() }
    }
    // Rebase held into 0 until count, shifting turn by the same whole turns so both stay aligned.
    // With count=5 and held=12, shift=10, giving held=2. With held=-3, floorDiv gives -1, so
    // shift=-5 and held=2.
    val shift = Math.floorDiv(state.held, count.value) * count.value
    state.turn -= shift
    state.held -= shift
    val lastBearing = Ref.FloatRef()
    lastBearing.element = RadialTree.bearing(pos.x - center.x, pos.y - center.y)
    val step = geometry.wheel.step.toFloat()
    val speed = Gear.Speed()
    // Seed the speed samples with the starting turn at press time.
    speed.add(first.uptimeMillis, state.turn)
    var flung = false
    follow@ while (!state.cancel) {
        val e = awaitPointerEvent(PointerEventPass.Main)
        val ch = e.changes.firstOrNull { it.id == first.id } ?: break@follow
        ch.consume()
        // Re-check cancel, since it can be set while awaiting the event.
        if (state.cancel) break@follow
        if (!ch.pressed) {
            // A lift counts as a fling when its motion event is an up, or
            // when the event carries no motion event at all.
            flung = e.motionEvent?.let { me ->
                me.actionMasked == MotionEvent.ACTION_UP ||
                    me.actionMasked == MotionEvent.ACTION_POINTER_UP
            } ?: true
            break@follow
        }
        gearFollow(center, state, lastBearing, step, speed, haptics, touch, count,
            frame(isMirrored, w, ch.position), ch.uptimeMillis)
    }
    val turn = state.turn
    // Reduced motion, a cancel, or a lift that is not an up skips the coast.
    if (flung && !reduced.value && !state.cancel) {
        state.dragging = false
        val target = Gear.coastTarget(turn, speed.speed(), count.value, 0f, true)
        // Already at the target: snap there without a coast.
        if (abs(turn - target) < 0.003f) {
            state.turn = target.toFloat()
            state.held = target
        } else {
            state.coast = GearCoast(turn, target)
        }
    } else if (!state.cancel) {
        state.dragging = false
        // Land on the nearest detent.
        state.held = Gear.detent(turn, state.held, count.value, 0f, true)
        settle(state, reduced)
    }
    // Clear cancel so the next press starts fresh.
    state.cancel = false
}
