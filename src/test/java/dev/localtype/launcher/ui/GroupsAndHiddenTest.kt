package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.TileTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hidden apps page and the link screen, over a real controller. */
@RunWith(RobolectricTestRunner::class)
class GroupsAndHiddenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aHiddenAppIsShownAgainFromTheHiddenAppsPage() {
        installApp(context, "Atlas")
        installApp(context, "Bloom")
        val c = readController(context)
        c.hideApps(c.appList.map(c::tileOf))
        settle(context)
        compose.setContent { HiddenAppsScreen(c, fromAllApps = false) }
        compose.onNodeWithText("Atlas").performClick()
        settle(context)
        assertEquals(listOf("Bloom"), c.appList.filter { c.isHidden(it.target.key) }.map { it.label })
        compose.onNodeWithText("Atlas").assertDoesNotExist()
        compose.onNodeWithText("Back").performClick()
        assertEquals(Screen.GroupList, c.screen)
    }

    @Test
    fun aTypedLinkBecomesATileAndABadOneIsRefused() {
        val c = readController(context)
        compose.setContent { AddLinkScreen(c, null) }
        compose.onNodeWithContentDescription("Address").performTextInput("not a link")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("That isn't a web address. Try one like example.org.").assertExists()
        compose.onNodeWithContentDescription("Address").performTextClearance()
        compose.onNodeWithContentDescription("Address").performTextInput("example.org/notes")
        compose.onNodeWithContentDescription("Name (optional)").performTextInput("Notes")
        compose.onNodeWithText("Add").performClick()
        settle(context)
        assertEquals(Screen.Home, c.screen)
        assertTrue(c.visibleTiles.any { it.target == TileTarget.Link("https://example.org/notes", "Notes") })
    }
}
