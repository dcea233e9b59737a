package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Gear
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.reflect.KFunction1

// Easing used by the fan's tweened moves.
private val EaseOutCubic = Easing { t -> 1f - (1f - t) * (1f - t) * (1f - t) }

// Records a slot's vertical centre in the root's coordinates and keeps the open slot's landing point current.
private fun measureSlot(current: MutableState<LayoutCoordinates?>, allSlots: HashMap<String, Float>, packageName: String, st: FanState, liveY: List<Float>?, peekY: SnapshotStateMap<String, Float>, landingCoords: MutableState<Pair<String, Float>?>, coords: LayoutCoordinates) {
    // localPositionOf needs both layouts attached, so a missing or detached root skips measuring.
    val root = current.value?.takeIf { it.isAttached } ?: return
    if (!coords.isAttached) return
    val centre = root.localPositionOf(coords, Offset(0f, coords.size.height / 2f)).y
    allSlots[packageName] = centre
    // Written only when it differs, to avoid redundant state writes.
    if (packageName == st.open && landingCoords.value != (packageName to centre)) landingCoords.value = packageName to centre
    if (liveY != null && peekY[packageName] != centre) peekY[packageName] = centre
}

// Passes the string to the latest callback.
private fun invokeCallback(window: String, callback: State<KFunction1<String, Unit>>) { callback.value.invoke(window) }

// Sets the fan's progress from the drag; the direction is reversed while closing.
private fun updateProgress(st: FanState, geo: FanGeometry, closing: Boolean, density: Density, begin: Float, depositTravel: Float, frozenEnd: Float) {
    st.prog = Fan.progress(begin, depositTravel, frozenEnd, geo.slipW, density.fanBodyPx(120.dp), if (closing) -1 else 1)
}

// On release: opens fully when the progress settles open, otherwise closes the fan.
private fun settleOrClose(st: FanState, scope: CoroutineScope, touch: TouchState, outputOnlyRef: State<Boolean>) {
    if (Fan.settle(st.prog) >= 1f) st.moveTo(scope, touch, outputOnlyRef.value, 1f) else st.closeFan(scope, touch, outputOnlyRef.value)
}

// Tweens the progress to the target, or jumps there when motion is reduced; a new move cancels the running tween.
private fun FanState.moveTo(scope: CoroutineScope, touch: TouchState, outputOnly: Boolean, target: Float, then: (() -> Unit)? = null) {
    // Cancel the running tween first, or two animations would write prog at once.
    tween?.cancel(); tween = null
    // When output-only or already at the target there is no tween; the callback still runs at
    // once, so closeFan shuts the fan either way.
    if (outputOnly || prog == target) { prog = target; then?.invoke(); return }
    tween = scope.launch {
        animate(prog, target, animationSpec = tween(180, easing = EaseOutCubic)) { v, _ -> prog = v; touch.quiet.moved(SystemClock.uptimeMillis()) }
        // A cancelled animate throws, so these lines run only when the tween finishes; a newer
        // move keeps its own tween and the old callback is skipped.
        tween = null
        then?.invoke()
    }
}

// Stops any coasting and moves the fan closed, shutting it once the move finishes.
internal fun FanState.closeFan(scope: CoroutineScope, touch: TouchState, outputOnly: Boolean) { coast?.cancel(); coast = null; moveTo(scope, touch, outputOnly, 0f) { shut() } }

// Coasts the window's first position from its current value to the target, frame by frame.
internal fun FanState.settleWindow(geo: FanGeometry, scope: CoroutineScope, touch: TouchState, target: Int) {
    coast?.cancel()
    // The coast curve is computed from this starting value on every frame, not from the latest
    // position.
    val from = first
    // Within 0.003 of the target it snaps without launching a coroutine.
    if (abs(from - target) < 0.003f) { first = target.toFloat(); coast = null; return }
    coast = scope.launch {
        // Elapsed time is measured from the first frame, so it starts near zero; nanoseconds / 1e9
        // gives seconds, for example 16_666_667 ns is about 0.0167 s.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            touch.quiet.moved(SystemClock.uptimeMillis())
            val next = Gear.coast(from, target.toFloat(), (now - start) / 1_000_000_000f)
            val done = abs(next - target) < 0.003f
            // Positions in flight are clamped to 0..windowEnd; the final value is the target
            // itself.
            first = if (done) target.toFloat() else next.coerceIn(0f, Fan.windowEnd(geo.count, geo.slots))
            if (done) { coast = null; return@launch }
        }
    }
}
