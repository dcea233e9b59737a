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
    s: GearState,
    ref: Ref.FloatRef,
    f: Float,
    speed: Gear.Speed,
    feedback: HapticFeedback,
    touch: TouchState,
    count: State<Int>,
    pos: Offset,
    time: Long,
) {
    val b = RadialTree.bearing(pos.x - center.x, pos.y - center.y)
    Gear.turned(s.turn, ref.element, b, f, count.value, true).also {
        s.turn = it
        speed.add(time, it)
        val idx = Gear.detent(it, s.held, count.value, 0f, true)
        // Tick only when the held detent changes, not on every move.
        if (idx != s.held) {
            feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
            s.held = idx
        }
        // Keep the latest bearing so the next move turns by the difference only.
        ref.element = b
        touch.quiet.moved(time)
    }
}

/**
 * In a mirrored layout x is flipped across the width so hit tests and bearings use one frame. With
 * f=400, x=100 becomes 300.
 */
private fun frame(z: Boolean, f: Float, pos: Offset): Offset =
    if (z) Offset(f - pos.x, pos.y) else pos

/** Press handling for the dial: a long press on a label opens its sheet, a
 * tap opens a label's item or jumps to a spoke, and a drag turns the wheel. */
internal suspend fun AwaitPointerEventScope.gearGesture(
    geo: GearGeometryRef,
    touch: TouchState,
    slop: Float,
    s: GearState,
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
    val g = geo.value ?: return
    val z = mirrored.value
    val w = size.width.toFloat()
    val pos = frame(z, w, first.position)
    val center = Offset(g.wheel.cx.toFloat(), g.wheel.cy.toFloat())
    val stopped = stopNow(s, touch, count)
    // A press that stopped a moving wheel never triggers a label or spoke action.
    val ready = !stopped && touch.ready(first.uptimeMillis)
    // Actions resolve by position: a label under the press opens its item,
    // a mark under it jumps to its spoke.
    val label = if (ready) g.labels.firstOrNull { it.contains(pos.x, pos.y) } else null
    val spoke =
        if (ready && label == null) {
            g.marks.firstOrNull { (r, _) ->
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
        if (stopped) settle(s, reduced)
        else if (hot && label != null) openItem.value(label.item)
        else if (hot && spoke != null) jumpNow.value(spoke)
        return
    }
    // No slip, or fewer than two items: nothing to turn.
    if (!slipped || count.value < 2) {
        if (stopped) settle(s, reduced)
        return
    }
    // Drop any coast or running motion so it does not fight the drag.
    s.coast = null
    s.moving?.cancel()
    s.dragging = true
    s.cancel = false
    if (!focused.value) {
        touchFocus.value = true
        runCatching { focus.requestFocus() }
    }
    // Rebase held into 0 until count, shifting turn by the same whole turns so both stay aligned.
    // With count=5 and held=12, shift=10, giving held=2. With held=-3, floorDiv gives -1, so
    // shift=-5 and held=2.
    val shift = Math.floorDiv(s.held, count.value) * count.value
    s.turn -= shift
    s.held -= shift
    val lastBearing = Ref.FloatRef()
    lastBearing.element = RadialTree.bearing(pos.x - center.x, pos.y - center.y)
    val step = g.wheel.step.toFloat()
    val speed = Gear.Speed()
    // Seed the speed samples with the starting turn at press time.
    speed.add(first.uptimeMillis, s.turn)
    var flung = false
    follow@ while (!s.cancel) {
        val e = awaitPointerEvent(PointerEventPass.Main)
        val ch = e.changes.firstOrNull { it.id == first.id } ?: break@follow
        ch.consume()
        // Re-check cancel, since it can be set while awaiting the event.
        if (s.cancel) break@follow
        if (!ch.pressed) {
            // A lift counts as a fling when its motion event is an up, or
            // when the event carries no motion event at all.
            flung = e.motionEvent?.let { me ->
                me.actionMasked == MotionEvent.ACTION_UP ||
                    me.actionMasked == MotionEvent.ACTION_POINTER_UP
            } ?: true
            break@follow
        }
        gearFollow(center, s, lastBearing, step, speed, haptics, touch, count,
            frame(z, w, ch.position), ch.uptimeMillis)
    }
    val turn = s.turn
    // Reduced motion, a cancel, or a lift that is not an up skips the coast.
    if (flung && !reduced.value && !s.cancel) {
        s.dragging = false
        val target = Gear.coastTarget(turn, speed.speed(), count.value, 0f, true)
        // Already at the target: snap there without a coast.
        if (abs(turn - target) < 0.003f) {
            s.turn = target.toFloat()
            s.held = target
        } else {
            s.coast = GearCoast(turn, target)
        }
    } else if (!s.cancel) {
        s.dragging = false
        // Land on the nearest detent.
        s.held = Gear.detent(turn, s.held, count.value, 0f, true)
        settle(s, reduced)
    }
    // Clear cancel so the next press starts fresh.
    s.cancel = false
}
