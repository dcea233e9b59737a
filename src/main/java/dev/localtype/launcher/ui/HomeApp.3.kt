package dev.localtype.launcher.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.TodayReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HomeApp(
    c: HomeController,
    host: HomeHost,
) {
    val context = LocalContext.current

    // Dark follows the system unless the theme forces it.
    val system = isSystemInDarkTheme()
    val dark = when (c.theme) {
        HomeSettings.Theme.SYSTEM -> system
        HomeSettings.Theme.LIGHT -> false
        HomeSettings.Theme.DARK -> true
    }
    val palette = remember(c.look, dark) { Palettes.of(context, c.look, dark) }

    // The wallpaper shows unless Minimal is drawn light; the host learns this
    // through onAppearanceChanged, together with the palette.
    val wallpaper = c.wallpaper && (c.look != HomeSettings.Look.MINIMAL || dark)

    LaunchedEffect(palette, wallpaper) { host.onAppearanceChanged(palette, wallpaper) }

    // Touch exploration is read from the system.
    val exploring = rememberTouchExploration()

    // The stand-in is judged from the variant and the text size scaled by the
    // system font scale.
    val fontScale = LocalDensity.current.fontScale
    // For example, a size scale of 1.2 under a system font scale of 1.5 is judged at 1.8.
    val standIn = HomeText.standIn(HomeText.judged(c.variant, c.hexShows), exploring, c.size.scale * fontScale)
    // Pushed to the controller only once the composition commits, not while it may still be
    // discarded.
    SideEffect {
        c.standIn = standIn
        c.fontScale = fontScale
    }

    // Motion is reduced by the setting or when the system turns animators off.
    val reduced = c.motion == HomeSettings.Motion.REDUCED || !ValueAnimator.areAnimatorsEnabled()

    val outlines = rememberOutlines(c.outlines, exploring, c.resumes)

    val briefingOn = rememberToday().briefing
    val scope = rememberCoroutineScope()
    // Created once with the first briefing state; later changes reach it through settle below
    // rather than by building a new one.
    val breaching = remember { BriefingPull(briefingOn, scope) }

    // Refreshed after every committed composition, not only when the briefing flips.
    SideEffect { breaching.instant = reduced || exploring }
    LaunchedEffect(briefingOn) { breaching.settle(if (briefingOn) 1f else 0f) }

    // App and usage readers, created once and reused for every reordering.
    val narrowing = remember { Apps(context) to TodayReader(context) }
    val today = rememberToday()
    // Most-used order narrows only variants that show every app, and never ARRIVALS or
    // PATERNOSTER.
    val narrowed = c.lineOrder == HomeSettings.LineOrder.MOST_USED && c.variant.everyApp && c.variant != HomeSettings.Variant.ARRIVALS && c.variant != HomeSettings.Variant.PATERNOSTER

    // Forget the clock line's weather once no shown clock uses it.
    val weatherInUse = shownClock(c).weatherInUse
    LaunchedEffect(weatherInUse) { if (!weatherInUse) ClockLineState.of(context).forget() }

    // Runs again on resume and whenever narrowing, habit or usage-access inputs change, cancelling
    // a read still in progress. A null order leaves the current order unchanged.
    LaunchedEffect(c.resumes, narrowed, today.rememberHabits, today.forgets, c.canReadUsage) {
        val (installed, habits) = narrowing
        val order = withContext(Dispatchers.IO) { runCatching { readUseOrder(context, installed, habits, narrowed) }.getOrNull() }
        if (order != null) c.orderRead(order)
    }

    KeepRoseUse(c)
    // Update details are gathered only while a settings screen is shown; elsewhere they are null.
    val updates = if (c.screen == Screen.Settings || c.screen is Screen.SettingsPage) rememberUpdates(c.settings, host.versionCode, host.versionName, host.signingCerts, c.storageReady) else null
    val touch = remember { TouchState(c.repeats) }
    touch.timing = c.touch
    // Touch exploration is shared with the touch state and the controller.
    touch.exploring = exploring
    c.exploring = exploring
    touch.assisted = rememberPointerAssist(c.resumes)

    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalTypeSet provides Faces.of(c.face).scaled(c.size.scale),
        LocalOutlines provides outlines,
        LocalBriefingPull provides breaching,
    ) {
        HomeAppContent(touch, c, wallpaper, palette, briefingOn, breaching, standIn, host, reduced, updates)
    }
}
