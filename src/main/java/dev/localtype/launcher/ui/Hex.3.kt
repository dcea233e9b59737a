package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexFold
import dev.localtype.launcher.core.Tile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The board's easing curve: symmetric, no bounce. */
private val Smooth = CubicBezierEasing(0.33333334f, 0f, 0.6666667f, 1f)

private fun getOpenName(state: MutableState<String?>): String? { return state.value }

private fun setPanned(state: MutableState<Offset>, offset: Offset) { state.value = offset }

private fun getPanned(state: MutableState<Offset>): Offset { return state.value }

private fun getJob(state: MutableState<Job?>): Job? { return state.value }

/**
 * Null when no line has this name; with duplicate names the first wins.
 */
private fun foldOf(lines: List<Pair<String, List<Tile>>>, cells: List<Axial>, taken: Set<Axial>, name: String): HexFold.Fold? =
    lines.indexOfFirst { (n, _) -> n == name }.takeIf { it >= 0 }
        ?.let { HexFold.unfold(cells[it], lines[it].second.size, taken) }

/**
 * Fire-and-forget: the caller never waits for the pan to finish.
 */
private fun glide(scope: CoroutineScope, reduceMotion: Boolean, pan: Animatable<Offset, AnimationVector2D>, target: Offset) {
    scope.launch {
        // Reduce motion snaps instead of animating.
        if (reduceMotion) pan.snapTo(target) else pan.animateTo(target, tween(220, easing = Smooth))
    }
}

// The single worker behind every open/close/switch: a new tap cancels whatever
// is still animating, closes (restoring the pan) any open word, then opens the
// new one. A null name is a plain close.
private fun show(
    scope: CoroutineScope, job: MutableState<Job?>,
    pan: Animatable<Offset, AnimationVector2D>, reduceMotion: Boolean,
    unfold: Animatable<Float, AnimationVector1D>,
    lines: List<Pair<String, List<Tile>>>, cells: List<Axial>, board: BoardBox,
    open: MutableState<String?>, panned: MutableState<Offset>,
    taken: Set<Axial>,
    name: String?,
) {
    // Only the previous worker is cancelled; glides it launched run in the outer scope, so they
    // keep going.
    getJob(job)?.cancel()

    setJob(
        job,
        scope.launch {
            // close whatever is open first, so the picture can find its way back to centre
            if (getOpenName(open) != null) {
                if (getPanned(panned) != Offset.Zero) {
                    // The glide runs in its own coroutine, so the fold starts closing while the
                    // pan returns, and panned is cleared at once.
                    glide(scope, reduceMotion, pan, pan.value - getPanned(panned)); setPanned(panned, Offset.Zero)
                }
                if (reduceMotion) unfold.snapTo(0f) else unfold.animateTo(0f, tween(160, easing = LinearEasing))
                setOpenName(open, null)
            }

            val target = name ?: return@launch
            val index = lines.indexOfFirst { (n, _) -> n == target }

            // A name with no line returns here, so index below is never -1.
            val h = foldOf(lines, cells, taken, target) ?: return@launch

            // Reset before naming the word, so a new word never shows mid-unfold.
            unfold.snapTo(0f); setOpenName(open, target)

            val cell = cells[index]
            val here = HexFold.focus(cell, h, board.size, board.width, board.height)

            val (dx, dy) = HexFold.pan(
                here, board.size, pan.value.x.toDouble(), pan.value.y.toDouble(),
                board.width, board.height,
            )

            if (dx != 0.0 || dy != 0.0) {
                // Only the delta is stored, so a later close can subtract exactly this much.
                setPanned(panned, Offset(dx.toFloat(), dy.toFloat()))
                glide(scope, reduceMotion, pan, pan.value + getPanned(panned))
            }
            if (reduceMotion) unfold.snapTo(1f) else unfold.animateTo(1f, tween(200, easing = LinearEasing))
        }
    )
}
