/*
 * Turns pointer input on the home screen into one of four swipe directions and passes it to the
 * controller. Every pointer move is also fed to an optional briefing pull so its shade can follow
 * the finger. Events are read on the Initial pass, so this handler sees them before child
 * composables do. Movement is summed from the first down until that pointer lifts or disappears,
 * and is then classified once.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.Hints
import dev.localtype.launcher.core.LeadHomes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope

// Swipe handling for the home screen; a swipe counts once it travels past 72dp.
fun Modifier.homeSwipes(
    c: HomeController,
    pull: BriefingPull?,
    band: SwipeBand? = null,
): Modifier =
    pointerInput(c, pull, band) {
        // The threshold is converted using the current screen density, and the block restarts
        // whenever c, pull or band change, since they are its keys.
        val th = 72.dp.toPx()
        var swipeLive = true
        coroutineScope {
            awaitEachGesture {
                val down =
                    awaitFirstDown(requireUnconsumed = true, pass = PointerEventPass.Initial)
                // The pull starts only when no band is given and the pointer is not a stylus; its
                // flag is true when the status has calendar entries or was launched.
                if (band == null && down.type != PointerType.Stylus) {
                    pull?.begin(
                        down,
                        c.systemStatus.calendar.isNotEmpty() ||
                            c.systemStatus.launched,
                    )
                }
                val slop = viewConfiguration.touchSlop
                var total = Offset.Zero
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change =
                        event.changes.firstOrNull { it.id == down.id } ?: break
                    total += change.positionChange()
                    // Both distances are negated, so an upward drag gives a positive first value;
                    // the touch slop is passed on so the pull can decide when to take over.
                    pull?.pull(change, -total.y, -total.x, slop)
                    if (!change.pressed) break
                }
                // A gesture taken by the pull-down shade is not a home swipe.
                if (pull?.shade?.dragging == true) {
                    swipeLive = true
                    return@awaitEachGesture
                }
                if (!swipeLive) {
                    swipeLive = true
                    return@awaitEachGesture
                }
                // A horizontal swipe needs |x| strictly above |y|, so ties go to vertical. With
                // th=200px, (210,-150) gives RIGHT, (150,-210) gives UP, (250,250) gives DOWN, and
                // (150,150) gives nothing.
                val where =
                    when {
                        abs(total.x) > abs(total.y) && abs(total.x) >= th ->
                            if (total.x > 0f) HomeSettings.Direction.RIGHT else HomeSettings.Direction.LEFT
                        abs(total.y) >= th ->
                            if (total.y > 0f) HomeSettings.Direction.DOWN else HomeSettings.Direction.UP
                        else -> null
                    } ?: return@awaitEachGesture
                c.swipe(where)
            }
        }
    }
