package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The List home through its composable, over the real controller and an app installed in the host. */
@RunWith(RobolectricTestRunner::class)
class ListHomeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()
    @get:Rule val chain = host.first
    private val compose = host.second
    private val home = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")

    private fun controller(): HomeController {
        freshInstances()
        install("com.example.notes")
        return HomeController(Apps(context), LayoutStore(context), HomeSettings(context), {}, {}).also {
            it.reloadApps()
            until { it.loaded && it.appList.isNotEmpty() }
        }
    }

    /** Idles the main thread until [done] holds, for the work the controller hands to its threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            settle(context)
            Thread.sleep(5)
        }
        assertTrue("waited ten seconds", done())
    }

    @Test
    fun anEmptyHomeStartsFromARandomSetAndItsTilesShow() {
        val c = controller()
        compose.setContent { ListHome(c, home) }
        compose.onNodeWithText("Random").performClick()
        until { c.visibleTiles.isNotEmpty() }
        compose.onNodeWithText(c.appList.single().label).assertExists()
    }

    @Test
    fun aPinnedTileIsRenamedAndAnUndoStepBringsItsNameBack() {
        val c = controller()
        val app = c.appList.single()
        c.pin(app.target)
        settle(context)
        val tile = c.visibleTiles.first()
        compose.setContent { if (c.sheet is Sheet.Rename) RenameSheet(c, tile) else ListHome(c, home) }
        c.sheet = Sheet.Rename(tile)
        compose.onNode(hasSetTextAction()).performTextReplacement("Jottings")
        compose.onNodeWithText("Save").performClick()
        settle(context)
        compose.onNodeWithText("Jottings").assertExists()
        // A rename offers no Undo on the status line; the step-by-step undo takes it back.
        c.undo()
        until { c.visibleTiles.first().name == null }
        compose.onNodeWithText(app.label).assertExists()
    }

    /** A link tile, as LauncherApps' own starts aren't seen by the host's shadows. */
    @Test
    fun aTapOnATileStartsWhatItOpens() {
        val c = controller()
        c.pin(TileTarget.Link("https://example.org/atlas", "Atlas"))
        settle(context)
        compose.setContent { ListHome(c, home) }
        compose.onNodeWithText("Atlas").performClick()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals("https://example.org/atlas", started.dataString)
    }

    private fun install(packageName: String) = installApp(context, packageName)
}
