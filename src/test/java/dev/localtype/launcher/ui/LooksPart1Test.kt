/*
 * Drives the looks, the retired ones included through experimentsOn, on the started home and
 * checks each look's own gesture by the package recorded as started under the StartingLauncherApps
 * shadow. show stores the look with reduced motion before startHome creates the activity. Two
 * helpers cover the common shapes: groupThenApp taps the one group and then an app, and
 * noteThenApp waits for a look's note on uncounted apps before tapping. The touch tests script raw
 * pointer events against the main clock and event time to make holds, slides and rests.
 */
package dev.localtype.launcher.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.HomeSettings.Variant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The looks of part one, chosen and started as the home: each shows the apps and its own gesture opens one. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class LooksPart1Test {
    @get:Rule val compose = createEmptyComposeRule()

    private companion object {
        const val ATLAS = "org.example.atlas"
        const val BIRCH = "org.example.birch"
    }

    /** Starts the home with [look] stored, motion reduced and [apps] installed; experiments on for the retired looks. */
    private fun show(look: Variant, vararg apps: String): HomeController {
        // Set before startHome builds the activity, so the debuggable flag is already on when the
        // home starts.
        experimentsOn()
        return startHome(*apps) { variant = look; motion = HomeSettings.Motion.REDUCED }.second
    }

    /**
     * Takes the next recorded start off the queue and gives its package, or null when nothing was
     * started.
     */
    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    /** In [look], taps the one group, then [app] among what it shows: [app] starts. */
    private fun groupThenApp(app: String, look: Variant) {
        val c = show(look, ATLAS, BIRCH)
        // Both apps fall in one group, so lines has a single entry and its first part is the
        // group's label.
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(app).performClick()
        assertEquals(app, started())
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** In [look], waits for its [note] on uncounted apps (habits are off), then taps [app]: [app] starts. */
    private fun noteThenApp(look: Variant, note: String, app: String) {
        show(look, ATLAS, BIRCH)
        waitFor(note)
        compose.onNodeWithText(app).performClick()
        assertEquals(app, started())
    }

    @Test
    fun arrivalsListTheAppsUncountedAndATapOpensOne() =
        noteThenApp(Variant.ARRIVALS, "For counts, turn on Remember my app habits in Settings, Privacy and data.", BIRCH)

    @Test
    fun marginKindTappedListsItsAppsAndATapOpensOne() {
        val c = show(Variant.MARGIN, ATLAS, BIRCH)
        // Margin names its kind in a content description, not as visible text, so it is found by
        // description.
        compose.onNode(hasContentDescription(c.lines.single().first)).performClick()
        compose.onNodeWithText(BIRCH).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun marginRulerHeldInwardAndRestedOpensTheAppThere() {
        val c = show(Variant.MARGIN, ATLAS, BIRCH)
        compose.mainClock.advanceTimeBy(1_000) // the touch is quiet before the stroke
        // The kind's bounds place the stroke; 8 dp to the right of its label lands on the ruler.
        val kind = compose.onNode(hasContentDescription(c.lines.single().first)).fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            // Down on the ruler beside the kind's label, inward past the freeze, a rest, and up.
            val on = Offset(kind.right + 8.dp.toPx(), kind.center.y)
            // 48 dp back toward the left of the start point, which is inward from the ruler.
            val inward = on - Offset(48.dp.toPx(), 0f)
            down(on)
            moveTo(inward)
            // 600 ms pass before a second move to the same point, which makes the rest.
            advanceEventTime(600)
            moveTo(inward)
            up()
        }
        compose.waitForIdle()
        // The app whose tick lies nearest where the stroke began.
        assertEquals(ATLAS, started())
    }

    @Test
    fun dustListsTheAppsAndATapOpensOne() {
        show(Variant.DUST, ATLAS, BIRCH)
        // Dust gives each app a content description that contains its package, so a substring
        // match finds Birch.
        compose.onNode(hasContentDescription(BIRCH, substring = true)).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun dustUnwatchedSaysSoAndOffersTheHabitsSetting() {
        val c = show(Variant.DUST, ATLAS)
        // Habits are off, so Dust has nothing counted and shows this note with a link to the
        // setting.
        waitFor("No dust yet. I haven't been watching.")
        compose.onNodeWithText("Remember my app habits").performClick()
        // The link goes straight to the Privacy settings page.
        assertEquals(Screen.SettingsPage(SettingsSection.PRIVACY), c.screen)
    }

    // Nothing is counted, so every marble is alike.
    @Test
    fun marblesOpenTheTappedMarbleAndSayWhyTheyAreAlike() =
        noteThenApp(Variant.MARBLES, "For marbles sized by use, turn on Remember my app habits in Settings, Privacy and data.", ATLAS)

    @Test
    fun mobileHangsAGroupsAppsAndOpensTheTappedOne() =
        groupThenApp(BIRCH, Variant.MOBILE)

    @Test
    fun mobileWithNoAppsSaysSo() {
        // With no apps installed, Mobile has only its empty message to show.
        show(Variant.MOBILE)
        compose.onNodeWithText("No apps to show yet.").assertExists()
    }

    @Test
    fun shatterBreaksAGroupIntoItsAppsAndOpensTheTappedOne() =
        groupThenApp(ATLAS, Variant.SHATTER)

    @Test
    fun shatterClosedAgainPutsTheAppsAway() {
        val c = show(Variant.SHATTER, ATLAS, BIRCH)
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.waitForIdle()
        // Close puts the broken group back together; only the group's label should remain.
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(ATLAS).assertDoesNotExist()
        compose.onNodeWithText(c.lines.single().first).assertExists()
    }

    @Test
    fun accordionOpensAGroupAndThenTheTappedApp() =
        groupThenApp(BIRCH, Variant.ACCORDION)

    @Test
    fun accordionChosenInTheHomeMenuIsTheHome() {
        // No look is stored here, so Accordion has to be picked from the home menu.
        val (activity, c) = startHome(ATLAS, BIRCH) { motion = HomeSettings.Motion.REDUCED }
        // Holding the clock opens the home menu.
        holdForMenu(compose)
        compose.onNodeWithText("All homes").performClick()
        compose.onNodeWithText("Accordion").performScrollTo().performClick()
        // Back leaves the homes list for the home, now shown as Accordion.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.onNodeWithText(BIRCH).assertExists()
    }

    @Test
    fun accordionHeadTappedAgainClosesTheGroup() {
        val c = show(Variant.ACCORDION, ATLAS, BIRCH)
        val group = c.lines.single().first
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(BIRCH).assertExists()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(BIRCH).assertDoesNotExist()
    }

    @Test
    fun flapsTurnThePlateAndOpenTheAppItShows() {
        val c = show(Variant.FLAPS, ATLAS, BIRCH)
        // The turn button's description names the group; one press moves the plate from Atlas to
        // Birch.
        compose.onNode(hasContentDescription("Next app in ${c.lines.single().first}")).performClick()
        compose.onNode(hasContentDescription("Open $BIRCH")).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun flapsWithOneAppSayTheresNothingToTurnTo() {
        val c = show(Variant.FLAPS, ATLAS)
        val group = c.lines.single().first
        // With one app the button is labelled Only app and reports on the status line instead of
        // turning.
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
            // 300 ms held still on the first row raises the lens before the slide begins.
            advanceEventTime(300)
            // The slide goes through the midpoint, so the move arrives in two steps.
            moveTo(from + (to - from) / 2f)
            moveTo(to)
            // The rest length picks the outcome: 300 ms then lifting opens Birch, while 1,500 ms
            // opens Birch's sheet instead.
            advanceEventTime(rest)
            moveTo(to)
            up()
        }
        compose.waitForIdle()
    }

    @Test
    fun lensSlidToAnAppAndLiftedOpensIt() {
        show(Variant.LENS, ATLAS, BIRCH)
        lensSlide(rest = 300)
        assertEquals(BIRCH, started())
    }

    @Test
    fun lensRestingOnAnAppOpensItsSheetInstead() {
        val c = show(Variant.LENS, ATLAS, BIRCH)
        lensSlide(rest = 1_500)
        assertNull(started())
        // Both casts throw if another kind of sheet or target is shown, so this checks that the
        // sheet is for Birch's app tile.
        assertEquals(BIRCH, (c.sheet as Sheet.ForTile).tile.target.let { (it as dev.localtype.launcher.core.TileTarget.App).packageName })
    }
}

