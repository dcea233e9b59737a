package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** All apps over a real controller with two installed apps. */
@RunWith(RobolectricTestRunner::class)
class AllAppsTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val opened = ArrayList<String>()
    private lateinit var c: HomeController

    @Before fun apps() {
        installApp(context, "Atlas")
        installApp(context, "Bloom")
        c = readController(context) { opened += it }
    }

    private fun search(text: String) = compose.onNodeWithContentDescription("Search apps").performTextInput(text)

    @Test
    fun aQueryWithATypoFindsTheAppAndEnterStartsIt() {
        compose.setContent { AllAppsScreen(c) }
        compose.onNodeWithText("Atlas").assertExists()
        compose.onNodeWithText("Bloom").assertExists()
        search("Atlsa")
        compose.onNodeWithText("Bloom").assertDoesNotExist()
        compose.onNodeWithText("Enter opens Atlas.").assertExists()
        compose.onNodeWithContentDescription("Search apps").performImeAction()
        assertEquals(listOf("Atlas"), opened)
    }

    @Test
    fun aHiddenAppLeavesTheListAndComesBackByItsFullName() {
        c.hide(c.tileOf(c.appList.first { it.label == "Atlas" }))
        settle(context)
        compose.setContent { AllAppsScreen(c) }
        compose.onNodeWithText("Atlas").assertDoesNotExist()
        search("Atla")
        compose.onNodeWithText("Atlas").assertDoesNotExist()
        search("s")
        compose.onNode(hasText("Atlas") and !hasSetTextAction()).performClick()
        assertEquals(listOf("Atlas"), opened)
    }

    @Test
    fun anAppMovedToANewGroupShowsInTheGroupList() {
        val atlas = c.tileOf(c.appList.first { it.label == "Atlas" })
        c.sheet = Sheet.Group(atlas)
        compose.setContent { if (c.sheet != null) GroupSheet(c, atlas) else GroupsScreen(c) }
        compose.onNodeWithContentDescription("New group").performTextInput("Maps")
        compose.onNodeWithText("Save").performClick()
        settle(context)
        assertEquals("Maps", c.lineOf(c.tileOf(c.appList.first { it.label == "Atlas" })))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Maps"))
        compose.onNodeWithText("Maps").performClick()
        assertEquals(Screen.GroupApps("Maps"), c.screen)
    }
}
