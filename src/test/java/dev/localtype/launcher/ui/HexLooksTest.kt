/*
 * Runs the hex and checker homes on a tall, phone-sized screen with the StartingLauncherApps
 * shadow in place, and reads each started app back as the application's next started activity.
 * show hands startHome the stored look, reduced motion and the hex mode, so the home comes up in
 * that look. Group names and tiles come from the controller's lines rather than fixed text, and
 * each app is installed by its package, which is also its label.
 */
package dev.localtype.launcher.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hex and checker looks, chosen and started as the home: the apps show, and each look's own gesture starts the chosen app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class], qualifiers = "w411dp-h891dp")
class HexLooksTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Starts the home with [look] stored, motion reduced, hex [shows] and the apps Atlas and Notes. */
    private fun show(look: HomeSettings.Variant, shows: HomeSettings.HexShows = HomeSettings.HexShows.KINDS) =
        startHome("org.example.atlas", "org.example.notes") { variant = look; motion = HomeSettings.Motion.REDUCED; hexShows = shows }.second

    /**
     * Takes the next recorded start off the queue, so a start is seen by one call only; null when
     * nothing was started.
     */
    private fun started(): ComponentName? =
        shadowOf(context as Application).nextStartedActivity?.component

    @Test
    fun hexGroupsFoldOutTheirAppsAndATapStartsOne() {
        val c = show(HomeSettings.Variant.HEX)
        // The first line pairs a group's name with its tiles; single() holds it to one app, here
        // Atlas.
        val (group, tiles) = c.lines.first()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).performClick()
        assertEquals(ComponentName("org.example.atlas", "org.example.atlas.Main"), started())
    }

    @Test
    fun everyAppOnThePlaneStartsWithATap() {
        val c = show(HomeSettings.Variant.HEX, HomeSettings.HexShows.EVERY_APP)
        val tile = c.lines.first().second.single()
        compose.onNodeWithText(c.label(tile)).performClick()
        assertEquals(ComponentName("org.example.atlas", "org.example.atlas.Main"), started())
    }

    @Test
    fun aTapWhileAnAppIsMovingPlacesItThereInsteadOfStartingOne() {
        val c = show(HomeSettings.Variant.HEX, HomeSettings.HexShows.EVERY_APP)
        val (atlas, notes) = c.lines.map { it.second.single() }
        // Setting moving puts the plane into placing Notes; waitForIdle lets the screen recompose
        // before the tap.
        c.moving = notes.key
        compose.waitForIdle()
        compose.onNodeWithText(c.label(atlas)).performClick()
        settle(context)
        // The tap placed Notes by Atlas instead of starting Atlas, and placing ended the move.
        assertEquals(null, started())
        assertEquals(null, c.moving)
        assertTrue(notes.key in c.layout)
    }

    @Test
    fun aCheckerGroupOpensOnItsAppsAndATapStartsOne() {
        val c = show(HomeSettings.Variant.CHECKER)
        val (group, tiles) = c.lines.first()
        compose.onNodeWithText(group).performClick()
        // A folder that fits under the preview band shows no reading line.
        compose.onAllNodes(hasContentDescription("1 of 1 app")).assertCountEquals(0)
        // An app's label is its package here.
        val app = c.label(tiles.single())
        compose.onNodeWithText(app).performClick()
        // Compared by package, as the label shown and tapped is the package.
        assertEquals(app, started()?.packageName)
    }

    @Test
    fun aSecondTapOnAnOpenGroupFoldsItsAppsBack() {
        val c = show(HomeSettings.Variant.HEX)
        val (group, tiles) = c.lines.first()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).assertExists()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).assertDoesNotExist()
    }

    @Test
    fun theOpenCheckerGroupsOwnSquareShowsEveryGroupAgain() {
        val c = show(HomeSettings.Variant.CHECKER)
        // Destructuring into two names needs at least two lines, one per kind of the two apps.
        val (group, other) = c.lines.map { it.first }
        compose.onNodeWithText(group).performClick()
        // While a checker group is open, its apps take over the board and the other groups are
        // hidden.
        compose.onNodeWithText(other).assertDoesNotExist()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(other).assertExists()
    }
}
