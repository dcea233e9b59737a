/*
 * Drives the All apps screen of HomeActivity under Robolectric and Compose. allApps starts home
 * with named apps and taps "All apps", and search types into the field described "Search apps".
 * The tests cover typo search and Enter, hiding, opening the only match, remembered picks, links
 * from addresses, the swipe tray, the Usual and New this week sections, and shortcut search
 * through NoteShortcut. A start is read as the package name of the next started activity, and rows
 * are told apart from the search field by having no set-text action.
 */
package dev.localtype.launcher.ui

import android.app.Application
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.UserHandle
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.HomeActivity
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.TodaySettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** All apps opened from the home's "All apps", with two installed apps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class AllAppsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Takes the next started activity off Robolectric's queue, so each call sees only starts made
     * since the last one; it gives null when there are none.
     */
    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    /**
     * Defaults to Atlas and Bloom; chosen is passed on to startHome along with the names.
     */
    private fun allApps(vararg apps: String = arrayOf("Atlas", "Bloom"), chosen: HomeSettings.() -> Unit = {}): HomeActivity {
        val (activity, _) = startHome(*apps, chosen = chosen)
        compose.onNodeWithText("All apps").performClick()
        return activity
    }

    /** The rows named [names], top to bottom. */
    private fun rows(vararg names: String) =
        names.sortedBy { compose.onNode(hasText(it) and !hasSetTextAction()).getBoundsInRoot().top.value }

    private fun search(text: String) = compose.onNodeWithContentDescription("Search apps").performTextInput(text)

    @Test
    fun aQueryWithATypoFindsTheAppAndEnterStartsIt() {
        allApps()
        compose.onNodeWithText("Atlas").assertExists()
        compose.onNodeWithText("Bloom").assertExists()
        // Atlsa swaps two letters of Atlas, so Bloom drops out and the hint names Atlas as what
        // Enter opens.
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
        // Atla is only part of the name, so the hidden app stays out; typing s next completes
        // Atlas and it shows again.
        search("Atla")
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).assertDoesNotExist()
        search("s")
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).performClick()
        assertEquals("Atlas", started())
    }

    @Test
    fun theOnlyMatchOpensAsTheThirdLetterIsTyped() {
        // A and At start nothing; the third letter, l, starts Atlas.
        allApps { openOnlyMatch = true }
        search("A")
        search("t")
        assertEquals(null, started())
        search("l")
        assertEquals("Atlas", started())
    }

    @Test
    fun theAppPickedForAQueryComesFirstForItNextTime() {
        allApps("Aster", "Atlas") { TodaySettings(ApplicationProvider.getApplicationContext<Application>()).rememberHabits = true }
        search("a")
        // Before any pick, Aster sits above Atlas for the query "a".
        assertEquals(listOf("Aster", "Atlas"), rows("Aster", "Atlas"))
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).performClick()
        assertEquals("Atlas", started())
        // Waits up to five seconds for HabitBook to hold a pick for "a" before the query is typed
        // again.
        compose.waitUntil(5_000) { HabitBook.of(ApplicationProvider.getApplicationContext<Application>()).picksFor("a").isNotEmpty() }
        compose.onNodeWithContentDescription("Search apps").performTextClearance()
        search("a")
        // With the pick stored, Atlas now leads for the same query.
        assertEquals(listOf("Atlas", "Aster"), rows("Aster", "Atlas"))
    }

    @Test
    fun anAddressSearchedWithNoMatchBecomesALinkTile() {
        val activity = allApps()
        search("example.org")
        compose.onNodeWithText("Add https://example.org as a link").performClick()
        settle(ApplicationProvider.getApplicationContext())
        // Back leaves All apps so that the home shows the new tile, labelled example.org.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("example.org").assertExists()
    }

    @Test
    fun aRowSwipedOpensItsActionTray() {
        allApps()
        compose.onNodeWithText("More").assertDoesNotExist()
        // Swiping the row left reveals its tray, which holds More.
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).performTouchInput { swipeLeft() }
        compose.onNodeWithText("More").performClick()
        // The tray's More opens the app's sheet, which ends on its shortcuts.
        compose.onNodeWithText("More").assertDoesNotExist()
        compose.onNodeWithText("shortcuts", substring = true).assertExists()
    }

    @Test
    fun theAppsOpenedBeforeStandUnderUsual() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val (_, controller) = startHome("Atlas", "Bloom") {
            TodaySettings(context).rememberHabits = true
            settle(context)
            HabitBook.of(context).recordOpen("Bloom")
        }
        // Waits up to ten seconds for the controller's newest-use order to be filled after the
        // open recorded for Bloom.
        compose.waitUntil(10_000) { !controller.newestUseOrder.isEmpty }
        compose.onNodeWithText("All apps").performClick()
        compose.onNodeWithText("Usual").assertExists()
        // Bloom appears twice, under Usual and in the full list, while Atlas appears once.
        compose.onAllNodesWithText("Bloom").assertCountEquals(2)
        compose.onAllNodesWithText("Atlas").assertCountEquals(1)
    }

    @Test
    fun anAppInstalledThisWeekStandsUnderNewThisWeek() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        installApp(context, "Cedar")
        // Setting firstInstallTime 86,400,000 ms, one day, back puts Cedar inside this week, so it
        // shows under New this week and in the list.
        shadowOf(context.packageManager).getInternalMutablePackageInfo("Cedar").firstInstallTime = System.currentTimeMillis() - 86_400_000
        allApps()
        compose.onNodeWithText("New this week").assertExists()
        compose.onAllNodesWithText("Cedar").assertCountEquals(2)
        compose.onAllNodesWithText("Atlas").assertCountEquals(1)
    }

    /** LauncherApps as a phone's, where Atlas declares a "New note" shortcut in its manifest. */
    @Implements(LauncherApps::class)
    class NoteShortcut : ShadowLauncherApps() {
        /**
         * Built on every read from Atlas's package context and flagged as a manifest shortcut; its
         * intent views atlas:note.
         */
        private val note get() = ShortcutInfo.Builder(ApplicationProvider.getApplicationContext<Application>().createPackageContext("Atlas", 0), "note")
            .setShortLabel("New note").setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("atlas:note"))).build()
            .apply { addFlags(ShortcutInfo.FLAG_MANIFEST) }

        /**
         * Host permission is reported as held, and every shortcut query returns the one note
         * shortcut.
         */
        @Implementation override fun hasShortcutHostPermission() = true

        @Implementation override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle) = listOf(note)

        /**
         * Starts the note's intent from the application context, which is why
         * FLAG_ACTIVITY_NEW_TASK is added.
         */
        @Implementation
        override fun startShortcut(packageName: String, shortcutId: String, bounds: Rect?, options: Bundle?, user: UserHandle) =
            ApplicationProvider.getApplicationContext<Application>().startActivity(note.intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Test
    @Config(shadows = [NoteShortcut::class])
    fun aQueryFindsAnAppsShortcutAndATapStartsIt() {
        allApps()
        search("note")
        // Waits up to ten seconds for the shortcut row marked "Shortcut in Atlas" to appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Shortcut in Atlas").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("New note").performClick()
        // The started activity carries atlas:note, the shortcut intent's data, rather than a
        // package start.
        assertEquals("atlas:note", shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.dataString)
    }
}
