package dev.localtype.launcher.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Home looks, part 3: Paths (a slide toward a slice or a tap on its name starts its app; back to the
 * middle starts nothing), Draw, Mandaza and the sets you make.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class LooksPart3Test {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val atlas = ComponentName("org.example.atlas", "org.example.atlas.Main")

    /** The home on [look], chosen in the settings with motion reduced, over the apps named. */
    private fun home(look: HomeSettings.Variant, vararg apps: String): HomeController {
        val (_, c) = startHome(*apps.map { "org.example.${it.lowercase()}" }.toTypedArray()) {
            variant = look
            motion = HomeSettings.Motion.REDUCED
        }
        compose.waitForIdle()
        return c
    }

    private fun pie(vararg apps: String) = home(HomeSettings.Variant.PATHS, *apps)

    /** The resting pie's middle, amid its slices' names and clear of them (a press on a name is that name's own). */
    private fun pieMiddle(): Offset {
        val names = compose.onAllNodes(hasContentDescription("org.example.atlas") or hasContentDescription("Empty"))
            .fetchSemanticsNodes().map { it.boundsInRoot }
        return Offset((names.minOf { it.left } + names.maxOf { it.right }) / 2, (names.minOf { it.top } + names.maxOf { it.bottom }) / 2)
    }

    private fun started(): ComponentName? = shadowOf(context as Application).nextStartedActivity?.component

    @Test
    fun aSlideTowardTheTopSliceStartsItsApp() {
        pie("Atlas")
        // Held still first, the pie opens round the press; resting on the top slice before the
        // lift opens it.
        val middle = pieMiddle()
        compose.onRoot().performTouchInput {
            down(middle)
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
        val middle = pieMiddle()
        compose.onRoot().performTouchInput {
            down(middle)
            advanceEventTime(400)
            moveBy(Offset(0f, -120f))
            moveTo(middle)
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
        val c = home(HomeSettings.Variant.FILTER, "Atlas", "Notes")
        c.addSet(SetKind.TAGS, "Maps")
        c.toggleInSet(SetKind.TAGS, "Maps", app(c, "Atlas"))
        settle(context)
        compose.onNodeWithContentDescription("Tag: Maps").performClick()
        compose.onNodeWithText(named(c, app(c, "Atlas"))).performClick()
        assertEquals(atlas, started())
    }

    @Test
    fun aTrailLinkLeadsToTheLinkedApp() {
        val c = home(HomeSettings.Variant.TRAIL, "Atlas", "Notes")
        c.pin(app(c, "Atlas"))
        c.toggleInSet(SetKind.LINKS, app(c, "Atlas").key, app(c, "Notes"))
        settle(context)
        compose.onNodeWithContentDescription("Related to ${named(c, app(c, "Atlas"))}").performClick()
        compose.onNodeWithText(named(c, app(c, "Notes"))).performClick()
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Main"), started())
    }

    @Test
    fun anAppHeldInAllAppsIsAddedToTheTrail() {
        val c = home(HomeSettings.Variant.TRAIL, "Atlas")
        compose.onNodeWithText("All apps").performClick()
        compose.onNodeWithText(named(c, app(c, "Atlas"))).performTouchInput { longClick() }
        compose.onNodeWithText("Add to home").performScrollTo().performClick()
        settle(context)
        c.goHome()
        compose.onNodeWithContentDescription("Link an app to ${named(c, app(c, "Atlas"))}").assertExists()
    }

    @Test
    fun aPersonOpensTheirAppsAndOneStarts() {
        val c = home(HomeSettings.Variant.PEOPLE, "Atlas", "Notes")
        c.addSet(SetKind.PEOPLE, "Ana")
        c.toggleInSet(SetKind.PEOPLE, "Ana", app(c, "Atlas"))
        settle(context)
        compose.onNodeWithText("Ana").performClick()
        compose.onNodeWithText(named(c, app(c, "Atlas"))).performClick()
        assertEquals(atlas, started())
    }

    @Test
    fun aMandazaGroupTapThenARowTapStartsItsApp() {
        // Mandaza is retired: it shows where experiments are on.
        experimentsOn()
        val c = home(HomeSettings.Variant.MANDAZA, "Atlas")
        val group = c.lines.single().first
        // The mandala is made away from the main thread before its petals take taps.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(group).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(group).performClick()
        compose.onNodeWithText(named(c, app(c, "Atlas"))).performClick()
        assertEquals(atlas, started())
    }

    // A Z, as the finger draws it on the page, in pixels from the middle.
    private val zed = listOf(Offset(-50f, -50f), Offset(50f, -50f), Offset(-50f, 50f), Offset(50f, 50f))

    /** Draws [points] through the middle of [on]'s node, then lets the drawing be read and matched. */
    private fun draw(on: SemanticsNodeInteraction, points: List<Offset>) {
        on.performTouchInput {
            down(center + points.first())
            for (i in 1 until points.size) for (k in 1..8) moveTo(center + lerp(points[i - 1], points[i], k / 8f))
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

    /** The Draw home with Atlas on it, taught a Z the user's way: the tile held in the tile list, "Teach a drawing", the Z drawn on the pad and saved. */
    private fun taughtZed() {
        val c = home(HomeSettings.Variant.DRAW, "Atlas")
        c.pin(app(c, "Atlas"))
        settle(context)
        val name = named(c, app(c, "Atlas"))
        compose.onNodeWithContentDescription("Show tiles").performClick()
        compose.onNodeWithText(name).performTouchInput { longClick() }
        compose.onNodeWithText("Teach a drawing").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Drawing pad for $name").fetchSemanticsNodes().isNotEmpty() }
        draw(compose.onNodeWithContentDescription("Drawing pad for $name"), zed)
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { c.screen == Screen.Home }
    }

    @Test
    fun aStrokeLikeATaughtDrawingStartsItsTile() {
        taughtZed()
        draw(compose.onNodeWithContentDescription("Drawing area. Draw a shape you gave a tile to open it."), zed)
        assertEquals(atlas, started())
    }

    @Test
    fun aStrokeLikeNoDrawingStartsNothing() {
        taughtZed()
        // A ring, nothing like the Z.
        draw(compose.onNodeWithContentDescription("Drawing area. Draw a shape you gave a tile to open it."), (0..16).map { Offset(50f * kotlin.math.cos(it * Math.PI / 8).toFloat(), 50f * kotlin.math.sin(it * Math.PI / 8).toFloat()) })
        assertNull(started())
    }

    @Test
    fun anAppPutOnASliceInThePieEditorShowsOnThePie() {
        val c = pie("Atlas", "Birch")
        openSettings(compose)
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("The pie").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Choose what the Top slice opens").performScrollTo().performClick()
        compose.onNodeWithText("org.example.birch").performClick()
        // The pie is written on the storage queue, then the picker goes back to the editor.
        compose.waitUntil(10_000) { settle(context); c.screen == Screen.SettingsPage(SettingsSection.PIE) }
        compose.runOnIdle { c.goHome() }
        // Birch takes the top slice; Atlas, there before, comes off the pie.
        compose.onNodeWithContentDescription("org.example.birch").assertExists()
        compose.onNodeWithContentDescription("org.example.atlas").assertDoesNotExist()
    }
}
