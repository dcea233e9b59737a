package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import dev.localtype.launcher.core.Fan

/**
 * Drag handler for the fan rail. Once a move is claimed it is consumed and reported
 * through `drag`; `release` fires when a claimed drag lifts.
 */
internal class RailDragHandler(
    private val rtl: Boolean,
    private val touch: TouchState,
    private val slop: Float,
    private val keep: State<Float>,
    private val claim: State<() -> Float>,
    private val drag: State<(Float, Float, Float) -> Unit>,
    private val release: State<() -> Unit>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // Consumed downs are accepted here; the consumed check below applies only until the drag
        // is claimed.
        val start = awaitFirstDown(requireUnconsumed = false)
        // Distance of the start from the rail's edge: the left edge when mirrored,
        // the right edge otherwise.
        val edge = if (rtl) start.position.x else size.width - start.position.x
        // Only drags that start at least `keep` from that edge, and only once touch is ready.
        if (edge < keep.value || !touch.ready(start.uptimeMillis)) return@invoke
        var byHand = 0f
        var grabbing = false
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == start.id }
            // A lift or a lost pointer ends the loop; `release` fires only if the drag was
            // claimed.
            if (change == null || !change.pressed) break
            if (!grabbing) {
                // Yield if something else already consumed this drag; claim only once
                // Fan.claims accepts the total move.
                if (change.isConsumed) return@invoke
                val total = change.position - start.position
                // Moves below the claim threshold are neither consumed nor reported.
                if (!Fan.claims(total.x, total.y, slop)) continue
                // `claim` runs once per gesture, and its result is passed to every later `drag`
                // call.
                byHand = claim.value(); grabbing = true
            }
            // Once claimed, every later move is consumed and reported, even if another handler
            // consumed it first.
            change.consume()
            drag.value(byHand, start.position.x, change.position.x)
        }
        if (grabbing) release.value()
    }
}
