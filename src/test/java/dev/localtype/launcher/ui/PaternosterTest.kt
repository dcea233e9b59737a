package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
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

/** The Paternoster home, chosen in the settings: a drag brings another app to the line, and tapping it starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class PaternosterTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The app the lift says is on its line. */
    private fun onLine(): String {
        val said = compose.onNodeWithContentDescription("Paternoster").fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        return said.substringBefore(" at the line")
    }

    @Test
    fun draggedUpBringsAnotherAppToTheLineAndATapStartsIt() {
        // More apps than the screen holds, so the lift loops and can be dragged.
        val apps = (10..29).map { "org.example.app$it" }.toTypedArray()
        val (_, c) = startHome(*apps) { variant = HomeSettings.Variant.PATERNOSTER; motion = HomeSettings.Motion.REDUCED }
        compose.waitForIdle()
        val before = onLine()
        compose.onNodeWithContentDescription("Paternoster").performTouchInput { swipeUp(bottom - 1f, top + 1f) }
        compose.waitForIdle()
        val after = onLine()
        assertNotEquals(before, after)
        // An app installed ahead of it moves every app's index; the same app stays on the line.
        installApp(context, "org.example.app00")
        c.reloadApps()
        while (c.appList.size == apps.size) settle(context)
        compose.waitForIdle()
        assertEquals(after, onLine())
        compose.onAllNodes(hasText(after))[0].performClick()
        assertEquals(after, shadowOf(context as Application).nextStartedActivity?.component?.packageName)
    }
}
