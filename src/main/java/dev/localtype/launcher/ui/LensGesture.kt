package dev.localtype.launcher.ui

import android.view.MotionEvent

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.Lens
import dev.localtype.launcher.core.Slide
import dev.localtype.launcher.core.Tile

import kotlinx.coroutines.CoroutineScope

/**
 * Long-press lens gesture on the Initial pass: after a still hold the lens rises over the
 * touched point, dragging moves it from row to row, resting on a row opens that tile's sheet,
 * and a settled lift opens the row.
 */
internal class LensGesture(
    private val diameter: Float,
    private val zoom: Float,
    private val touch: TouchState,
    private val spots: Spots,
    private val tiles: List<Tile>,
    private val gap: Float,
    private val haptics: HapticFeedback,
    private val c: HomeController,
    private val open: State<(Int) -> Boolean>,
    private val cancelled: MutableState<Boolean>,
    private val rtl: Boolean,
    private val scope: CoroutineScope,
    private val shown: MutableState<LensView?>,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val reduced: State<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val radius = diameter / 2f
        val lift = 28.dp.toPx()
        val margin = 16.dp.toPx()
        val reach = 6.dp.toPx()
        val keep = 10.dp.toPx()
        // Half the content span seen through the lens, with a 14dp inset inside the rim. For
        // example, a 60px radius at 2x density gives (60 - 28) / 2 = 16px at zoom 2.
        val halfSeen = (radius - 14.dp.toPx()) / zoom
        awaitEachGesture {
            // The Initial pass sees each event before the rows beneath, so the lens can consume
            // moves and lifts before a row reacts to them.
            val down = awaitFirstDown(false, PointerEventPass.Initial)
            if (!touch.ready(down.uptimeMillis)) return@awaitEachGesture
            val touchSlop = viewConfiguration.touchSlop
            var hold = down.position

            // Finishes early once the finger lifts, is lost or slides past the slop; a still hold times out.
            val moved = withTimeoutOrNull(200L) {
                var done = false
                while (!done) {
                    val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id }
                    done = change == null || !change.pressed ||
                        (change.position - down.position).getDistance() > touchSlop
                    if (change != null) hold = change.position
                }
                true
            } != null
            if (moved) return@awaitEachGesture

            val names = spots.names(tiles.size)
            val box = spots.viewBox()
            var row = Lens.rowAt(names, hold.x, hold.y, box, gap, reach)
            val rowHdl = names.getOrNull(row)?.row
            val inRow = rowHdl != null && down.position.x in rowHdl.left..rowHdl.right &&
                down.position.y in rowHdl.top..rowHdl.bottom
            cancelled.value = false // a fresh hold starts uncancelled
            scope.show(shown, alpha, view(halfSeen, rtl, radius, lift, spots, margin, hold, names, row))
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove) // the lens rose

            // This must match the 200 ms hold timeout above, because the rest deadline counts from
            // when the lens rose.
            val enteredAt = down.uptimeMillis + 200L
            val settle = Slide().also { it.start(down.uptimeMillis, hold.x, hold.y) }
            if (!inRow) settle.changed(enteredAt) // the finger was not on its row at down
            val restMs = touch.timing.restFor(touch.system)
            var deadline = enteredAt + restMs
            var lastAt = enteredAt
            var dragged = false
            var claimed = false
            var event: PointerEvent? = null

            // Once claimed (dragged, or the hold began off its row), resting on a row until the
            // deadline opens its sheet; otherwise wait for the next pointer event.
            while (true) {
                // This is recomputed on each event, and dragged never returns to false, so once a
                // gesture is claimed it stays claimed.
                claimed = dragged || !inRow
                event = if (claimed && row >= 0) {
                    // A non-positive timeout makes withTimeoutOrNull return null without running
                    // the block, so the floor of 1 ms still lets an already queued event be read
                    // once the deadline has passed.
                    withTimeoutOrNull((deadline - lastAt).coerceAtLeast(1L)) {
                        awaitPointerEvent(PointerEventPass.Initial)
                    }
                } else {
                    awaitPointerEvent(PointerEventPass.Initial)
                }
                // A null event here means the timeout expired, so the finger rested on one row
                // until the deadline.
                if (event == null) {
                    scope.hide(shown, alpha, reduced)
                    tiles.getOrNull(row)?.let {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        c.sheet = Sheet.ForTile(it)
                    }
                    return@awaitEachGesture
                }
                val change = event.changes.firstOrNull { it.id == down.id }
                // More than one pressed pointer ends the lens, as does a cancel or a sheet that is
                // already open.
                val alive = change != null && !cancelled.value && c.sheet == null &&
                    event.changes.count { it.pressed } <= 1
                if (!alive) break

                // Times come from the events' uptime, the same clock as down.uptimeMillis, so
                // deadline arithmetic stays consistent.
                lastAt = change.uptimeMillis
                settle.move(lastAt, change.position.x, change.position.y)
                if (!change.pressed) {
                    scope.hide(shown, alpha, reduced)
                    // An unclaimed lift is a still hold on the finger's own row with no drag. It
                    // is not consumed, so the row beneath handles it.
                    if (claimed) {
                        change.consume()
                        // Only a real lift that has settled on a row opens it.
                        val action = event.motionEvent?.actionMasked
                        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) &&
                            row >= 0 && settle.settled(touch.timing.settle.ms, 1.dp.toPx() * 0.3f)
                        ) {
                            open.value(row)
                        }
                    }
                    return@awaitEachGesture
                }
                if (!dragged && (change.position - down.position).getDistance() > touchSlop) {
                    dragged = true
                }
                // Once dragged, moves are consumed so the rows underneath do not react.
                if (dragged) change.consume()
                hold = change.position
                val next = Lens.track(names, hold.x, hold.y, row, box, gap, reach, keep)
                // Changing rows restarts both the settle window and the rest deadline, so a sheet
                // opens only after a full rest on the new row.
                if (next != row) {
                    settle.changed(lastAt)
                    deadline = lastAt + restMs
                    if (next >= 0) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                row = next
                scope.show(shown, alpha, view(halfSeen, rtl, radius, lift, spots, margin, hold, names, row))
            }
            // Lost pointer, cancelled, a sheet already open or a second pointer: close the lens.
            scope.hide(shown, alpha, reduced)
            // Events are consumed only for a claimed gesture, so the rows still receive an
            // unclaimed hold.
            if (claimed) event?.changes?.forEach { it.consume() }
        }
    }

    companion object {
        /** Lens centre and reading point for a finger at [at] over row [row] (-1 for none). */
        fun view(
            halfSeen: Float,
            rtl: Boolean,
            radius: Float,
            lift: Float,
            spots: Spots,
            margin: Float,
            at: Offset,
            names: List<Lens.Name?>,
            row: Int,
        ): LensView {
            val around = names.getOrNull(row)
            val point = Lens.Point(at.x, at.y)
            val dest = Lens.readingPoint(point, around, halfSeen, rtl)
            val rectBox = around?.row
            val centerY = rectBox?.centerY
            val center = Lens.place(point, centerY, radius, lift, spots.screen(margin))
            return LensView(Offset(center.x, center.y), Offset(dest.x, dest.y))
        }
    }
}
