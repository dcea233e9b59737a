package dev.localtype.launcher.ui

import android.app.Application
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Index and Parting homes, chosen and started as the home: a tap on an app's name starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class IndexPartingTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the home with [look] stored, motion reduced and two apps installed. */
    private fun show(look: HomeSettings.Variant) = startHome(ATLAS, BIRCH) { variant = look; motion = HomeSettings.Motion.REDUCED }

    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    @Test
    fun indexTapOnAnAppsWordStartsIt() {
        show(HomeSettings.Variant.INDEX)
        // The page is measured off the main thread; the words' nodes come with it.
        val word = hasContentDescription("$BIRCH, in ", substring = true)
        compose.waitUntil(5_000) { compose.onAllNodes(word).fetchSemanticsNodes().isNotEmpty() }
        val at = compose.onNode(word).fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { click(at) }
        compose.waitForIdle()
        assertEquals(BIRCH, started())
    }

    @Test
    fun partingTapOnAnAppsRowStartsIt() {
        show(HomeSettings.Variant.PARTING)
        compose.onNodeWithText(ATLAS).performTouchInput { click() }
        compose.waitForIdle()
        assertEquals(ATLAS, started())
    }

    private companion object {
        const val ATLAS = "org.example.atlas"
        const val BIRCH = "org.example.birch"
    }
}
