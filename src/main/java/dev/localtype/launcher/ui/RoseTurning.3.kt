package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.RoseTurning
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readPageIndex(state: MutableIntState): Int = state.intValue

internal fun readPage(state: MutableIntState): Int = state.intValue

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readSize(state: MutableState<IntSize>): IntSize = state.value

private fun setSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

internal fun stopTurning(t: TurnState) {
    t.moving?.cancel(); t.moving = null
}

/** Turn the ring to [target] — animated unless motion is reduced, [ms] is not positive or the ring
 *  already sits there; otherwise it snaps there and [then] runs. */
private fun turnRing(t: TurnState, scope: CoroutineScope, reduced: State<Boolean>, target: Int,
                     n: Int, ms: Int = 240, then: () -> Unit = {}) {
    // Cancel any running turn and drop the coast first, so only this turn writes t.ring.
    stopTurning(t)
    t.coast = null
    // The snap path also covers a ring already on target; [then] runs at once, not later.
    if (isReduced(reduced) || ms <= 0 || t.ring == target.toFloat()) {
        t.ring = target.toFloat(); t.ringHeld = target; then(); return
    }
    t.moving = scope.launch {
        // Each frame keeps ringHeld on the detent nearest the moving value.
        animate(t.ring, target.toFloat(), 0f, tween(ms, 0, FastOutSlowInEasing)) { v, _ ->
            t.ring = v; t.ringHeld = Gear.detent(v, t.ringHeld, n, snap = true)
        }
        // Pin both values to the exact target, whatever detent the last frame gave.
        t.ring = target.toFloat(); t.ringHeld = target
        // Clear the handle before [then], so a turn started from it does not cancel this finished
        // job.
        t.moving = null
        then()
    }
}

/** Open a section's gear: mark it open and widen the iris, snapping when motion is reduced. */
internal fun spinOut(t: TurnState, scope: CoroutineScope, iris: Animatable<Float, AnimationVector1D>,
                     reduced: State<Boolean>, key: String, tier: Int) {
    // A newly opened section always starts its disc at slot 0.
    t.open = key; t.way = tier; t.disc = 0f; t.discHeld = 0; t.waiting = false
    scope.launch { if (isReduced(reduced)) iris.snapTo(1f) else iris.animateTo(1f, tween(280, 0, FastOutSlowInEasing)) }
}

/** Reset: bump the stamp, clear the seal, close the iris and turn the ring back to rest. */
internal fun reset(t: TurnState, scope: CoroutineScope, stamp: MutableIntState,
                   seal: MutableState<Boolean>, reduced: State<Boolean>, iris: Animatable<Float, AnimationVector1D>,
                   n: Int, snap: Boolean = false) {
    // The stamp keys pointerInput in RoseFrame, so bumping it restarts the gesture handler.
    setPage(stamp, readPage(stamp) + 1); setFlag(seal, false)
    t.coast = null; t.waiting = false
    val quick = snap || isReduced(reduced)
    if (t.open != null) {
        // On the animated path, t.open stays set until the iris has closed, so petal taps are
        // ignored meanwhile.
        if (quick) { t.open = null; scope.launch { iris.snapTo(0f) } }
        else scope.launch { iris.animateTo(0f, tween(224, 0, FastOutSlowInEasing)); t.open = null }
    }
    // After reaching rest, the ring and its held detent are set back to 0.
    turnRing(t, scope, reduced, RoseTurning.rest(t.ring, n), n, if (quick) 0 else 300) { t.ring = 0f; t.ringHeld = 0 }
}

/** Go to the next page: reset at once, then advance the page index. */
internal fun nextPage(t: TurnState, scope: CoroutineScope, stamp: MutableIntState,
                      seal: MutableState<Boolean>, reduced: State<Boolean>, iris: Animatable<Float, AnimationVector1D>,
                      page: MutableIntState, n: Int) {
    // Snap so the new page shows with no closing animation.
    reset(t, scope, stamp, seal, reduced, iris, n, snap = true)
    setPageIndex(page, readPageIndex(page) + 1)
}

/** Choose petal [slot]; when more remain, the final petal turns the page. */
private fun choosePetal(t: TurnState, scope: CoroutineScope, stamp: MutableIntState,
                        seal: MutableState<Boolean>, reduced: State<Boolean>, iris: Animatable<Float, AnimationVector1D>,
                        page: MutableIntState, geo: TurnGeometry, slot: Int) {
    if (t.open != null) return
    // With more pages, the last slot is the page-turn petal, not a section.
    if (geo.more && slot == geo.n - 1) { nextPage(t, scope, stamp, seal, reduced, iris, page, geo.n); return }
    // A slot with no section name does nothing.
    val key = geo.names.getOrNull(slot) ?: return
    turnRing(t, scope, reduced, RoseTurning.nearest(slot, t.ring, geo.n), geo.n)
    spinOut(t, scope, iris, reduced, key, tier = 1)
}

/** The app at [index] in the open section's group. */
private fun appOf(t: TurnState, geo: TurnGeometry, index: Int): Tile? {
    // If the open key is not among the names, indexOf gives -1 and the result is null.
    val group = geo.groups.getOrNull(geo.names.indexOf(t.open))
    return group?.getOrNull(index)
}

/** Nudge whichever disc is turning — the section's gear, or the open section's app gear. */
private fun step(t: TurnState, scope: CoroutineScope, reduced: State<Boolean>, geo: TurnGeometry, by: Int) {
    if (t.open != null) {
        // An empty group has nothing to step through.
        if (geo.count(geo.names.indexOf(t.open)) <= 0) return
        // Stepping below 0 stops at 0; for example, held 0 and by -1 gives 0.
        val held = (t.discHeld + by).coerceAtLeast(0)
        t.coast = null; t.disc = held.toFloat(); t.discHeld = held
    } else {
        // Step from the held detent, so a step made during a turn counts from the last detent
        // passed.
        turnRing(t, scope, reduced, t.ringHeld + by, geo.n)
    }
}

/** The home frame's content: a full-size, clipped box that tracks its size and takes the rose's gestures. */
@Composable
private fun BoxScope.RoseFrame(t: TurnState, modifier: Modifier, size: MutableState<IntSize>,
                               stamp: MutableIntState, seal: MutableState<Boolean>, items: List<*>,
                               controller: HomeController, measurer: TextMeasurer, ref: GeometryRef,
                               reduced: State<Boolean>, scope: CoroutineScope,
                               iris: Animatable<Float, AnimationVector1D>, feedback: HapticFeedback, flag: Boolean,
                               density: Density, moreItems: List<*>, touch: TouchState, palette: Palette,
                               page: MutableIntState) {
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .onSizeChanged { setSize(size, it) }
            .clipToBounds()
            .pointerInput(readPage(stamp)) { roseGestures(t, seal, stamp) }
            .then(modifier)
    ) {
        turningRoseBody(items, controller, measurer, t, ref, reduced, scope, iris, feedback, flag, density,
            moreItems, touch, palette, page, stamp, seal, size)
    }
}
