/*
 * Tracks how far a pull-down briefing is open, as a fraction from 0 (closed) to 1 (open),
 * following a finger while held and animating to an end once released. hold starts a gesture and
 * cancels any running settle; follow applies fractions only while held; letGo or settle then
 * animates toward 0 or 1 in the given scope. When progress reaches 0, the recorded start offset is
 * cleared.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Pull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Base duration of a settle, in ms. */
private const val BRIEFING_REST_MS = 260

/**
 * open sets the starting progress to 1 if true, otherwise 0.
 */
class BriefingPull(open: Boolean, private val scope: CoroutineScope) {
  private var going: Job? = null

  /**
   * When true, settle jumps straight to its target without animating.
   */
  var instant: Boolean = false

  var progress: Float by mutableFloatStateOf(if (open) 1f else 0f)
    private set

  var held: Boolean by mutableStateOf(false)
    private set

  /** Where the pull started from, set when a hold begins at rest. */
  var from: Offset? by mutableStateOf(null)
    private set

  /** The pull is held or has left the zero rung. */
  val showing: Boolean by derivedStateOf { held || Pull.shown(progress) > 0f }

  var follows: Boolean = true

  /**
   * End value of the latest settle, so a repeated settle to the same end doesn't restart a running
   * animation.
   */
  private var target: Float = progress

  /**
   * Returns the current progress so the drag can continue from it. from is set only at rest: for
   * example, way (0, 1) with distance 40 gives Offset(0, -40).
   */
  fun hold(way: Pull.Way, distance: Float): Float {
    going?.cancel()
    going = null
    held = true
    if (progress == 0f || progress == 1f) {
      from = Offset(-way.x * distance, -way.y * distance)
    }
    return progress
  }

  fun follow(fraction: Float) {
    if (held) {
      progress = fraction
    }
  }

  fun letGo(open: Boolean): Boolean {
    if (!held) return false
    held = false
    settle(if (open) 1f else 0f, LinearOutSlowInEasing)
    return true
  }

  fun settle(to: Float, easing: Easing = FastOutSlowInEasing) {
    held = false
    // Already heading there.
    if (to == target && going?.isActive == true) return
    going?.cancel()
    going = null
    target = to
    val ms = Pull.restMs(progress, to == 1f, BRIEFING_REST_MS)
    // A zero duration from Pull.restMs, or instant, sets progress at once.
    if (!instant && ms != 0) {
      going = scope.launch {
        animate(progress, to, animationSpec = tween(ms, easing = easing)) { value, _ ->
          progress = value
        }
        // The job is cleared before arrived, so a later settle to the same target is not skipped.
        going = null
        arrived()
      }
      return
    }
    progress = to
    arrived()
  }

  private fun arrived() {
    if (progress == 0f) {
      from = null
    }
  }
}
