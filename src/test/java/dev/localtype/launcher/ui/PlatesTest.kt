package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The plates over a real controller: a sideways drag draws the front plate off, and the next one's app opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooksPart3Test.Starting::class])
class PlatesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val compose = host.second

    private val apps = listOf("org.example.atlas", "org.example.birch")

    @Test
    fun aDragDrawsTheFrontPlateOffAndTheNextPlatesAppOpens() {
        freshInstances()
        apps.forEach { installApp(context, it) }
        val c = readController(context)
        // Birch in a group of its own, so two plates stand.
        c.setGroup(c.tileOf(c.shownApps.single { it.label == apps[1] }), "Work")
        settle(context)
        compose.setContent { PlatesHome(c, HomeHost({}, {}, {}, { false }, { _, _ -> }, "test"), reduceMotion = true) }
        compose.waitForIdle()
        val (front, behind) = apps.partition { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, front.size)
        compose.onNodeWithText(front.single()).performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.onNodeWithText(behind.single()).performClick()
        assertEquals(behind.single(), shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName)
    }
}
