/*
 * Drives the group, hidden-app and link flows through the running home activity's Compose screens,
 * starting each test from startHome, which clears the kept single-instance stores and installs the
 * named apps. The tap helper follows every click with settle, so the storage queue has kept the
 * change before the next step reads the screen. There are two ways in: select opens All apps in
 * Select mode with the given apps chosen, and groups opens Settings › Groups from the home's own
 * bar.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.HomeActivity
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Groups, the hidden apps page and links, each reached from the home as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
class GroupsAndHiddenTest {
    /**
     * An empty rule launches nothing; it only queries the content of the HomeActivity that
     * startHome builds through Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Taps [text], then lets the storage queue keep what the tap changed. */
    private fun tap(text: String) {
        // onNodeWithText needs exactly one match, so a label shown twice on one screen makes the
        // click throw rather than pick one of them.
        compose.onNodeWithText(text).performClick()
        settle(ApplicationProvider.getApplicationContext())
    }

    /** Opens All apps from the home and selects [apps] for the select bar's actions. */
    private fun select(vararg apps: String): HomeActivity {
        val (activity, _) = startHome(*apps)
        tap("All apps")
        tap("Select")
        // installApp uses the label as the package unless told otherwise, so tapping an app's name
        // here selects that app.
        apps.forEach(::tap)
        return activity
    }

    @Test
    fun hiddenAppsComeBackFromTheHiddenAppsPage() {
        // Both apps are hidden in one step, so the show-all action has to bring back more than
        // one.
        select("Cedar", "Dune")
        tap("Hide")
        compose.onNodeWithText("Cedar").assertDoesNotExist()
        tap("Hidden apps")
        tap("Show every hidden app")
        tap("Back")
        compose.onNodeWithText("Cedar").assertExists()
        compose.onNodeWithText("Dune").assertExists()
    }

    @Test
    fun anAppMovedToANewGroupShowsInTheGroupList() {
        val activity = select("Atlas")
        tap("Move to group…")
        compose.onNodeWithContentDescription("New group").performTextInput("Maps")
        tap("Save")
        compose.waitForIdle()
        // The group is saved from the select bar; the back press leaves All apps for the home,
        // whose bar carries Settings.
        activity.onBackPressedDispatcher.onBackPressed()
        tap("Settings")
        tap("Groups")
        // The new group may lie below the visible part of the list, so it is scrolled into view
        // before the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Maps"))
        tap("Maps")
        compose.onNodeWithText("Atlas").assertExists()
    }

    @Test
    fun aTypedLinkBecomesATileAndABadOneIsRefused() {
        // No apps are installed; the link tile is added from All apps alone.
        startHome()
        tap("All apps")
        tap("Link")
        compose.onNodeWithContentDescription("Address").performTextInput("not a link")
        tap("Add")
        // The refused address keeps the dialog open with its message, so the same field can be
        // cleared and typed again.
        compose.onNodeWithText("That isn't a web address. Try one like example.org.").assertExists()
        compose.onNodeWithContentDescription("Address").performTextClearance()
        compose.onNodeWithContentDescription("Address").performTextInput("example.org/notes")
        compose.onNodeWithContentDescription("Name (optional)").performTextInput("Notes")
        tap("Add")
        compose.onNodeWithText("Notes").assertExists()
    }

    /** Starts the home with [apps] and opens Settings › Groups from the home's bar. */
    private fun groups(vararg apps: String): HomeController {
        val (_, controller) = startHome(*apps)
        tap("Settings")
        tap("Groups")
        return controller
    }

    /**
     * A long press on a group's row opens its menu, which holds Rename, Move later, Add an app to
     * it and Remove in the tests below.
     */
    private fun hold(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun appsAreFiledInTheGroupOfTheirKind() {
        // Calculator is filed under Tools and Chess is not, so the Tools list tells the two apart.
        groups("Calculator", "Chess")
        tap("Tools")
        compose.onNodeWithText("Calculator").assertExists()
        compose.onNodeWithText("Chess").assertDoesNotExist()
    }

    @Test
    fun aRenamedGroupGoesBackToItsDefaultName() {
        groups("Calculator")
        hold("Tools")
        tap("Rename")
        compose.onNodeWithContentDescription("Name").performTextClearance()
        compose.onNodeWithContentDescription("Name").performTextInput("Kit")
        tap("Save")
        compose.onNodeWithText("Tools").assertDoesNotExist()
        hold("Kit")
        tap("Back to default")
        compose.onNodeWithText("Kit").assertDoesNotExist()
        tap("Tools")
        compose.onNodeWithText("Calculator").assertExists()
    }

    @Test
    fun aGroupMovesLaterAndAnAppIsAddedToIt() {
        val controller = groups("Calculator", "Chess")
        hold("Tools")
        // A lambda, so each call reads the layout after the latest change; with Tools at index 2
        // of 5 groups it gives "3 of 5 in order", the text the menu shows.
        val place = { "${controller.layout.groups.indexOfFirst { it.name == "Tools" } + 1} of ${controller.layout.groups.size} in order" }
        val before = place()
        compose.onNodeWithText(before).assertExists()
        tap("Move later")
        compose.onNodeWithText(place()).assertExists()
        // Without this check, a Move later that did nothing would let the second assertion pass on
        // the unchanged text.
        assertNotEquals(before, place())
        tap("Add an app to it")
        tap("Chess")
        // Tools is reopened from a fresh trip to Settings › Groups, so Chess is checked as kept in
        // the group and not only shown in the picker.
        openSettings(compose)
        tap("Groups")
        tap("Tools")
        compose.onNodeWithText("Chess").assertExists()
    }

    @Test
    fun aRemovedGroupsAppsGoToOther() {
        groups("Calculator")
        hold("Tools")
        tap("Remove")
        // The first Remove is the menu entry and the second confirms it.
        tap("Remove")
        compose.onNodeWithText("Tools").assertDoesNotExist()
        // A removed group's apps are expected under Other.
        tap("Other")
        compose.onNodeWithText("Calculator").assertExists()
    }
}
