package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun pieHomeLambda5(state: MutableState<PieTouch?>): PieTouch? = state.value

private fun pieHomeLambda8(state: MutableIntState): Int = state.intValue

private fun pieHomeLambda11(state: MutableState<Boolean>): Boolean = state.value

private fun pieHomeLambda12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closes the pie: bumps the generation so the targets are rebuilt, drops the touch and clears the open flag.
private fun pieHomeDismiss(
    generation: MutableIntState,
    touchHolder: MutableState<PieTouch?>,
    open: MutableState<Boolean>,
) {
    // A new generation restarts the gesture detector and re-keys the targets, so their state is
    // dropped.
    pieHomeLambda9(generation, pieHomeLambda8(generation) + 1)
    pieHomeLambda6(touchHolder, null)
    pieHomeLambda12(open, false)
}

@Composable
private fun BoxWithConstraintsScope.pieHomeLambda19_1(
    labels: List<String>,
    topStyle: TextStyle,
    midStyle: TextStyle,
    hasSubtree: Boolean,
    maxUnits: Int,
    density: Density,
    controller: HomeController,
    tiles: List<Tile?>,
    targetsKey: List<*>,
    touchState: TouchState,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    appear: Animatable<Float, AnimationVector1D>,
    measurer: TextMeasurer,
    generation: MutableIntState,
    touchHolder: MutableState<PieTouch?>,
    open: MutableState<Boolean>,
    drawFirst: List<*>,
    drawSecond: List<*>,
    palette: Palette,
    drawLast: List<*>,
) {
    val availW = constraints.maxWidth.toDouble()
    val availH = constraints.maxHeight.toDouble()
    val ring = remember(labels, topStyle, midStyle, hasSubtree, availW, availH, maxUnits, density) {
        measureRing(measurer, density, labels, topStyle, midStyle, hasSubtree, availW, availH, maxUnits)
    }
    // Long-press handlers read the ring through this state, so a press uses the ring current at
    // that moment.
    val ringState = rememberUpdatedState(ring)
    // a new ring closes any pie that is open
    LaunchedEffect(ring) {
        // This also runs on first composition, so the generation is bumped once at start as well.
        pieHomeDismiss(generation, touchHolder, open)
    }
    // resting pie, centered in the lower part of the screen
    val rest = remember(ring) {
        // The resting pie is anchored at 60% of the height, for example 1200 px on a 2000 px box.
        val (cx, cy) = Pie.center(
            availW / 2,
            availH * 0.6,
            maxUnits,
            ring.fit.radius,
            ring.widths,
            ring.block,
            ring.room,
        )
        // Marked as a tap so the targets stay visible over the resting pie.
        PieTouch(cx.toFloat(), cy.toFloat(), cx.toFloat(), cy.toFloat()).apply { tap = true }
    }
    // position of this box in the root, kept up to date on layout
    val origin = remember { FloatArray(2) }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                val at = it.positionInRoot()
                origin[0] = at.x
                origin[1] = at.y
            }
            .semantics { pieHomeLambda19_1_6_0(tiles, controller, this) }
            .pointerInput(pieHomeLambda8(generation), maxUnits, ring, targetsKey, controller.sheet) {
                detectTapGestures(
                    onLongPress = { at ->
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        pieHomeLambda6(
                            touchHolder,
                            pieHomeLambda19_1Open(scope, ringState, reduceMotion, appear, at.x, at.y),
                        )
                        pieHomeLambda12(open, true)
                    },
                    onTap = { pieHomeDismiss(generation, touchHolder, open) },
                )
            }
    )
    // With no open pie, drawing and targets use the resting pie.
    val touch = pieHomeLambda5(touchHolder) ?: rest
    val empty = tiles.map { it == null }
    Canvas(Modifier.fillMaxSize()) {
        pieHomeLambda19_1_8_1_0(touch, ring, drawFirst, drawSecond, appear, palette, empty, drawLast, this)
    }
    // A negative value means no slice is chosen.
    if (touch.chosen >= 0) {
        val text = if (tiles.getOrNull(touch.chosen) == null) {
            "Empty: choose what it opens"
        } else {
            // Every non-empty tile index needs a matching label.
            labels[touch.chosen]
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { ring.room.top.toFloat().toDp() })
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                text = text,
                style = midStyle.copy(color = palette.accent, textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    // targets stay hidden while a dragged pie is open
    if (pieHomeLambda5(touchHolder) == null || touch.tap) {
        // Keyed on generation so each dismiss recreates the targets.
        key(pieHomeLambda8(generation)) {
            PieTargets(controller, touch, ring, tiles, labels) { index ->
                pieHomeLambda19_1_8_4_0(
                    touch,
                    controller,
                    tiles,
                    density,
                    origin,
                    ringState,
                    generation,
                    touchHolder,
                    open,
                    index,
                )
            }
        }
    }
}

private fun pieHomeLambda19_1Open(
    scope: CoroutineScope,
    state: State<Ring>,
    reduceMotion: Boolean,
    appear: Animatable<Float, AnimationVector1D>,
    f: Float,
    f1: Float,
): PieTouch {
    val ring = pieHomeLambda19_1_1(state)
    val (cx, cy) = Pie.center(
        f.toDouble(),
        f1.toDouble(),
        ring.n,
        ring.fit.radius,
        ring.widths,
        ring.block,
        ring.room,
    )
    // Runs after the touch is returned. Each open resets to 0 and replays the 120 ms fade unless
    // motion is reduced.
    scope.launch {
        if (reduceMotion) {
            appear.snapTo(1f)
        } else {
            appear.snapTo(0f)
            appear.animateTo(1f, animationSpec = tween(durationMillis = 120))
        }
    }
    // Keeps the press point and the computed center separately.
    return PieTouch(f, f1, cx.toFloat(), cy.toFloat())
}
