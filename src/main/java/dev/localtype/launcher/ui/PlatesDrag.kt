package dev.localtype.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.unit.Density
import dev.localtype.launcher.core.Plates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drive the drag and decide its fate: draw the plate off on a clear commitment, or spring it
 * back.
 */
internal suspend fun AwaitPointerEventScope.platesDrag(
    model: PlatesState,
    density: Density,
    slop: Float,
    touch: TouchState,
    width: Float,
    scope: CoroutineScope,
    drawNow: State<(dir: Int, coverWidthPx: Float) -> Unit>,
    springNow: State<(coverWidthPx: Float) -> Unit>,
) {
    // The Initial pass and requireUnconsumed = false let the drag see the down even when a child
    // has already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (model.order.size < 2) return // a single plate has nothing to turn
    // Claim the drag: wait out the slop, then claim only what Plates.claim calls a draw; a
    // scroll is left alone.
    var claimedAt: PointerInputChange = down
    var claimed = false
    while (!claimed) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        // The down itself carries no movement, so wait for the next event.
        if (change.changedToDownIgnoreConsumed()) continue
        if (change.isConsumed) break
        if (event.changes.count { it.pressed } > 1) break // two fingers are not a drag
        val dx = (change.position.x - down.position.x) / density.density
        val dy = (change.position.y - down.position.y) / density.density
        when (Plates.claim(dx, dy, slop)) {
            Plates.Claim.SCROLL -> break
            Plates.Claim.DRAW -> { change.consume(); claimedAt = change; claimed = true }
            // A sideways move still under the slop is consumed so no outer scroll takes it before
            // the claim is decided.
            Plates.Claim.WAIT -> if (Plates.sideways(dx, dy, slop)) change.consume()
        }
    }
    if (!claimed) return // never claimed: the gesture is left alone
    val motion = model.motions[model.order.first()]
    if (motion != null) scope.launch { motion.springBackDrawn() }
    model.dragging = true
    // Start from the offset at the moment of the claim, so the plate follows the finger without a
    // jump.
    model.dx = (claimedAt.position.x - down.position.x) / density.density
    var last = claimedAt.position
    var t = claimedAt.uptimeMillis
    var vx = 0f
    // Only a clean lift may draw the plate off; anything else springs it back.
    var cleanLift = false
    try {
        while (true) {
            // The Initial pass lets the drag consume each change before children see it.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            change.consume() // the claimed drag keeps its changes to itself
            if (!change.pressed) {
                val action = event.motionEvent?.actionMasked
                // Only a plain lift counts; a cancel or any other action leaves cleanLift false and
                // springs back.
                cleanLift = action == null || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                break
            }
            vx = Plates.smooth(vx, (change.position.x - last.x) / density.density, (change.uptimeMillis - t).toFloat())
            last = change.position
            t = change.uptimeMillis
            model.dx = (last.x - down.position.x) / density.density
        }
    } finally {
        // The finally also runs when the coroutine is cancelled mid-drag, so the plate is never
        // left half dragged.
        touch.quiet.moved(SystemClock.uptimeMillis())
        if (model.dragging) {
            if (cleanLift && Plates.draws(model.dx, vx, width)) {
                drawNow.value(Plates.direction(model.dx), width)
            } else springNow.value(width)
        }
    }
}
