/*
 * Runs a stacked-plate table. Touch drags move the top plate sideways, and a release either draws
 * it off or springs it back. Other calls bring a named plate to the front or draw a colored mark
 * beside a tab label. All of these read and write one shared PlatesState: order, drag offset,
 * per-plate motions, placed offsets, and flying and tucking markers. Each change to the order also
 * bumps restacks.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Plates
import kotlin.math.abs
import kotlin.math.min
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun px(density: Density, value: Dp): Float = with(density) { value.toPx() }

private fun dpOf(density: Density, value: Float): Dp = with(density) { value.toDp() }

/** Draws the top plate off the table in [dir], then moves it to the back of the stack. */
internal fun drawPlates(
    s: PlatesState,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    drawNow: State<Boolean>,
    density: Density,
    dir: Int,
    width: Float
) {
    val gone = s.order.first()
    // With fewer than two plates nothing is drawn, and no haptic tick fires.
    if (s.order.size < 2) return
    feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
    // No animation: restack at once.
    if (drawNow.value) {
        s.dragging = false
        s.dx = 0f
        s.order = Plates.drawn(s.order)
        s.restacks += 1
        return
    }
    // If a drag is in progress, the animation starts from the pose the drag showed, so the plate
    // does not jump back to flat first.
    val from = if (s.dragging) Plates.dragPose(s.dx) else Plates.Pose.FLAT
    val m = s.motions.getOrPut(gone) { PlateMotion(from) }
    val next = s.order[1]
    // The fraction of the draw threshold the drag reached. The plate underneath continues from
    // that preview.
    val nearing = Plates.nearing(s.dx, width)
    scope.launch {
        s.motions[next]?.let { it.snap(Plates.previewPose(it.pose, nearing)) }
        m.snap(from)
        // Drag state is cleared inside the coroutine, just before the fly-off begins.
        s.flying = gone
        s.dragging = false
        s.dx = 0f
        // Shifts the stored position by the fly pose, converted from dp to px. This happens only
        // if the plate has a placed entry.
        s.placed[gone]?.let { at ->
            val pose = Plates.flyPose(dir, width)
            s.placed[gone] = at + Offset(px(density, pose.x.dp), px(density, pose.y.dp))
        }
        // The order changes only after this call returns, so the drawn plate stays on top while it
        // flies.
        m.go(Plates.flyPose(dir, width), 200, DRAW_EASE)
        s.flying = null
        s.tucking = gone
        s.order = Plates.drawn(s.order)
        s.restacks += 1
    }
}

internal fun bring(s: PlatesState, apiName: String) {
    // Returns early when the plate is already on top, so restacks is not bumped for a no-op.
    if (s.order.firstOrNull() == apiName) return
    s.order = Plates.toFront(s.order, apiName)
    s.restacks += 1
}

/** Releases a drag that did not draw: the top plate and the one under it return to rest. */
internal fun platesTableSpringBack(s: PlatesState, scope: CoroutineScope, drawNow: State<Boolean>, width: Float) {
    val gone = s.order.first()
    val from = Plates.dragPose(s.dx)
    val nearing = Plates.nearing(s.dx, width)
    val next = s.order.getOrNull(1)
    s.dragging = false
    s.dx = 0f
    // Drag state is reset even when there is no animation.
    if (drawNow.value) return
    scope.launch {
        val m = s.motions.getOrPut(gone) { PlateMotion(from) }
        m.snap(from)
        // Runs as a child launch, so both plates move back at the same time.
        launch { m.go(Plates.Pose.FLAT, 200, DRAW_EASE) }
        if (next == null) return@launch
        val nextMotion = s.motions[next] ?: return@launch
        // The pose of the plate underneath is captured before the preview snap, so the animation
        // can return it there.
        val rest = nextMotion.pose
        nextMotion.snap(Plates.previewPose(rest, nearing))
        launch { nextMotion.go(rest, 200, DRAW_EASE) }
    }
}

private fun floatValueOf(state: MutableFloatState): Float = state.floatValue

private fun Modifier.drawable(
    density: Density,
    s: PlatesState,
    touch: TouchState,
    scope: CoroutineScope,
    drawNow: State<KFunction2<Int, Float, Unit>>,
    springNow: State<KFunction1<Float, Unit>>,
    width: Float
): Modifier = pointerInput(width) {
    // Touch slop in dp, the unit of the drag offset.
    val slop = viewConfiguration.touchSlop / density.density
    awaitEachGesture {
        val down = awaitFirstDown()
        var travel = 0f
        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Pixel delta divided by density gives dp. At density 2.5, a 10 px move is a 4 dp
            // step.
            val step = change.positionChange().x / density.density
            travel += step
            // Travel is signed, so wiggling back and forth may never cross the slop.
            if (!s.dragging && abs(travel) > slop) s.dragging = true
            if (s.dragging) {
                s.dx += step
                change.consume()
            }
        } while (change.pressed)
        if (s.dragging) {
            // A drag reaching the nearing threshold draws the plate, with the sign of dx picking
            // the direction. Shorter drags spring back.
            if (Plates.nearing(s.dx, width) >= 1f) {
                drawNow.value(if (s.dx < 0f) -1 else 1, width)
            } else {
                springNow.value(width)
            }
        }
    }
}

/** A narrow colored bar beside a tab label, on the start side of the layout. */
internal fun Modifier.tabMark(density: Density, color: Color?, style: TextStyle, inset: Dp): Modifier {
    // A null color leaves the modifier unchanged.
    if (color == null) return this
    val fontPx = with(density) { style.fontSize.toPx() }
    return drawBehind {
        val markW = 3.dp.toPx()
        // The mark height is capped by the font size and by a 4 dp margin at top and bottom. For
        // example, with a 40 px font, a 44 px height and density 1, the height is min(40, 36) = 36
        // px.
        val markH = min(fontPx, size.height - 8.dp.toPx())
        // In RTL the mark is mirrored, measuring the inset from the right edge.
        val x = if (layoutDirection == LayoutDirection.Rtl) size.width - inset.toPx() - markW else inset.toPx()
        drawRect(color, Offset(x, (size.height - markH) / 2), Size(markW, markH))
    }
}
