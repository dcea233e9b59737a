package dev.localtype.launcher.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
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

/** The half wheel of the Radial home: aimed at a group and pulled out to an app, it starts the app. */
@RunWith(RobolectricTestRunner::class)
class RadialDialTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val chain = host.first
    private val compose = host.second

    @Test
    fun aPullPastTheGroupOntoAnAppAndAStillLiftStartsIt() {
        val c = HomeController(Apps(context), LayoutStore(context), HomeSettings(context), {}, {})
        settle(context)
        val urls = listOf("atlas", "bramble", "cinder").map { "https://example.org/$it" }
        urls.forEach { c.pin(TileTarget.Link(it, it.substringAfterLast('/'))) }
        settle(context)
        val (group, tiles) = c.lines.single()
        val links = tiles.map { (it.target as TileTarget.Link).url }
        compose.setContent { WheelLayer(c, c.lines, true, mutableFloatStateOf(0f)) {} }
        // The group's target sits on its band, straight above the wheel's centre while the group is
        // the only one; pulling straight up leaves the band for the group's fan of apps.
        val band = compose.onNodeWithContentDescription(group).fetchSemanticsNode().boundsInRoot.center
        compose.onNodeWithContentDescription(group).performTouchInput {
            val at = band - compose.onNodeWithContentDescription(group).fetchSemanticsNode().boundsInRoot.topLeft
            down(at)
            for (step in 1..12) {
                advanceEventTime(16)
                moveTo(at - Offset(0f, step * 12.dp.toPx()))
            }
            advanceEventTime(1000)
            up()
        }
        compose.waitForIdle()
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString in links)
    }
}
