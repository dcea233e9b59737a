/*
 * Tests HomeController with no screen, built over the real Apps, LayoutStore and HomeSettings with
 * empty callbacks. Each change is followed by settle, so the storage queue has run before state is
 * read back. The tests cover the status line and its Undo, swipe actions, a setting read back by a
 * second controller, and a key typed on the home starting a search.
 */
package dev.localtype.launcher.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.SearchSeed
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The controller over the real stores: what it changes is stored, shown and undone. */
@RunWith(RobolectricTestRunner::class)
class HomeControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Settled once on creation so the stores have loaded before a test changes anything.
     */
    private fun controller() =
        HomeController(Apps(context), LayoutStore(context), HomeSettings(context), {}, {}).also { settle() }

    /** Lets the storage queue and the main thread finish, twice over for the work a result asks for. */
    private fun settle() = settle(context)

    /**
     * nanoTime makes each link's address differ, so two links made by one test never share one.
     */
    private fun link(name: String) = TileTarget.Link("https://example.org/$name/${System.nanoTime()}", name)

    @Test
    fun aPinShowsOnTheHomeAndItsUndoTakesItBack() {
        val c = controller()
        val link = link("Atlas")
        c.pin(link)
        settle()
        assertTrue(c.visibleTiles.any { it.key == link.key })
        assertEquals("Atlas is on your home.", c.status)
        c.undoStatus()
        settle()
        assertFalse(link.key in c.layout)
        assertEquals("Undone.", c.status)
    }

    @Test
    fun anUndoOfferedBeforeAnotherChangeLeavesTheHomeAlone() {
        val c = controller()
        val first = link("First")
        val second = link("Second")
        c.pin(first)
        settle()
        // The first pin's undo is kept before the second pin replaces the status line's offer.
        val undoFirst = c.statusUndo!!
        c.pin(second)
        settle()
        // A stale undo is refused rather than removing the first pin, because the layout changed
        // after it was offered.
        undoFirst()
        settle()
        assertTrue(first.key in c.layout && second.key in c.layout)
        assertEquals("Something changed since. Settings, Privacy and data has Undo, a step at a time.", c.status)
    }

    @Test
    fun aSwipeRunsWhatItIsSetTo() {
        val c = controller()
        c.chooseSwipe(HomeSettings.Direction.UP, HomeSettings.SwipeAction.ALL_APPS)
        settle()
        c.swipe(HomeSettings.Direction.UP)
        assertEquals(Screen.AllApps, c.screen)
        // Choosing an app opens the picker; nothing is stored until an app is picked.
        val left = c.swipes.getValue(HomeSettings.Direction.LEFT)
        c.chooseSwipe(HomeSettings.Direction.LEFT, HomeSettings.SwipeAction.APP)
        settle()
        assertEquals(Screen.PickApp(HomeSettings.Direction.LEFT), c.screen)
        // The left swipe keeps the action it had before the picker opened.
        assertEquals(left, c.swipes.getValue(HomeSettings.Direction.LEFT))
    }

    @Test
    fun aChosenSettingIsReadBackFromTheStore() {
        controller().chooseSize(HomeSettings.Size.LARGE)
        settle()
        // A second controller reads LARGE back, showing the choice reached the store and not only
        // the first controller.
        assertEquals(HomeSettings.Size.LARGE, controller().size)
    }

    @Test
    fun aKeyTypedOnTheHomeStartsTheSearchThere() {
        val c = controller()
        // true means the key was taken: the screen switches to All apps and the key is left as a
        // typing seed for the search.
        assertTrue(c.typeToSearch("m"))
        assertEquals(Screen.AllApps, c.screen)
        assertEquals(SearchSeed.Start("m", typing = true), c.takeSearchSeed())
        // Elsewhere the key is left to the screen that has it.
        assertFalse(c.typeToSearch("n"))
    }
}
