package dev.localtype.launcher.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Home looks, part 3: Paths (a slide toward a slice or a tap on its name starts its app; back to the
 * middle starts nothing), Draw, Mandaza and the sets you make.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooksPart3Test.Starting::class])
class LooksPart3Test {
    /** LauncherApps as a phone's: starting an app's main activity is an activity start Robolectric records. */
    @Implements(LauncherApps::class)
    class Starting : ShadowLauncherApps() {
        @Implementation
        protected fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
            ApplicationProvider.getApplicationContext<Context>().startActivity(
                Intent(Intent.ACTION_MAIN).setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private val rules = composeHost()
    @get:Rule val chain = rules.first
    private val compose = rules.second
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")
    private val atlas = ComponentName("org.example.atlas", "org.example.atlas.Main")

    private fun controller(vararg apps: String): HomeController {
        apps.forEach(::install)
        val c = HomeController(Apps(context), LayoutStore(context), HomeSettings(context), {}, {})
        c.reloadApps()
        settle(context)
        return c
    }

    private fun pie(vararg apps: String) = controller(*apps).also { c -> compose.setContent { PieHome(c, host, true) } }

    private fun started(): ComponentName? = shadowOf(context as Application).nextStartedActivity?.component

    @Test
    fun aSlideTowardTheTopSliceStartsItsApp() {
        pie("Atlas")
        // Held still first, the pie opens round the press; resting on the top slice before the
        // lift opens it.
        compose.onRoot().performTouchInput {
            down(center)
            advanceEventTime(400)
            moveBy(Offset(0f, -60f))
            moveBy(Offset(0f, -60f))
            advanceEventTime(400)
            moveBy(Offset.Zero)
            up()
        }
        compose.waitForIdle()
        assertEquals(atlas, started())
    }

    @Test
    fun aSlideBackToTheMiddleStartsNothing() {
        pie("Atlas")
        compose.onRoot().performTouchInput {
            down(center)
            advanceEventTime(400)
            moveBy(Offset(0f, -120f))
            moveTo(center)
            advanceEventTime(400)
            moveBy(Offset.Zero)
            up()
        }
        compose.waitForIdle()
        assertNull(started())
    }

    @Test
    fun aTapOnANameStartsItsApp() {
        val c = pie("Atlas")
        compose.onNodeWithContentDescription(c.label(c.pieTile(c.pieTargets().first())!!)).performClick()
        compose.waitForIdle()
        assertEquals(atlas, started())
    }

    /** An app on the phone, as LauncherApps lists it. */
    private fun install(name: String) {
        val packageName = "org.example.${name.lowercase()}"
        val activity = ActivityInfo().also {
            it.packageName = packageName
            it.name = "$packageName.Main"
            it.nonLocalizedLabel = name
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
}
