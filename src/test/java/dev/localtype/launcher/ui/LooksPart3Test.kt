package dev.localtype.launcher.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.core.Dollar
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.runBlocking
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
        freshInstances()
        apps.forEach(::install)
        return readController(context)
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

    private fun app(c: HomeController, name: String) =
        c.appList.first { it.target.packageName == "org.example.${name.lowercase()}" }.target

    private fun named(c: HomeController, target: TileTarget) = c.label(Tile(target))

    @Test
    fun aFilterTagThenAnAppStartsIt() {
        val c = controller("Atlas", "Notes")
        c.addSet(SetKind.TAGS, "Maps")
        c.toggleInSet(SetKind.TAGS, "Maps", app(c, "Atlas"))
        settle(context)
        compose.setContent { FilterHome(c, host) }
        compose.onNodeWithContentDescription("Tag: Maps").performClick()
        compose.onNodeWithText(named(c, app(c, "Atlas"))).performClick()
        assertEquals(atlas, started())
    }

    @Test
    fun aTrailLinkLeadsToTheLinkedApp() {
        val c = controller("Atlas", "Notes")
        c.pin(app(c, "Atlas"))
        c.toggleInSet(SetKind.LINKS, app(c, "Atlas").key, app(c, "Notes"))
        settle(context)
        compose.setContent { TrailHome(c, host) }
        compose.onNodeWithContentDescription("Related to ${named(c, app(c, "Atlas"))}").performClick()
        compose.onNodeWithText(named(c, app(c, "Notes"))).performClick()
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Main"), started())
    }

    @Test
    fun aPersonOpensTheirAppsAndOneStarts() {
        val c = controller("Atlas", "Notes")
        c.addSet(SetKind.PEOPLE, "Ana")
        c.toggleInSet(SetKind.PEOPLE, "Ana", app(c, "Atlas"))
        settle(context)
        compose.setContent { PeopleHome(c, host) }
        compose.onNodeWithText("Ana").performClick()
        compose.onNodeWithText(named(c, app(c, "Atlas"))).performClick()
        assertEquals(atlas, started())
    }

    // A Z, as the finger draws it on the page, in pixels from the middle.
    private val zed = listOf(Offset(-50f, -50f), Offset(50f, -50f), Offset(-50f, 50f), Offset(50f, 50f))

    private fun drawOnTheHome(points: List<Offset>) {
        compose.onRoot().performTouchInput {
            // Below the clock, in the drawing area.
            val middle = Offset(centerX, height * 0.7f)
            down(middle + points.first())
            for (i in 1 until points.size) for (k in 1..8) moveTo(middle + lerp(points[i - 1], points[i], k / 8f))
            up()
        }
        // The drawing is read after a pause, then matched away from the main thread.
        repeat(10) {
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(30)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    private fun taughtZed(): HomeController {
        val c = controller("Atlas")
        c.pin(app(c, "Atlas"))
        settle(context)
        val drawings = Drawings.of(context)
        val stroke = zed.flatMapIndexed { i, p ->
            if (i == 0) listOf(p) else (1..8).map { k -> lerp(zed[i - 1], p, k / 8f) }
        }.map { Dollar.Point(it.x, it.y) }
        runBlocking {
            drawings.book()
            drawings.save(app(c, "Atlas").key, listOf(Drawing.of(listOf(stroke))!!), null, app(c, "Atlas"), null, false)
        }
        compose.setContent { DrawHome(c, host, true) }
        compose.waitForIdle()
        return c
    }

    @Test
    fun aStrokeLikeATaughtDrawingStartsItsTile() {
        taughtZed()
        drawOnTheHome(zed)
        assertEquals(atlas, started())
    }

    @Test
    fun aStrokeLikeNoDrawingStartsNothing() {
        taughtZed()
        // A ring, nothing like the Z.
        drawOnTheHome((0..16).map { Offset(50f * kotlin.math.cos(it * Math.PI / 8).toFloat(), 50f * kotlin.math.sin(it * Math.PI / 8).toFloat()) })
        assertNull(started())
    }

    private fun install(name: String) = installApp(context, name, "org.example.${name.lowercase()}")
}
