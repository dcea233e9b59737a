/*
 * Chooses Checker from the home menu's Settings › Home list, lets the store keep it, then starts a
 * fresh home with no apps and checks its shown look.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings › Home's list of homes, reached from the home menu: the choice shows after a restart. */
@RunWith(RobolectricTestRunner::class)
class HomeChoicesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aHomeChosenInSettingsShowsAfterARestart() {
        val (activity, _) = startHome("org.example.atlas")
        openSettings(compose)
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Checker").performScrollTo().performClick()
        settle(activity)
        // startHome clears the kept instances first, so only what was stored carries over into the
        // new home.
        val (_, again) = startHome()
        assertEquals(HomeSettings.Variant.CHECKER, again.shownVariant)
    }
}
