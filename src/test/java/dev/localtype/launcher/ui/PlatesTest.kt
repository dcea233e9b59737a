/*
 * Starts the Plates home over two apps with motion reduced, moves the second app into a group of
 * its own so a second plate stands, then finds which app's name shows on the front plate. A left
 * swipe on that name should bring the other plate forward, and a tap on its name must start that
 * app's package.
 */
package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Plates home, chosen in the settings: a sideways drag draws the front plate off, and the next one's app opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class PlatesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val apps = listOf("org.example.atlas", "org.example.birch")

    @Test
    fun aDragDrawsTheFrontPlateOffAndTheNextPlatesAppOpens() {
        val (_, c) = startHome(*apps.toTypedArray()) { variant = HomeSettings.Variant.PLATES; motion = HomeSettings.Motion.REDUCED }
        // Birch in a group of its own, so two plates stand.
        c.setGroup(c.tileOf(c.shownApps.single { it.label == apps[1] }), "Work")
        settle(context)
        compose.waitForIdle()
        // Split by whether any node carries the name: the shown name is the front plate's app, the
        // hidden one is behind.
        val (front, behind) = apps.partition { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one name may show; otherwise the single() calls below would throw rather than
        // test the drag.
        assertEquals(1, front.size)
        compose.onNodeWithText(front.single()).performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.onNodeWithText(behind.single()).performClick()
        assertEquals(behind.single(), shadowOf(context as Application).nextStartedActivity?.component?.packageName)
    }
}
