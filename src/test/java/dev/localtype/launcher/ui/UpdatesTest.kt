package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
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
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val feeds = ArrayList<ReleaseFeedServer>()

    @After fun stop() {
        feeds.forEach { it.close() }
        System.clearProperty("launcher.updates.url")
    }

    /** This install is 1.7 (7); the feed announces [code]. */
    private fun check(code: Int, name: String, abis: List<String> = emptyList(), pack: String = "locallauncher"): Updates {
        val feed = ReleaseFeedServer(code, name, abis).also { feeds += it }
        System.setProperty("launcher.updates.url", feed.address.replace("locallauncher", pack))
        val updates = Updates(HomeSettings(context), installedCode = 7, installedName = "1.7")
        runBlocking { updates.check(quiet = false) }
        settle(context)
        return updates
    }

    @Test
    fun aNewerReleaseShowsTheNoticeUntilNotNow() {
        val updates = check(8, "1.8")
        val stop = updates.observe()
        compose.setContent { UpdateNotice(updates) {} }
        assertEquals("Version 1.8 is out.", updates.status)
        compose.onNodeWithText("Update available").assertIsDisplayed()
        compose.onNodeWithText("Not now").performClick()
        settle(context)
        assertFalse(updates.notice)
        stop()
    }

    @Test
    fun theSameVersionIsUpToDate() {
        val updates = check(7, "1.7")
        assertEquals("This is the newest version.", updates.status)
        updates.observe()
        assertFalse(updates.notice)
    }

    @Test
    fun aReleaseForAnotherProcessorOrNoFeedShowsNoNotice() {
        val other = check(9, "1.9", abis = listOf("mips"))
        assertEquals("Version 1.9 is out, but not for this phone's processor.", other.status)
        other.observe()
        assertFalse(other.notice)
        assertEquals("The download page couldn't be reached.", check(9, "1.9", pack = "another").status)
    }
}
