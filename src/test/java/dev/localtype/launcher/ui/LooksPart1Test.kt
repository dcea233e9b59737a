package dev.localtype.launcher.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** The looks of part one over a real controller: each shows the apps and its own gesture opens one. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooksPart1Test.Starting::class])
class LooksPart1Test {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val compose = host.second

    /** LauncherApps, which Robolectric leaves without a start, starting the activity as the platform would. */
    @Implements(LauncherApps::class)
    class Starting : ShadowLauncherApps() {
        @Implementation
        protected fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
            RuntimeEnvironment.getApplication()
                .startActivity(Intent(Intent.ACTION_MAIN).setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private companion object {
        const val ATLAS = "org.example.atlas"
        const val BIRCH = "org.example.birch"
    }

    private val home = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")

    /** Shows [look] over a controller that has read [apps]; an app outside the package manager is labeled by its package. */
    private fun show(vararg apps: String, look: @Composable (HomeController, HomeHost) -> Unit): HomeController {
        apps.forEach { installApp(context, it, it) }
        val c = readController(context)
        compose.setContent { look(c, home) }
        compose.waitForIdle()
        return c
    }

    private fun started(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.packageName

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dustListsTheAppsAndATapOpensOne() {
        show(ATLAS, BIRCH) { c, h -> DustHome(c, h, reduceMotion = true) }
        compose.onNode(hasContentDescription(BIRCH, substring = true)).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun dustUnwatchedSaysSoAndOffersTheHabitsSetting() {
        val c = show(ATLAS) { c, h -> DustHome(c, h, reduceMotion = true) }
        waitFor("No dust yet. I haven't been watching.")
        compose.onNodeWithText("Remember my app habits").performClick()
        assertEquals(Screen.SettingsPage(SettingsSection.PRIVACY), c.screen)
    }

    @Test
    fun marblesOpenTheTappedMarbleAndSayWhyTheyAreAlike() {
        show(ATLAS, BIRCH) { c, h -> MarblesHome(c, h, reduceMotion = true) }
        // Habits are off, so the read says nothing is counted and every marble is alike.
        waitFor("For marbles sized by use, turn on Remember my app habits in Settings, Privacy and data.")
        compose.onNodeWithText(ATLAS).performClick()
        assertEquals(ATLAS, started())
    }

    @Test
    fun mobileHangsAGroupsAppsAndOpensTheTappedOne() {
        val c = show(ATLAS, BIRCH) { c, h -> MobileHome(c, h, reduceMotion = true) }
        val group = c.lines.single().first
        compose.onNodeWithText(group).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(BIRCH).performClick()
        assertEquals(BIRCH, started())
    }

    @Test
    fun mobileWithNoAppsSaysSo() {
        show { c, h -> MobileHome(c, h, reduceMotion = true) }
        compose.onNodeWithText("No apps to show yet.").assertExists()
    }

    @Test
    fun shatterBreaksAGroupIntoItsAppsAndOpensTheTappedOne() {
        val c = show(ATLAS, BIRCH) { c, h -> ShatterHome(c, h, reduceMotion = true) }
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(ATLAS).performClick()
        assertEquals(ATLAS, started())
    }

    @Test
    fun shatterClosedAgainPutsTheAppsAway() {
        val c = show(ATLAS, BIRCH) { c, h -> ShatterHome(c, h, reduceMotion = true) }
        compose.onNodeWithText(c.lines.single().first).performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(ATLAS).assertDoesNotExist()
        compose.onNodeWithText(c.lines.single().first).assertExists()
    }
}

/** Installs an app with a launcher activity [label] in package [pkg], as the launcher lists it. */
fun installApp(context: Context, pkg: String, label: String) {
    val app = android.content.pm.ApplicationInfo().apply { packageName = pkg; name = label; flags = 0 }
    val activity = android.content.pm.ActivityInfo().apply {
        packageName = pkg
        name = "$pkg.Main"
        nonLocalizedLabel = label
        applicationInfo = app
        exported = true
    }
    val internal = android.content.pm.LauncherActivityInfoInternal(activity, android.content.pm.IncrementalStatesInfo(false, 1f, 0L), android.os.Process.myUserHandle())
    val info = org.robolectric.util.ReflectionHelpers.callConstructor(
        android.content.pm.LauncherActivityInfo::class.java,
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context::class.java, context),
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.pm.LauncherActivityInfoInternal::class.java, internal),
    )
    shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(android.os.Process.myUserHandle(), info)
}
