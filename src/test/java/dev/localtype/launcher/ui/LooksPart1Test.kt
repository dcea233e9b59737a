package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The looks of part one over a real controller: each shows the apps and its own gesture opens one. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooksPart3Test.Starting::class])
class LooksPart1Test {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val compose = host.second

    private companion object {
        const val ATLAS = "org.example.atlas"
        const val BIRCH = "org.example.birch"
    }

    private val home = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")

    /** Shows [look] over a controller that has read [apps]; an app outside the package manager is labeled by its package. */
    private fun show(vararg apps: String, look: @Composable (HomeController, HomeHost) -> Unit): HomeController {
        freshInstances()
        apps.forEach { installApp(context, it) }
        val c = readController(context)
        compose.setContent { look(c, home) }
        compose.waitForIdle()
        return c
    }

    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    /** In [look], taps the one group, then [app] among what it shows: [app] starts. */
    private fun groupThenApp(app: String, look: @Composable (HomeController, HomeHost) -> Unit) {
        val c = show(ATLAS, BIRCH, look = look)
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(app).performClick()
        assertEquals(app, started())
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dustListsTheAppsAndATapOpensOne() {
        show(ATLAS, BIRCH) { c, h -> DustHome(c, h, reduceMotion = true) }
        compose.onNode(hasContentDescription(BIRCH, substring = true)).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun dustUnwatchedSaysSoAndOffersTheHabitsSetting() {
        val c = show(ATLAS) { c, h -> DustHome(c, h, reduceMotion = true) }
        waitFor("No dust yet. I haven't been watching.")
        compose.onNodeWithText("Remember my app habits").performClick()
        assertEquals(Screen.SettingsPage(SettingsSection.PRIVACY), c.screen)
    }

    @Test
    fun marblesOpenTheTappedMarbleAndSayWhyTheyAreAlike() {
        show(ATLAS, BIRCH) { c, h -> MarblesHome(c, h, reduceMotion = true) }
        // Habits are off, so the read says nothing is counted and every marble is alike.
        waitFor("For marbles sized by use, turn on Remember my app habits in Settings, Privacy and data.")
        compose.onNodeWithText(ATLAS).performClick()
        assertEquals(ATLAS, started())
    }

    @Test
    fun mobileHangsAGroupsAppsAndOpensTheTappedOne() =
        groupThenApp(BIRCH) { c, h -> MobileHome(c, h, reduceMotion = true) }

    @Test
    fun mobileWithNoAppsSaysSo() {
        show { c, h -> MobileHome(c, h, reduceMotion = true) }
        compose.onNodeWithText("No apps to show yet.").assertExists()
    }

    @Test
    fun shatterBreaksAGroupIntoItsAppsAndOpensTheTappedOne() =
        groupThenApp(ATLAS) { c, h -> ShatterHome(c, h, reduceMotion = true) }

    @Test
    fun shatterClosedAgainPutsTheAppsAway() {
        val c = show(ATLAS, BIRCH) { c, h -> ShatterHome(c, h, reduceMotion = true) }
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(ATLAS).assertDoesNotExist()
        compose.onNodeWithText(c.lines.single().first).assertExists()
    }

    @Test
    fun accordionOpensAGroupAndThenTheTappedApp() =
        groupThenApp(BIRCH) { c, h -> AccordionHome(c, h, reduceMotion = true) }

    @Test
    fun accordionHeadTappedAgainClosesTheGroup() {
        val c = show(ATLAS, BIRCH) { c, h -> AccordionHome(c, h, reduceMotion = true) }
        val group = c.lines.single().first
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(BIRCH).assertExists()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(BIRCH).assertDoesNotExist()
    }

    @Test
    fun flapsTurnThePlateAndOpenTheAppItShows() {
        val c = show(ATLAS, BIRCH) { c, h -> FlapsHome(c, h, reduceMotion = true) }
        compose.onNode(hasContentDescription("Next app in ${c.lines.single().first}")).performClick()
        compose.onNode(hasContentDescription("Open $BIRCH")).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun flapsWithOneAppSayTheresNothingToTurnTo() {
        val c = show(ATLAS) { c, h -> FlapsHome(c, h, reduceMotion = true) }
        val group = c.lines.single().first
        compose.onNode(hasContentDescription("Only app in $group")).performClick()
        assertEquals("$ATLAS is the only app in $group.", c.status)
    }

    /** Holds on the first row until the lens rises, slides onto the second row and rests there for [rest] ms. */
    private fun lensSlide(rest: Long) {
        compose.mainClock.advanceTimeBy(1_000) // the touch is quiet before the hold
        val from = compose.onNodeWithText(ATLAS).fetchSemanticsNode().boundsInRoot.center
        val to = compose.onNodeWithText(BIRCH).fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput {
            down(from)
            advanceEventTime(300)
            moveTo(from + (to - from) / 2f)
            moveTo(to)
            advanceEventTime(rest)
            moveTo(to)
            up()
        }
        compose.waitForIdle()
    }

    @Test
    fun lensSlidToAnAppAndLiftedOpensIt() {
        show(ATLAS, BIRCH) { c, h -> LensHome(c, h, reduceMotion = true) }
        lensSlide(rest = 300)
        assertEquals(BIRCH, started())
    }

    @Test
    fun lensRestingOnAnAppOpensItsSheetInstead() {
        val c = show(ATLAS, BIRCH) { c, h -> LensHome(c, h, reduceMotion = true) }
        lensSlide(rest = 1_500)
        assertNull(started())
        assertEquals(BIRCH, (c.sheet as Sheet.ForTile).tile.target.let { (it as dev.localtype.launcher.core.TileTarget.App).packageName })
    }
}

