package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import dev.localtype.launcher.system.HomeSettings

/** Detects pulls past the scroll ends: at the start of a user drag it records
 *  whether [scroll] sits at its top or bottom, sums the vertical scroll left
 *  unconsumed into [pull], and at the fling calls [swipe] when that sum goes
 *  beyond [far] past the matching end. Consumes nothing itself. */
class PastEnds(
    private val scroll: ScrollState,
    private val far: Float,
    /** Called with the direction of a pull past an end. */
    var swipe: (HomeSettings.Direction) -> Unit
) : NestedScrollConnection {

    private var dragging = false
    private var atTop = false
    private var atBottom = false
    private var pull = 0f

    fun reset() {
        dragging = false
        pull = 0f
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // A fresh user drag: record once which ends the scroll sits at.
        if (source == NestedScrollSource.UserInput && !dragging) {
            dragging = true
            // Ends are read once per drag, so a drag that reaches an end midway keeps its start
            // values and cannot swipe there.
            atTop = !scroll.canScrollBackward
            atBottom = !scroll.canScrollForward
            pull = 0f
        }
        return Offset.Zero
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // Only the leftover past the content counts. With far 40, leftovers of -25 and -20 at the
        // bottom sum to -45, beyond -40, giving UP.
        if (source == NestedScrollSource.UserInput) pull += available.y
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (dragging) {
            // Pulling up past the bottom reports UP; pulling down past the top reports DOWN.
            if (atBottom && pull < -far) swipe(HomeSettings.Direction.UP)
            else if (atTop && pull > far) swipe(HomeSettings.Direction.DOWN)
        }
        // Clears on every fling, swipe or not, so the next drag records its ends afresh.
        reset()
        return Velocity.Zero
    }
}
