package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.HomeSwipes

// Whether swipes work anywhere on the page rather than only inside the swipe band.
private val LocalSwipesAnywhere: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

@Composable fun HomeFrame(
    c: HomeController, host: HomeHost, swipes: HomeSwipes.Home,
    extra: @Composable () -> Unit = {},
    shelf: @Composable () -> Unit = { TodayShelf(c) },
    holdForMenu: Boolean = true,
    // Lines the clock block may spread to; null leaves it to the clock.
    clockLines: Int? = null,
    // Optional rail drawn beside the home, given besideRoom of width.
    beside: (@Composable BoxScope.() -> Unit)? = null,
    besideRoom: Dp = 0.dp,
    // Lets the column take all the width the rail leaves.
    fills: Boolean = false,
    home: @Composable BoxScope.() -> Unit,
) {
    // Remembered so the band keeps its frame across recompositions.
    val band = remember { SwipeBand() }
    val setup = shownClock(c)
    val touch = LocalTouch.current
    val pull = LocalBriefingPull.current
    val anywhere = swipes.anywhere
    val clock: @Composable (Modifier, Int?) -> Unit = { mod, lines ->
        Clock(
            setup, c.align.textAlign, mod, lines, c::nextClock,
            onPreset = { c.sheet = Sheet.Home },
            onOpenClock = { c.sheet = Sheet.Clock },
        )
    }
    // Long press anywhere on the page opens the home sheet while the press is armed.
    val holdTap = if (holdForMenu) Modifier.pointerInput(touch) {
        // Starts fresh whenever touch changes, since pointerInput is keyed on it.
        var armed = true
        detectTapGestures(
            onLongPress = { if (armed) c.sheet = Sheet.Home },
            onPress = {
                armed = true
                // A press taken over by another gesture doesn't count as a hold.
                if (!tryAwaitRelease()) armed = false
            },
        )
    } else Modifier
    // When swipes work anywhere, no band is passed, so homeSwipes isn't held to it; onPlaced still
    // keeps the band's frame current for the layouts.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onPlaced { band.setFrame(it) }
            .homeSwipes(c, pull, if (anywhere) null else band)
            .then(holdTap),
    ) {
        // Nested content reads whether swipes work anywhere on the page.
        CompositionLocalProvider(LocalSwipesAnywhere provides anywhere) {
        LocalHomeLens.current.FrameScope(maxWidth, maxHeight, fills, band, c.style, clockCells(c.style, c.rowHeight), colsOf(c.rowHeight), rowsOf(c.rowHeight))
        ResidentShade(c.shading)
        extra()
        // Keyed on the style so switching styles drops the remembered state of the old layout
        // instead of handing it to the new one.
        key(c.style) {
            // The special style draws no column or grid of its own.
            val ink = inkColor(c.shading, Shade.hairline)
            val dim = inkColor(c.shading, Shade.dim)
            if (beside != null) SideRail(c.style, besideRoom, ink, Modifier.align(Alignment.CenterEnd), content = beside)
            when (c.style) {
                HomeStyle.Column -> AnchoredColumn(band, fills, clock, shelf, clockLines, ink, dim)
                HomeStyle.Grid -> GridHome(c, clock, shelf, clockLines, host, ink, dim)
                HomeStyle.Special -> Unit
            }
            // Drawn after the rail and the style layout, so it sits above both.
            home()
            // Drawn after home so the veil covers it whenever the open sheet is not a home one;
            // closing goes back to the home sheet.
            if (!c.sheet.opensHome) Veil(musicHome = c.builtins.music, onClose = { c.sheet = Sheet.Home })
            if (c.sheet.opensHome && c.style == HomeStyle.Special) CycleShortcuts(c, anywhere)
        }
        } // LocalSwipesAnywhere scope
    }
}
