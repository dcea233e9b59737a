package dev.localtype.launcher

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.ui.Screen
import dev.localtype.launcher.ui.StartingLauncherApps
import dev.localtype.launcher.ui.TodayState
import dev.localtype.launcher.ui.startHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The home as a Home press starts it: the List home, its starter sets, typing and a second Home press. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class HomeActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    @Test
    fun anEmptyHomeTakesAStarterSetAndATileTapStartsItsApp() {
        startHome("org.example.atlas")
        compose.onNodeWithText("Random").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("org.example.atlas")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("org.example.atlas").performClick()
        assertEquals("org.example.atlas", started())
    }

    @Test
    fun aKeyTypedOnTheHomeOpensAllAppsWithIt() {
        val (activity, controller) = startHome("org.example.atlas")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_O, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O)))
        compose.waitForIdle()
        assertEquals(Screen.AllApps, controller.screen)
        compose.onNodeWithText("o").assertExists()
    }

    @Test
    fun aSecondHomePressGoesHomeAndClosesTheBrief() {
        val (activity, controller) = startHome()
        val today = TodayState.of(activity)
        today.showBriefing(emptyList())
        controller.screen = Screen.AllApps
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, home))
        assertFalse(today.briefing)
        assertEquals(Screen.Home, controller.screen)
    }
}
