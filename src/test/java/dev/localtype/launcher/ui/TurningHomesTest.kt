/*
 * Robolectric Compose tests that start the home in five variants over five apps with reduced
 * motion, move each control by a drag, arc, rail pull or tap, and check that the app then shown or
 * held has changed and that opening it starts that package. The screen is read in two ways:
 * shown() finds the single app name present as text, and held() reads the app named in a variant
 * node's state description. In the gear, cord and well tests, installAhead then adds an app that
 * sorts before the others, and the test checks that the selection stays on the same app even
 * though every index has moved. started() reads the next activity that the shadow application
 * recorded.
 */
package dev.localtype.launcher.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The turning homes, chosen in the settings and started as a Home press does: a turn or drag brings another app up, and it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class TurningHomesTest {
    /**
     * The rule sets no content; the UI comes from startHome, and the rule is used only to find
     * nodes and wait for idle.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The names are in alphabetical order, and "aaron" in installAhead sorts before all of them.
     * started() returns a package name and is compared with these names, so each name is also a
     * package name.
     */
    private val names = listOf("atlas", "birch", "cedar", "delta", "ember")

    /** The home on [look] with motion reduced, over the installed apps. */
    private fun show(look: HomeSettings.Variant): HomeController {
        // The first element of the pair is ignored. The block sets the variant and motion on the
        // home's settings before the home starts.
        val (_, c) = startHome(*names.toTypedArray()) { variant = look; motion = HomeSettings.Motion.REDUCED }
        compose.waitForIdle()
        return c
    }

    /** The one app whose name is shown as text, and that text's node. */
    private fun shown(): Pair<String, SemanticsNodeInteraction> {
        // single throws if no name, or more than one, appears as text, so this also checks that
        // exactly one app is named on screen.
        val name = names.single { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes may carry the text; the first one is used as the tap target.
        return name to compose.onAllNodes(hasText(name))[0]
    }

    /**
     * The result keeps the order of names, so its entries stay alphabetical.
     */
    private fun shownApps() = names.filter { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    /** The app a look's node says is under its mark. */
    private fun held(look: String): String {
        // Reading StateDescription throws if the node has none. single then needs exactly one name
        // to occur as a substring of the description, and no name here contains another.
        val said = compose.onNodeWithContentDescription(look).fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        return names.single { it in said }
    }

    /** Installs an app whose name sorts first, moving every app's index, and lets the home take it. */
    private fun installAhead(c: HomeController) {
        installApp(ApplicationProvider.getApplicationContext(), "aaron")
        c.reloadApps()
        // Loops until appList grows past the five names, that is, until the reload has taken the
        // new app. Because "aaron" sorts first, every earlier app has then moved up one index.
        while (c.appList.size == names.size) settle(ApplicationProvider.getApplicationContext())
        compose.waitForIdle()
    }

    /**
     * This takes the next started activity off the shadow's queue and gives null if none was
     * started, so a tap that starts nothing fails the assertion against a name.
     */
    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    @Test
    fun gearDraggedUpBringsAnotherAppToTheFootAndATapOpensIt() {
        val c = show(HomeSettings.Variant.GEAR)
        val (before, _) = shown()
        // The swipe runs from one pixel inside the bottom edge to one pixel inside the top,
        // covering the node's full height without leaving its bounds.
        compose.onNodeWithContentDescription("Gear").performTouchInput { swipeUp(bottom - 1f, top + 1f) }
        compose.waitForIdle()
        val after = shown().first
        assertNotEquals(before, after)
        installAhead(c)
        val (still, foot) = shown()
        // The foot still names the app chosen before the install, so the choice follows the app
        // and not its index.
        assertEquals(after, still)
        foot.performClick()
        assertEquals(after, started())
    }

    @Test
    fun cordDraggedSidewaysHoldsAnotherAppAndOpeningStartsIt() {
        val c = show(HomeSettings.Variant.CORD)
        val before = held("Cord")
        // A 120 px drag leftward through the middle of the cord, from 60 px right of centre to 60
        // px left.
        compose.onNodeWithContentDescription("Cord").performTouchInput { swipeLeft(centerX + 60f, centerX - 60f) }
        compose.waitForIdle()
        val after = held("Cord")
        assertNotEquals(before, after)
        installAhead(c)
        assertEquals(after, held("Cord"))
        // Runs the node's click action directly through semantics rather than through a touch.
        compose.onNodeWithContentDescription("Cord").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(after, started())
    }

    @Test
    fun rotorTurnedToANeighbourOpensItWithATapOnTheHub() {
        show(HomeSettings.Variant.ROTOR)
        val before = held("Rotor")
        // The first other app that has a node labelled with its own name; tapping that node turns
        // the rotor to it.
        val neighbour = names.first { it != before && compose.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(neighbour).performClick()
        compose.waitForIdle()
        assertEquals(neighbour, held("Rotor"))
        // The hub is the node labelled "Rotor"; this test never adds an app, so it does not keep
        // the controller.
        compose.onNodeWithContentDescription("Rotor").performClick()
        assertEquals(neighbour, started())
    }

    @Test
    fun wellTurnedByAnArcHoldsAnotherAppAndOpeningStartsIt() {
        val c = show(HomeSettings.Variant.WELL)
        val before = held("Well")
        compose.onNodeWithContentDescription("Well").performTouchInput {
            // A quarter turn round the middle, well past the slop.
            down(center + Offset(-80f, 0f))
            for (step in 1..9) {
                // Step k is at angle π + kπ/18, that is 180° plus 10° per step; step 9 reaches
                // 270°. At that angle, cos gives 0 and -80·sin gives +80, so the pointer ends 80
                // px below centre (screen y grows downward), a quarter turn from its start at 80
                // px left of centre.
                val a = Math.PI + step * Math.PI / 18
                moveTo(center + Offset((80 * Math.cos(a)).toFloat(), (-80 * Math.sin(a)).toFloat()))
            }
            up()
        }
        compose.waitForIdle()
        val after = held("Well")
        assertNotEquals(before, after)
        installAhead(c)
        assertEquals(after, held("Well"))
        compose.onNodeWithContentDescription("Well").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(after, started())
    }

    @Test
    fun fanDrawnOutFromItsRailShowsTheAppsAndATapStartsOne() {
        val c = show(HomeSettings.Variant.FAN)
        // Closed, the rail names at most each group's first app.
        assertTrue(shownApps().size <= 1)
        // The home must have exactly one entry in lines; the first value of that entry is the rail
        // node's content description.
        compose.onNodeWithContentDescription(c.lines.single().first).performTouchInput {
            // From inside the rail, clear of the screen edge's keep-out, away from the rail.
            down(center)
            // Ten moves of 30 px each carry the pointer 300 px left of where it went down.
            for (step in 1..10) moveTo(center - Offset(step * 30f, 0f))
            up()
        }
        compose.waitForIdle()
        // Index 1 throws if fewer than two apps are named, so the drawn-out fan must show at least
        // two.
        val app = shownApps()[1]
        assertTrue(shownApps().size > 1)
        compose.onAllNodes(hasText(app))[0].performClick()
        assertEquals(app, started())
    }
}
