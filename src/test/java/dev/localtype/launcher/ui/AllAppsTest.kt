package dev.localtype.launcher.ui

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** All apps opened from the home's "All apps", with two installed apps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class AllAppsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    private fun allApps() {
        startHome("Atlas", "Bloom")
        compose.onNodeWithText("All apps").performClick()
    }

    private fun search(text: String) = compose.onNodeWithContentDescription("Search apps").performTextInput(text)

    @Test
    fun aQueryWithATypoFindsTheAppAndEnterStartsIt() {
        allApps()
        compose.onNodeWithText("Atlas").assertExists()
        compose.onNodeWithText("Bloom").assertExists()
        search("Atlsa")
        compose.onNodeWithText("Bloom").assertDoesNotExist()
        compose.onNodeWithText("Enter opens Atlas.").assertExists()
        compose.onNodeWithContentDescription("Search apps").performImeAction()
        assertEquals("Atlas", started())
    }

    @Test
    fun aHiddenAppLeavesTheListAndComesBackByItsFullName() {
        allApps()
        compose.onNodeWithText("Atlas").performTouchInput { longClick() }
        compose.onNodeWithText("Hide").performClick()
        settle(ApplicationProvider.getApplicationContext())
        compose.onNodeWithText("Atlas").assertDoesNotExist()
        search("Atla")
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).assertDoesNotExist()
        search("s")
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).performClick()
        assertEquals("Atlas", started())
    }
}
