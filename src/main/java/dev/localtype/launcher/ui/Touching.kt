package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Touch
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.max
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The touch state handed down the composition tree. */
val LocalTouch = staticCompositionLocalOf { TouchState() }

/** How long a finger must stay still after landing before the row shows its pressed shade. */
private const val GlyphDelay = 100L // in milliseconds

/**
 * Provides [state] as [LocalTouch] and a [ViewConfiguration] whose long-press timeout is the state's hold.
 */
@Composable
fun ProvideTouch(state: TouchState, content: @Composable () -> Unit) {
    val base = LocalViewConfiguration.current
    val hold = state.hold
    // Keyed on both the base and the hold, so a new configuration is built only when either
    // changes; every other value still comes from the base.
    val view = remember(base, hold) {
        object : ViewConfiguration by base { override val longPressTimeoutMillis get() = hold }
    }
    CompositionLocalProvider(
        LocalTouch provides state,
        LocalViewConfiguration provides view,
        content = content
    )
}

/**
 * Marks the moment of motion on the state's quiet tracker whenever a nested scroll consumes movement or a fling ends.
 */
fun Modifier.marksMotion(state: TouchState): Modifier = nestedScroll(object : NestedScrollConnection {
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only movement a scroll actually took counts as motion, and nothing of the remainder is
        // consumed.
        if (consumed == Offset.Zero) return Offset.Zero
        state.quiet.moved(SystemClock.uptimeMillis())
        return Offset.Zero
    }
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Marks motion even when the fling had no velocity left.
        state.quiet.moved(SystemClock.uptimeMillis())
        return Velocity.Zero
    }
})

/**
 * Watches every gesture on the initial pass without consuming anything, reports landing, movement and lift to [gate],
 * and judges the lift. [hasHold] says whether the row has a hold action. [press] switches the row's pressed shade.
 */
suspend fun PointerInputScope.watchTouches(touch: TouchState, gate: TouchGate, hasHold: Boolean, press: (Boolean) -> Unit) = coroutineScope {
    awaitEachGesture {
        // The initial pass and requireUnconsumed = false let the row see the landing before its
        // children, even when a child already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val pushedAt = down.uptimeMillis
        val touchSlop = viewConfiguration.touchSlop
        val tap = 4.dp.toPx()
        // At density 3, tap is 12 px and shake is 0.15 px.
        val shake = 1.dp.toPx() * 0.05f
        gate.landed(pushedAt, touch.ready(pushedAt))
        val holding = launch {
            delay(GlyphDelay)
            // The shade shows only if the gate still reports stillness after the delay.
            if (gate.still) press(true)
        }
        var drift = 0f          // the farthest the pointer strayed from where it touched down
        try {
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // More than one pressed finger counts as having strayed past any slop.
                if (event.changes.count { it.pressed } > 1) drift = Float.MAX_VALUE
                // If the first finger is no longer reported, the gesture ends without a verdict;
                // the finally block still runs.
                val kept = event.changes.find { it.id == down.id } ?: break
                // Stray is the distance at this event, while drift keeps the largest distance so
                // far.
                val stray = (kept.position - down.position).getDistance()
                drift = max(drift, stray)
                // Once past the slop the touch is a move: stop the pending shade and unpress the row.
                if (drift > touchSlop) { gate.moved(); holding.cancel(); press(false) }
                if (!kept.pressed) {
                    val verdict = if (touch.bypass) Touch.Verdict.TAP else Touch.judge(
                        touch.timing, touch.system, touch.ready(pushedAt), hasHold,
                        kept.uptimeMillis - pushedAt, drift, stray,
                        touchSlop, tap, shake
                    )
                    // Uses the lift event's time, while ended below uses the current clock.
                    gate.lifted(verdict, kept.uptimeMillis)
                    break
                }
            }
        } finally {
            // However the gesture ends, drop the pending shade, unpress the row and tell the gate.
            holding.cancel()
            press(false)
            // Runs after lifted on a normal lift, and alone on cancellation or a lost pointer.
            gate.ended(SystemClock.uptimeMillis())
        }
    }
}

/**
 * Whether a lift after [held] milliseconds, having strayed [ended] pixels, counts as a tap. Always true when the touch is bypassed.
 */
fun Density.liftIsTap(
    touch: TouchState,
    held: Long,
    ended: Float,
    slop: Float
): Boolean = touch.bypass || Touch.judge(
    touch.timing, touch.system, true, false,
    held, ended, ended,
    slop,
    4.dp.toPx(), 1.dp.toPx() * 0.05f
) == Touch.Verdict.TAP

/**
 * Reports swipes past the ends of [scroll] through [swipe], resetting on every new first down seen on the initial pass.
 * When swipes anywhere are off, the swipe callback does nothing.
 */
@Composable
fun Modifier.pastEnds(
    scroll: androidx.compose.foundation.ScrollState,
    far: Float,
    swipe: (HomeSettings.Direction) -> Unit
): Modifier {
    val ends = remember(scroll, far) { PastEnds(scroll, far, swipe) }
    val swipes = LocalSwipesAnywhere.current
    // With swipes anywhere off, a no-op replaces the callback.
    val named = if (swipes) swipe else { _: HomeSettings.Direction -> }
    // Assigned on every composition because the callback is not a key of the remember above.
    ends.swipe = named
    // Remembered on ends so the pointerInput keys stay stable and the gesture loop restarts only
    // when ends changes.
    val armed: PointerInputEventHandler = remember(ends) {
        PointerInputEventHandler { awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            ends.reset()
        } }
    }
    return this.pointerInput(ends, armed).nestedScroll(ends)
}
