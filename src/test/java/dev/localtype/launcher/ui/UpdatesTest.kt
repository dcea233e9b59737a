/*
 * Robolectric tests of the update check. Each test starts a ReleaseFeedServer that announces a
 * version code, name and processor list, then points the system property launcher.updates.url at
 * it. check() builds Updates for an install of 1.7 (code 7), runs a non-quiet check to the end and
 * settles. The tests compare the resulting status text and, after observe(), the notice flag. One
 * test goes through the settings screen instead and waits for the "Update available" notice to
 * appear and then leave.
 */
package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.stubs.ReleaseFeedServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check against the stand-in release feed, and the notice it leads to. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every feed a test creates is kept here, including a second feed in the same test, so that
     * stop() closes all of them.
     */
    private val feeds = ArrayList<ReleaseFeedServer>()

    @After fun stop() {
        feeds.forEach { it.close() }
        // The property is cleared so that a later test does not read the address of a closed feed.
        System.clearProperty("launcher.updates.url")
    }

    /** Points the update check at a feed announcing [code]. */
    private fun feed(code: Int, name: String, abis: List<String> = emptyList(), pack: String = "locallauncher") {
        val feed = ReleaseFeedServer(code, name, abis).also { feeds += it }
        // Replaces "locallauncher" in the feed's address with pack. With the default, the address
        // is unchanged; with another value, the check asks a path the feed does not serve.
        System.setProperty("launcher.updates.url", feed.address.replace("locallauncher", pack))
    }

    /** This install is 1.7 (7); a check by hand. */
    private fun check(): Updates {
        val updates = Updates(HomeSettings(context), installedCode = 7, installedName = "1.7")
        runBlocking { updates.check(quiet = false) }
        settle(context)
        return updates
    }

    @Test
    fun openingSettingsShowsANewerReleaseUntilNotNow() {
        // Code 1,000,000 is far above the installed 7, so the release counts as newer.
        feed(1_000_000, "99.0")
        startHome()
        openSettings(compose)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Update available")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Not now").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Update available")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theSameVersionIsUpToDate() {
        // The same code and name as the install, so there is nothing to offer.
        feed(7, "1.7")
        val updates = check()
        assertEquals("This is the newest version.", updates.status)
        updates.observe()
        assertFalse(updates.notice)
    }

    @Test
    fun aReleaseForAnotherProcessorOrNoFeedShowsNoNotice() {
        // Code 9 is newer than 7, but the only listed processor is "mips", so the release does not
        // apply to this device.
        feed(9, "1.9", abis = listOf("mips"))
        val other = check()
        assertEquals("Version 1.9 is out, but not for this phone's processor.", other.status)
        other.observe()
        assertFalse(other.notice)
        // The new feed replaces the property, while the first feed stays in feeds until stop()
        // closes it.
        feed(9, "1.9", pack = "another")
        assertEquals("The download page couldn't be reached.", check().status)
    }
}
