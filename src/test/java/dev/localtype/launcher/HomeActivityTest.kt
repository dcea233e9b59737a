/*
 * Exercises the launcher's home activity under Robolectric through its Compose screens, its key
 * and intent handling, and the controller that startHome returns along with the activity. Tests
 * set settings before the start through the chosen block and act through clicks, swipes and long
 * presses on text nodes. They then read the controller's screen, layout, status or shown variant,
 * or the activity starts Robolectric recorded. Several tests call settle before going home or
 * reading the layout again. Two shadows replace system services: StartingLauncherApps for the
 * whole class and ExpandingStatusBar for the pull-down test, where it records that the shade was
 * asked to expand.
 */
package dev.localtype.launcher

import android.app.Application
import android.app.StatusBarManager
import android.app.role.RoleManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.provider.AlarmClock
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.TodaySettings
import dev.localtype.launcher.ui.Screen
import dev.localtype.launcher.ui.StartingLauncherApps
import dev.localtype.launcher.ui.TodayState
import dev.localtype.launcher.ui.installApp
import java.time.Duration
import dev.localtype.launcher.ui.openSettings
import dev.localtype.launcher.ui.settle
import dev.localtype.launcher.ui.startHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The home as a Home press starts it: the List home, its starter sets, typing, a second Home press, and the jobs run from it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class HomeActivityTest {
    /**
     * The rule starts no activity of its own; it only finds compositions and waits on them.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Takes the next recorded start off Robolectric's queue, so each call sees a start only once;
     * returns null when nothing was started.
     */
    private fun started(): String? = shadowOf(app).nextStartedActivity?.component?.packageName

    /** The home on the settings [chosen] stores, with [pkgs] pinned as a starter set pins them. */
    private fun laidOut(vararg pkgs: String, chosen: HomeSettings.() -> Unit = {}) = startHome(*pkgs, chosen = chosen).also {
        compose.onNodeWithText("Random").performClick()
        compose.waitUntil(5_000) { pkgs.all { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
    }

    /** The home's clock, which taps open the alarms and takes the swipes. */
    private fun clock() = compose.onNode(SemanticsMatcher("taps to open alarms") {
        // The clock is matched by the label of its click action, not by any text.
        it.config.getOrNull(SemanticsActions.OnClick)?.label == "open alarms"
    })

    @Test
    fun anEmptyHomeTakesAStarterSetAndATileTapStartsItsApp() {
        startHome("org.example.atlas")
        compose.onNodeWithText("Random").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("org.example.atlas")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("org.example.atlas").performClick()
        assertEquals("org.example.atlas", started())
    }

    @Test
    fun aKeyTypedOnTheHomeOpensAllAppsWithIt() {
        val (activity, controller) = startHome("org.example.atlas")
        // onKeyDown returns true when the home takes the key, and the typed letter then shows in
        // All apps.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_O, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O)))
        compose.waitForIdle()
        assertEquals(Screen.AllApps, controller.screen)
        compose.onNodeWithText("o").assertExists()
    }

    @Test
    fun aSecondHomePressGoesHomeAndClosesTheBrief() {
        val (activity, controller) = startHome()
        // showBriefing with an empty list still opens the brief, which the second Home press must
        // close.
        val today = TodayState.of(activity)
        today.showBriefing(emptyList())
        controller.screen = Screen.AllApps
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // onNewIntent is protected, so reflection delivers the second Home intent the way the
        // system would deliver it to a running activity.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, home))
        assertFalse(today.briefing)
        assertEquals(Screen.Home, controller.screen)
    }

    @Test
    fun setAsHomeAsksForTheRoleOrOpensTheHomeSettingsWhereNoRoleIsOffered() {
        val (activity, _) = startHome()
        compose.onNodeWithText("Set as home").performClick()
        // With no home role available, the button opens the home settings; once Robolectric offers
        // the role, the same button asks for it through a request for a result.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        compose.onNodeWithText("Set as home").performClick()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aSwipeSetToAnAppInSettingsOpensThatApp() {
        val (_, c) = startHome("org.example.atlas")
        openSettings(compose)
        compose.onNodeWithText("Touch and gestures").performScrollTo().performClick()
        // One "An app" per direction: up, down, left, right.
        compose.onAllNodesWithText("An app")[2].performScrollTo().performClick()
        compose.onNodeWithText("org.example.atlas").performClick()
        settle(app)
        c.goHome()
        // Left is the third of the four choices, so a left swipe on the clock now starts the
        // chosen app.
        clock().performTouchInput { swipeLeft() }
        assertEquals("org.example.atlas", started())
    }

    @Test
    fun aTapOnTheClockOpensTheAlarms() {
        startHome()
        clock().performClick()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aLaunchIsCountedForTheHabitsOnceTheyAreRemembered() {
        laidOut("org.example.atlas") { TodaySettings(app).rememberHabits = true }
        compose.onNodeWithText("org.example.atlas").performClick()
        // waitUntil throws if the launch isn't counted within five seconds, and that serves as the
        // assertion.
        compose.waitUntil(5_000) { HabitBook.of(app).opens().orEmpty().containsKey("org.example.atlas") }
    }

    @Test
    fun theAppSheetUninstallsAndSaysWhenAppInfoCantOpen() {
        val (_, c) = startHome("org.example.atlas")
        compose.onNodeWithText("All apps").performClick()
        compose.onNodeWithText("org.example.atlas").performTouchInput { longClick() }
        compose.onNodeWithText("Uninstall").performScrollTo().performClick()
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        // The uninstall intent's data URI has the package name as its scheme-specific part.
        assertEquals("org.example.atlas", uninstall.data?.schemeSpecificPart)
        compose.onNodeWithText("org.example.atlas").performTouchInput { longClick() }
        compose.onNodeWithText("App info").performScrollTo().performClick()
        // Robolectric's LauncherApps has no App info screen to start.
        assertEquals("App info couldn't be opened on this phone.", c.status)
    }

    @Test
    fun aShortcutOfferedInTheAppSheetIsAddedAsATile() {
        // A context that reports atlas's package name, so the shortcut built with it belongs to
        // that app.
        val publisher = object : ContextWrapper(app) { override fun getPackageName() = "org.example.atlas" }
        shadowOf(app.getSystemService(LauncherApps::class.java)).apply {
            // Without host permission, a launcher can't query other apps' shortcuts.
            setHasShortcutHostPermission(true)
            addDynamicShortcut(ShortcutInfo.Builder(publisher, "new-map").setShortLabel("New map").build())
        }
        val (_, c) = startHome("org.example.atlas")
        compose.onNodeWithText("All apps").performClick()
        compose.onNodeWithText("org.example.atlas").performTouchInput { longClick() }
        // The item reads Add, then the shortcut's label in curly quotes.
        compose.onNodeWithText("Add \u201cNew map\u201d").performScrollTo().performClick()
        settle(app)
        c.goHome()
        compose.onNodeWithText("New map").assertExists()
    }

    @Test
    fun aTileRemovedFromTheHomeComesBackByTheStatusLinesUndoWhoseLineLeavesOnceItsTimeIsUp() {
        val (_, c) = laidOut("org.example.atlas")
        compose.onNodeWithText("org.example.atlas").performTouchInput { longClick() }
        compose.onNodeWithText("Remove from home").performScrollTo().performClick()
        settle(app)
        assertTrue(c.layout.tiles.isEmpty())
        compose.onNodeWithText("Undo").performClick()
        settle(app)
        compose.onNodeWithText("org.example.atlas").assertExists()
        compose.onNodeWithText("Undone.").assertExists()
        // Moves the main looper's clock five seconds on, so the delayed removal of the Undone.
        // line runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.onNodeWithText("Undone.").assertDoesNotExist()
    }

    @Test
    fun theListStandsInForAHomeTheVeryLargeTextDoesntFit() {
        // At double font scale Checker doesn't fit, so shownVariant reports List although Checker
        // was chosen.
        RuntimeEnvironment.setFontScale(2f)
        val (_, c) = startHome("org.example.atlas") { variant = HomeSettings.Variant.CHECKER }
        compose.onNodeWithText("List for now: Checker needs smaller text.").assertExists()
        assertEquals(HomeSettings.Variant.LIST, c.shownVariant)
    }

    @Test
    fun anAppInstalledWhileTheHomeRunsJoinsAllApps() {
        startHome("org.example.atlas")
        compose.onNodeWithText("All apps").performClick()
        installApp(app, "org.example.birch")
        // notifyPackageAdded fires the package-added callback of LauncherApps, which the running
        // home hears.
        shadowOf(app.getSystemService(LauncherApps::class.java)).notifyPackageAdded("org.example.birch")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("org.example.birch")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theWindowLetsTheChosenWallpaperThroughUnlessMinimalIsDrawnLight() {
        // Starts a home with [chosen] applied and reports whether its window carries
        // FLAG_SHOW_WALLPAPER.
        fun shows(chosen: HomeSettings.() -> Unit) = startHome(chosen = chosen).first.also { compose.waitForIdle() }
            .window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER != 0
        // With wallpaper on and the default theme, the flag stays off; with the dark theme, the
        // wallpaper shows through.
        assertFalse(shows { wallpaper = true })
        assertTrue(shows { wallpaper = true; theme = HomeSettings.Theme.DARK })
    }

    @Test
    @Config(shadows = [ExpandingStatusBar::class])
    fun aSwipeDownPullsTheNotificationsAndALeftSwipeDoesNothing() {
        val (_, c) = startHome("org.example.atlas")
        // The clock is short: the swipe runs on past it to go far enough.
        clock().performTouchInput { swipeDown(endY = bottom + 400f) }
        // The statusbar service is fetched by its string name, and its shadow is extracted to see
        // whether expand was called.
        assertTrue(Shadow.extract<ExpandingStatusBar>(app.getSystemService("statusbar")).expanded)
        clock().performTouchInput { swipeLeft() }
        // A left swipe with the default settings changes no screen and starts nothing.
        assertEquals(Screen.Home, c.screen)
        assertEquals(null, started())
    }

    @Test
    fun theListStandsInOnceTalkBackExploresByTouch() {
        val (_, c) = startHome("org.example.atlas") { variant = HomeSettings.Variant.CHECKER }
        // Touch exploration is switched on after the home is up, so the switch to List happens on
        // a running home.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
        compose.onNodeWithText("List for now, while TalkBack is on.").assertExists()
        assertEquals(HomeSettings.Variant.LIST, c.shownVariant)
    }

    @Test
    fun theTileSheetMovesATileLater() {
        val (_, c) = laidOut("org.example.atlas", "org.example.birch")
        val first = c.layout.tiles.first()
        // The tile's text comes from c.label, so the long press lands on the first tile whatever
        // its name.
        compose.onNodeWithText(c.label(first)).performTouchInput { longClick() }
        compose.onNodeWithText("Move later").performScrollTo().performClick()
        settle(app)
        // With two tiles, Move later on the first leaves it last.
        assertEquals(first, c.layout.tiles.last())
    }

    /** StatusBarManager as a phone's: the shade it is asked to pull down is seen as [expanded]. */
    @Implements(StatusBarManager::class)
    class ExpandingStatusBar : ShadowStatusBarManager() {
        /**
         * Set by the shadowed method, so the test can tell the shade was asked to expand.
         */
        var expanded = false

        /**
         * Takes the place of StatusBarManager's method in the tests that use this shadow.
         */
        @Implementation
        protected fun expandNotificationsPanel() { expanded = true }
    }
}
