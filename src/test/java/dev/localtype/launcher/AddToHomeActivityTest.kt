/*
 * Drives AddToHomeActivity under Robolectric with shared-text and pin-shortcut intents, clicks its
 * buttons and checks what reaches the stored home layout. Each test clears the process-wide
 * HomePersistence first. storedLayout clears it again before reading, so what it returns comes
 * from the files and not from the activity's in-memory copy. The until helper polls because saving
 * finishes on the store's own thread. The pin tests flip a captured flag after the activity
 * starts, so the request turns invalid between showing the prompt and accepting it.
 */
package dev.localtype.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.PinItemRequest
import android.content.pm.ShortcutInfo
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.HomeLayout
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.LayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** AddToHomeActivity puts a shared link or a requested shortcut on the home once it's confirmed. */
@RunWith(RobolectricTestRunner::class)
class AddToHomeActivityTest {
    /**
     * An empty rule: Robolectric builds the activities, and the rule only finds their compositions
     * and waits on them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    // HomePersistence keeps one instance a process; each test starts from its own empty files.
    @Before
    fun forgetStore() {
        // Reflection sets the private static instance field to null, so the next access builds a
        // new HomePersistence.
        HomePersistence::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun start(intent: Intent) =
        Robolectric.buildActivity(AddToHomeActivity::class.java, intent).setup().get()

    private fun share(text: String, subject: String? = null) = start(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject),
    )

    // A pin request for one of this app's shortcuts, valid while [valid] says so.
    private fun pin(valid: () -> Boolean) = start(
        Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(
            LauncherApps.EXTRA_PIN_ITEM_REQUEST,
            PinItemRequest(object : IPinItemRequest.Default() {
                // Both overrides read [valid] at call time, so accept reports false while it is
                // false, as a stale request would.
                override fun isValid() = valid()
                override fun accept(options: Bundle?) = valid()
                override fun getShortcutInfo(): ShortcutInfo =
                    ShortcutInfo.Builder(context, "notes").setShortLabel("Notes").build()
            }, PinItemRequest.REQUEST_TYPE_SHORTCUT),
        ),
    )

    // Runs the main thread and its compositions until [done], while the store's own thread does
    // its part.
    private fun until(done: () -> Boolean) {
        // Up to 500 rounds of idling plus a 10 ms sleep, so about five seconds of sleeping before
        // it gives up.
        repeat(500) {
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("never came to pass")
    }

    // The home layout as it is stored, read back by a new HomePersistence.
    private fun storedLayout(): HomeLayout {
        forgetStore()
        var layout: HomeLayout? = null
        // The callback fires once the fresh store has loaded, and until polls for it.
        LayoutStore(context).persistence.snapshotWhenReady { layout = it.layout }
        until { layout != null }
        return layout!!
    }

    @Test
    fun sharedLinkConfirmedLandsInTheStoredHome() {
        // The link is taken from inside the text without the trailing full stop, the subject is
        // stored with it, and the tile is looked up by its link: key.
        val activity = share("Have a look: https://example.com/page.", "An example")
        compose.onNodeWithText("Add").performClick()
        until { activity.isFinishing }
        assertEquals(
            Tile(TileTarget.Link("https://example.com/page", "An example")),
            storedLayout().entry("link:https://example.com/page"),
        )
    }

    @Test
    fun requestedShortcutConfirmedLandsInTheStoredHome() {
        val activity = pin { true }
        compose.onNodeWithText("Add “Notes” to your home screen?").assertExists()
        compose.onNodeWithText("Add").performClick()
        until { activity.isFinishing }
        val tile = storedLayout().tiles.single()
        assertEquals("Notes", (tile.target as TileTarget.Shortcut).label)
    }

    @Test
    fun cancelLeavesTheHomeUnchanged() {
        val before = storedLayout()
        val activity = share("https://example.com/page")
        compose.onNodeWithText("Cancel").performClick()
        // Cancel finishes the activity at once, with no wait for the store.
        assertTrue(activity.isFinishing)
        assertEquals(before, storedLayout())
    }

    @Test
    fun textWithoutALinkIsRefused() {
        // Text with no link ends the activity during setup, with no click.
        assertTrue(share("no link here", "Notes").isFinishing)
        assertEquals(HomeLayout(), storedLayout())
    }

    @Test
    fun pinRequestNoLongerValidAddsNothingAndItsAdditionCanBeDiscarded() {
        var valid = true
        val activity = pin { valid }
        valid = false
        compose.onNodeWithText("Add").performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(
            "An unfinished shortcut needs a new Add to home request from its app. Your home is kept.",
            ShadowToast.getTextOfLatestToast(),
        )
        // The failed accept keeps the activity open, so the request can be dropped or tried again.
        assertFalse(activity.isFinishing)
        compose.onNodeWithText("Discard unfinished addition").performClick()
        until { activity.isFinishing }
        assertEquals("Unfinished home addition cleared.", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeLayout(), storedLayout())
    }

    @Test
    fun aRequestValidAgainAddsTheShortcutAndLeavesNoNotice() {
        var valid = true
        val activity = pin { valid }
        valid = false
        compose.onNodeWithText("Add").performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        valid = true
        compose.onNodeWithText("Add").performClick()
        until { activity.isFinishing }
        // This reads through the same HomePersistence the activity used, so the snapshot's failure
        // field shows whether the earlier rejected accept left an error behind.
        var stored: HomePersistence.Snapshot? = null
        HomePersistence.of(context).snapshotWhenReady { stored = it }
        until { stored != null }
        assertEquals("Notes", (stored!!.layout.tiles.single().target as TileTarget.Shortcut).label)
        assertEquals(null, stored!!.failure)
    }
}
