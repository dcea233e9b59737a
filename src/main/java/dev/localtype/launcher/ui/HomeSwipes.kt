package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.PointerInputScope
import dev.localtype.launcher.core.Pull
import dev.localtype.launcher.system.HomeSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The background swipes: the swipe band's watcher, pulls that open the briefing, and plain four-way swipes. */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectHomeSwipes(
  band: SwipeBand?,
  pull: BriefingPull?,
  here: Ref.BooleanRef,
  controller: HomeController,
  far: Float,
) {
  // Returns only once both the band watcher and the drag detection have ended; cancelling this
  // call cancels both.
  coroutineScope {
    // The band is watched alongside the shared drags below.
    if (band != null) launch { bandFlashes(band, here) }
    detectBriefingDrags(
      pull,
      wasOpen = false,
      // A pull grabs only while the home is showing and its direction
      // opens the briefing.
      pulls = { way: Pull.Way ->
        way.takeIf { here.element && controller.opensBriefing(way.direction) }
      },
      // The pull is always told about the release; only a committed release
      // it accepts counts as a swipe in the pull's direction.
      letGo = { way, committed ->
        if (pull?.letGo(committed) == true && committed) controller.swipe(way.direction)
      },
      // A swipe with a sideways lean is a left/right gesture; one that
      // leans otherwise is up/down (a perfect diagonal gives up/down).
      swiped = { off -> if (here.element) {
        val (dx, dy) = off
        when {
          // Both checks must pass. With far at 100, an offset of (-120, 40) swipes LEFT. An offset
          // of (60, 50) is too short for either branch and does nothing.
          kotlin.math.abs(dx) > kotlin.math.abs(dy) && kotlin.math.abs(dx) > far ->
            controller.swipe(if (dx > 0f) HomeSettings.Direction.RIGHT else HomeSettings.Direction.LEFT)
          kotlin.math.abs(dy) >= kotlin.math.abs(dx) && kotlin.math.abs(dy) > far ->
            controller.swipe(if (dy > 0f) HomeSettings.Direction.DOWN else HomeSettings.Direction.UP)
        }
      } },
    )
  }
}
