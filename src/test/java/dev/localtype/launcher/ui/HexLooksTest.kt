package dev.localtype.launcher.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The hex and checker looks: the apps show, and each look's own gesture starts the chosen app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class], qualifiers = "w411dp-h891dp")
class HexLooksTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Shows [content] in an activity of its own, resumed. */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")

    private fun controller(vararg apps: String): HomeController {
        apps.forEach(::install)
        val c = HomeController(Apps(context), LayoutStore(context), HomeSettings(context), {}, {})
        c.reloadApps()
        // The apps are read on a thread of their own; wait, at most ten seconds, until they show.
        val end = System.currentTimeMillis() + 10_000
        while (!(c.loaded && c.appList.size == apps.size) && System.currentTimeMillis() < end) settle()
        return c
    }

    private fun settle() = repeat(2) {
        var done = false
        HomePersistence.of(context).snapshotWhenReady { done = true }
        while (!done) {
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** An app on the phone, as LauncherApps lists it. */
    private fun install(name: String) {
        val packageName = "org.example.${name.lowercase()}"
        val activity = ActivityInfo().also {
            it.packageName = packageName
            it.name = "$packageName.Main"
            it.applicationInfo = ApplicationInfo().also { app -> app.packageName = packageName }
        }
        val states = Class.forName("android.content.pm.IncrementalStatesInfo")
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(
            internalClass,
            ClassParameter.from(ActivityInfo::class.java, activity),
            ClassParameter(states, ReflectionHelpers.callConstructor(states,
                ClassParameter.from(Boolean::class.javaPrimitiveType, false),
                ClassParameter.from(Float::class.javaPrimitiveType, 1f),
                ClassParameter.from(Long::class.javaPrimitiveType, 0L))),
            ClassParameter.from(UserHandle::class.java, Process.myUserHandle()),
        )
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter(internalClass, internal),
        )
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
    }

    private fun started(): ComponentName? =
        shadowOf(context as Application).nextStartedActivity?.component

    @Test
    fun hexGroupsFoldOutTheirAppsAndATapStartsOne() {
        val c = controller("Atlas", "Notes")
        show { HexHome(c, host, true) }
        val (group, tiles) = c.lines.first()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).performClick()
        assertEquals(ComponentName("org.example.atlas", "org.example.atlas.Main"), started())
    }

    @Test
    fun everyAppOnThePlaneStartsWithATap() {
        val c = controller("Atlas", "Notes")
        c.chooseHexShows(HomeSettings.HexShows.EVERY_APP)
        show { HexHome(c, host, true) }
        val tile = c.lines.first().second.single()
        compose.onNodeWithText(c.label(tile)).performClick()
        assertEquals(ComponentName("org.example.atlas", "org.example.atlas.Main"), started())
    }

    @Test
    fun aTapWhileAnAppIsMovingPlacesItThereInsteadOfStartingOne() {
        val c = controller("Atlas", "Notes")
        c.chooseHexShows(HomeSettings.HexShows.EVERY_APP)
        val (atlas, notes) = c.lines.map { it.second.single() }
        c.moving = notes.key
        show { HexHome(c, host, true) }
        compose.onNodeWithText(c.label(atlas)).performClick()
        settle()
        assertEquals(null, started())
        assertEquals(null, c.moving)
        assertTrue(notes.key in c.layout)
    }

    @Test
    fun aCheckerGroupOpensOnItsAppsAndATapStartsOne() {
        val c = controller("Atlas", "Notes")
        show { CheckerHome(c, host, true) }
        val (group, tiles) = c.lines.first()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).performClick()
        assertEquals(ComponentName("org.example.atlas", "org.example.atlas.Main"), started())
    }

    @Test
    fun aSecondTapOnAnOpenGroupFoldsItsAppsBack() {
        val c = controller("Atlas", "Notes")
        show { HexHome(c, host, true) }
        val (group, tiles) = c.lines.first()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).assertExists()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(c.label(tiles.single())).assertDoesNotExist()
    }

    @Test
    fun theOpenCheckerGroupsOwnSquareShowsEveryGroupAgain() {
        val c = controller("Atlas", "Notes")
        show { CheckerHome(c, host, true) }
        val (group, other) = c.lines.map { it.first }
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(other).assertDoesNotExist()
        compose.onNodeWithText(group).performClick()
        compose.onNodeWithText(other).assertExists()
    }
}
