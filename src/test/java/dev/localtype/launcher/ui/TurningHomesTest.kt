package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The turning homes over a real controller: a turn or drag brings another app up, and it opens. */
@RunWith(RobolectricTestRunner::class)
class TurningHomesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val compose = host.second

    private val names = listOf("atlas", "birch", "cedar", "delta", "ember")

    /** A controller with the apps pinned on its home, as links. */
    private fun controller(): HomeController {
        val c = HomeController(Apps(context), LayoutStore(context), HomeSettings(context), {}, {})
        settle(context)
        names.forEach { c.pin(TileTarget.Link("https://example.org/$it", it)) }
        // The looks draw nothing until the phone's apps have been read.
        c.reloadApps()
        while (!c.loaded) settle(context)
        return c
    }

    private val host0 = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")

    private fun show(look: @Composable (HomeController, HomeHost) -> Unit): HomeController {
        val c = controller()
        // A touch state of its own: the shared default keeps the last test's quiet fence.
        compose.setContent { CompositionLocalProvider(LocalTouch provides TouchState()) { look(c, host0) } }
        compose.waitForIdle()
        return c
    }

    /** The one app whose name is shown as text, and that text's node. */
    private fun shown(): Pair<String, SemanticsNodeInteraction> {
        val name = names.single { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        return name to compose.onAllNodes(hasText(name))[0]
    }

    private fun shownApps() = names.filter { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    /** The app a look's node says is under its mark. */
    private fun held(look: String): String {
        val said = compose.onNodeWithContentDescription(look).fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        return names.single { it in said }
    }

    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.dataString?.substringAfterLast('/')

    @Test
    fun gearDraggedUpBringsAnotherAppToTheFootAndATapOpensIt() {
        show { c, h -> GearHome(c, h, reduceMotion = true) }
        val (before, _) = shown()
        compose.onNodeWithContentDescription("Gear").performTouchInput { swipeUp(bottom - 1f, top + 1f) }
        compose.waitForIdle()
        val (after, foot) = shown()
        assertNotEquals(before, after)
        foot.performClick()
        assertEquals(after, started())
    }

    @Test
    fun cordDraggedSidewaysHoldsAnotherAppAndOpeningStartsIt() {
        show { c, h -> CordHome(c, h, reduceMotion = true) }
        val before = held("Cord")
        compose.onNodeWithContentDescription("Cord").performTouchInput { swipeLeft(centerX + 60f, centerX - 60f) }
        compose.waitForIdle()
        val after = held("Cord")
        assertNotEquals(before, after)
        compose.onNodeWithContentDescription("Cord").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(after, started())
    }

    @Test
    fun rotorTurnedToANeighbourOpensItWithATapOnTheHub() {
        show { c, h -> RotorHome(c, h, reduceMotion = true) }
        val before = held("Rotor")
        val neighbour = names.first { it != before && compose.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(neighbour).performClick()
        compose.waitForIdle()
        assertEquals(neighbour, held("Rotor"))
        compose.onNodeWithContentDescription("Rotor").performClick()
        assertEquals(neighbour, started())
    }

    @Test
    fun wellTurnedByAnArcHoldsAnotherAppAndOpeningStartsIt() {
        show { c, h -> WellHome(c, h, reduceMotion = true) }
        val before = held("Well")
        compose.onNodeWithContentDescription("Well").performTouchInput {
            // A quarter turn round the middle, well past the slop.
            down(center + Offset(-80f, 0f))
            for (step in 1..9) {
                val a = Math.PI + step * Math.PI / 18
                moveTo(center + Offset((80 * Math.cos(a)).toFloat(), (-80 * Math.sin(a)).toFloat()))
            }
            up()
        }
        compose.waitForIdle()
        val after = held("Well")
        assertNotEquals(before, after)
        compose.onNodeWithContentDescription("Well").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(after, started())
    }

    @Test
    fun fanDrawnOutFromItsRailShowsTheAppsAndATapStartsOne() {
        val c = show { c, h -> FanHome(c, h, reduceMotion = true) }
        // Closed, the rail names at most each group's first app.
        assertTrue(shownApps().size <= 1)
        compose.onNodeWithContentDescription(c.lines.single().first).performTouchInput {
            // From inside the rail, clear of the screen edge's keep-out, away from the rail.
            down(center)
            for (step in 1..10) moveTo(center - Offset(step * 30f, 0f))
            up()
        }
        compose.waitForIdle()
        val app = shownApps()[1]
        assertTrue(shownApps().size > 1)
        compose.onAllNodes(hasText(app))[0].performClick()
        assertEquals(app, started())
    }
}
