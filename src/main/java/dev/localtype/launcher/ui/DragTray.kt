/*
 * Tracks one press on an app row and, if it turns into a sideways drag, pulls that row's tray open
 * or shut. It starts only if touch is ready or this press is the one that closed a tray, and only
 * if the row is attached and the press lands inside its band. It follows that single pointer until
 * RowSwipe.claim picks the row or the list. Once the row claims, each move is consumed, the shared
 * Trays records this row, and the reveal snaps to the drag. On release the reveal settles and the
 * tray is kept open or closed. place.dragging is true only while the row owns the drag.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import dev.localtype.launcher.core.RowSwipe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pulls the tray in from the row's edge, per-pointer, only when the press
// lands inside the row's band so a drawer drag elsewhere cannot also
// translate a row.
internal suspend fun AwaitPointerEventScope.dragTray(
    touch: TouchState,
    trays: Trays,
    place: RowPlace,
    reveal: Animatable<Float, AnimationVector1D>,
    key: String,
    rtl: Boolean,
    width: () -> Float,
    reduceMotion: Boolean,
    appScope: CoroutineScope,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downTime = down.uptimeMillis
    // Proceeds if touch is ready, or if this press has the same time as the last tray close.
    if (!touch.ready(downTime) && trays.closedAt != downTime) return
    val coordinates = place.coords ?: return
    if (!coordinates.isAttached) return
    // Window coordinates, so the position can be compared with the screen width and the row's
    // band.
    val start = coordinates.localToWindow(down.position).x
    if (!RowSwipe.landsInside(start, place.screenWidth.toFloat(), place.left, place.right)) return
    val slop = viewConfiguration.touchSlop
    val begin = reveal.value
    // True only when this row's tray is the open one and partly shown; claim uses this.
    val opened = trays.open == key && begin > 0f
    var claim = RowSwipe.Claim.UNDECIDED
    var anchor = 0f
    var lastLeft = begin
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // A second finger ends tracking.
            if (event.changes.count { c -> c.pressed } > 1) break
            val travel = change.position - down.position
            // Flipped for right-to-left, so positive always means a pull toward the tray.
            val horizontal = if (rtl) travel.x else -travel.x
            if (claim == RowSwipe.Claim.UNDECIDED) {
                if (change.isConsumed) break
                claim = RowSwipe.claim(horizontal, travel.y, slop, opened)
                if (claim == RowSwipe.Claim.LIST) break
                if (claim == RowSwipe.Claim.ROW) {
                    place.dragging = true
                    trays.open = key
                    trays.openRow = coordinates
                    // Anchoring at the claim point keeps the reveal from jumping by the slop
                    // distance.
                    anchor = horizontal
                }
            }
            if (claim == RowSwipe.Claim.ROW) {
                change.consume()
                val rightEdge = width()
                lastLeft = RowSwipe.reveal(begin, horizontal - anchor, rightEdge)
                // Reduced motion shows the reveal in steps; the settle still uses the raw value.
                val target = if (reduceMotion) {
                    RowSwipe.step(lastLeft, rightEdge)
                } else {
                    lastLeft
                }
                // Every move launches a snap, so the reveal follows the finger.
                appScope.launch { revealRow(reveal, target) }
            }
            if (!change.pressed) break
        }
    } finally {
        place.dragging = false
    }
    // Gestures the row never claimed leave the tray untouched.
    if (claim != RowSwipe.Claim.ROW) return
    val rightEdge = width()
    val settled = RowSwipe.settle(lastLeft, rightEdge)
    if (settled > 0f) {
        trays.open = key
    } else if (trays.open == key) {
        // Only closes the tray if it still belongs to this row.
        trays.close()
    }
    appScope.launch { settleRow(reduceMotion, reveal, settled) }
}

/** Shows the row's tray [target] pixels open. */
internal suspend fun revealRow(reveal: Animatable<Float, AnimationVector1D>, target: Float) = reveal.snapTo(target)

/** Settles the row at [settled]: at once under reduced motion, else in a short slide. */
internal suspend fun settleRow(reduceMotion: Boolean, reveal: Animatable<Float, AnimationVector1D>, settled: Float) {
    if (reduceMotion) reveal.snapTo(settled) else reveal.animateTo(settled, tween(180))
}
