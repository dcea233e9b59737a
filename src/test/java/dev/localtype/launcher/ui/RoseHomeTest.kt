package dev.localtype.launcher.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.cos
import kotlin.math.sin

/** The Rose home in its styles, chosen in the settings: a group opened, an app brought under the mark, and a tap starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class RoseHomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val names = listOf("atlas", "bramble", "cinder", "dune")

    private fun rose(style: HomeSettings.RoseStyle): HomeController {
        val (_, c) = startHome(*names.toTypedArray()) {
            variant = HomeSettings.Variant.ROSE
            roseStyle = style
            motion = HomeSettings.Motion.REDUCED
        }
        compose.waitForIdle()
        return c
    }

    private fun started() =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    @Test
    fun theTurningRoseTurnsItsDiscToAnAppAndTheReadoutStartsIt() {
        val c = rose(HomeSettings.RoseStyle.TURNING)
        val (group, tiles) = c.lines.single()
        // A tap on the group's petal name opens its disc of apps; the close button sits on the hub.
        compose.onNodeWithText(group).performClick()
        compose.waitForIdle()
        val hub = compose.onNodeWithContentDescription("Close").fetchSemanticsNode().boundsInRoot.center
        val first = c.label(tiles[0])
        val onDisc = compose.onAllNodesWithContentDescription(first).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.width }.boundsInRoot.center
        // One finger round the hub, a third of a turn anticlockwise: the disc's apps come on.
        val r = (onDisc - hub).getDistance()
        val from = Math.atan2((onDisc - hub).x.toDouble(), -(onDisc - hub).y.toDouble())
        compose.onNodeWithContentDescription("Close").performTouchInput {
            // The close button is centred on the hub, so its centre is the hub here.
            fun at(a: Double) = center + Offset((r * sin(a)).toFloat(), (-r * cos(a)).toFloat())
            down(at(from))
            for (step in 1..20) {
                advanceEventTime(16)
                moveTo(at(from - step * Math.PI / 30))
            }
            advanceEventTime(600)
            up()
        }
        compose.waitForIdle()
        // The readout names the app under the mark, and a tap on it starts that app.
        val readout = names.flatMap { name ->
            compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().map { name to it }
        }.maxBy { it.second.boundsInRoot.width }
        assertNotEquals(first, readout.first)
        val node = compose.onAllNodesWithContentDescription(readout.first)
        val index = node.fetchSemanticsNodes().indexOfFirst { it.id == readout.second.id }
        node[index].performClick()
        assertEquals(readout.first, started())
    }

    @Test
    fun aPetalOpensItsRingAndATapOnAnAppStartsIt() {
        val c = rose(HomeSettings.RoseStyle.PETALS)
        val (group, tiles) = c.lines.single()
        compose.onNodeWithText(group).performClick()
        compose.waitForIdle()
        val name = c.label(tiles[2])
        compose.onNodeWithText(name).performClick()
        assertEquals(name, started())
    }
}
