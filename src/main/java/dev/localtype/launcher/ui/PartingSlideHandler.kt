package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.localtype.launcher.core.PartingLists
import kotlin.math.abs
import kotlin.reflect.KFunction1

// A finger sliding up or down the column moves the focus with it, with a haptic tick on each change.
// A second finger, lifting the finger, or a mostly sideways drag ends the tracking.
internal class PartingSlideHandler(
    private val rowPx: Int,
    private val count: Int,
    private val haptics: HapticFeedback,
    private val sliding: MutableIntState,
    private val currentChoose: State<KFunction1<Int, Unit>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        val drag = SLIDE_HOLD.toPx().toDouble()
        awaitEachGesture {
            // requireUnconsumed = false still starts tracking when another handler has consumed
            // the down.
            val start = awaitFirstDown(requireUnconsumed = false)
            try {
                // -1 means nothing was chosen in this gesture yet; it is passed to slide as the
                // previous focus.
                var focus = -1
                var claimed = false
                while (true) {
                    val pointers = awaitPointerEvent()
                    // More than one pressed finger ends the tracking.
                    if (pointers.changes.count { it.pressed } > 1) break
                    val change = pointers.changes.firstOrNull { it.id == start.id }
                    if (change == null || !change.pressed) break
                    val offset = change.position - start.position
                    // Until claimed, moves within the touch slop are ignored.
                    if (!claimed && offset.getDistance() < slop) continue
                    // A mostly sideways move past the slop is not a slide.
                    if (!claimed && abs(offset.x) > abs(offset.y)) break
                    claimed = true
                    // Once claimed, each move is consumed so other handlers see it as taken.
                    change.consume()
                    val next = PartingLists.slide(change.position.y.toDouble(), rowPx.toDouble(), count, focus, drag)
                    if (next != focus) {
                        // While a finger slides, sliding holds the focus index, which keeps
                        // collectSlide idle.
                        sliding.intValue = next
                        currentChoose.value(next)
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        focus = next
                    }
                }
            } finally {
                // Runs on every exit, including cancellation, so sliding returns to -1 and
                // collectSlide can act again.
                sliding.intValue = -1
            }
        }
    }
}
