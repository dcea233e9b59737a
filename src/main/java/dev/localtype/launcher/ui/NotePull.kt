/*
 * Lets user drag the note leaves unused pull the briefing. onPostScroll starts a pull from
 * leftover drag, and onPreScroll then takes every later delta so the note stops scrolling.
 * onPreFling ends the pull and settles it. way, start and moved are gesture state shared by these
 * three calls.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import dev.localtype.launcher.core.Pull

/**
 * Turns user scroll that the note leaves over into a pull of the briefing, when the opposite
 * direction is one that opens the briefing; the fling then decides whether it stays open.
 */
class NotePull(
    private val c: HomeController,
    private val today: TodayState,
    private val pull: BriefingPull,
    private val distance: Float,
    private val fling: Float,
    private val far: Float,
) : NestedScrollConnection {
    private var way: Pull.Way? = null
    /**
     * Pull position when the gesture began. It is replaced only when pull.follows, so otherwise it
     * keeps its last value.
     */
    private var start = 1f
    private var moved = 0f

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        return if (way == null || source != NestedScrollSource.UserInput) Offset.Zero else pullBy(available)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource) =
        if (way != null || source != NestedScrollSource.UserInput) Offset.Zero
        else Pull.way(available.x, available.y)?.opposite?.takeIf { c.opensBriefing(it.direction) }?.let { w ->
            way = w
            moved = 0f
            if (pull.follows) start = pull.hold(w, distance)
            pullBy(available)
        } ?: Offset.Zero

    /** Advance the pull and report the whole drag consumed. */
    private fun pullBy(available: Offset): Offset {
        val w = way ?: return Offset.Zero
        // Sum of w.along over the whole gesture; onPreFling compares it with -far.
        moved += w.along(available.x, available.y)
        if (pull.follows) pull.follow(Pull.fraction(start, moved, distance))
        return available
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        val w = way ?: return Velocity.Zero
        // Cleared before settling, so every fling ends the pull and the next drag can start a new
        // one.
        way = null
        if (!pull.follows) {
            // Without a following pull, fling speed is ignored, and only a total below -far closes
            // the briefing.
            if (moved < -far) today.closeBriefing()
        } else {
            val reach = pull.progress - start
            val opens = Pull.opens(true, reach, w.along(available.x, available.y), fling)
            if (pull.letGo(opens) && !opens) today.closeBriefing()
        }
        // Returning all velocity keeps the note from flinging after a pull.
        return available
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        super.onPostFling(consumed, available)
}
