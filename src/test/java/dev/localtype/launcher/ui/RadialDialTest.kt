package dev.localtype.launcher.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The half wheel of the Radial home: aimed at a group and pulled out to an app, it starts the app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class RadialDialTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aPullPastTheGroupOntoAnAppAndAStillLiftStartsIt() {
        // Radial is retired: it shows where experiments are on.
        experimentsOn()
        val apps = listOf("atlas", "bramble", "cinder")
        val (_, c) = startHome(*apps.toTypedArray()) {
            variant = HomeSettings.Variant.RADIAL
            radialShape = HomeSettings.RadialShape.DIAL
            motion = HomeSettings.Motion.REDUCED
        }
        compose.waitForIdle()
        val (group, _) = c.lines.single()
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
        assertTrue(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName in apps)
    }

    @Test
    fun aPickedKindStaysPickedWhenTheHomeIsRecreated() {
        experimentsOn()
        val (activity, c) = startHome("atlas", "bramble") {
            variant = HomeSettings.Variant.RADIAL
            motion = HomeSettings.Motion.REDUCED
        }
        compose.waitForIdle()
        val (group, _) = c.lines.single()
        compose.onNodeWithContentDescription(group).performClick()
        compose.onAllNodes(hasContentDescription(group)).assertCountEquals(0)
        // A turn of the screen builds the home again; the picked kind's list stays.
        activity.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("atlas").assertExists()
        compose.onAllNodes(hasContentDescription(group)).assertCountEquals(0)
    }
}
