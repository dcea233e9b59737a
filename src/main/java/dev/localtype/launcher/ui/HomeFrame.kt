package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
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
import dev.localtype.launcher.core.WindowSize
import dev.localtype.launcher.system.HomeSettings
import java.util.Locale

/**
 * The frame every home look draws in: the clock, the tip and the shelf ([under]) above the look's
 * [content], the bar pinned below, an optional [extras] or [field] layer over the look ([fieldWidth]
 * keeps the column clear of it), swipes read through [homeSwipes] and a hold opening the home menu.
 * [scroll] false leaves holds to a look that takes its own drags; [columns] is how many lines the
 * clock may spread to; [fullBleed] lets the column take the whole width. The looks of other versions
 * name the same settings otherwise (selected/focus/face, scrollable, rows/titleLines/hintLines/page/
 * onFast, edgeToEdge/fillsScreen, topbar, sheet): those are read as the same; reads, armExit, scrim
 * and search switch nothing in this frame.
 */
@Composable
fun HomeFrame(
    controller: HomeController,
    host: HomeHost? = null,
    swipes: HomeSwipes.Home = controller.swipesHome,
    extras: (@Composable BoxScope.() -> Unit)? = null,
    topbar: (@Composable () -> Unit)? = null,
    scroll: Boolean = true,
    columns: Int? = null,
    under: @Composable () -> Unit = { TodayShelf(controller) },
    field: (@Composable BoxScope.() -> Unit)? = null,
    fieldWidth: Dp = 0.dp,
    fullBleed: Boolean = false,
    selected: HomeSwipes.Home? = null, focus: HomeSwipes.Home? = null, face: HomeSwipes.Home? = null,
    scrollable: Boolean = scroll, edgeToEdge: Boolean = false, fillsScreen: Boolean = false,
    rows: Int? = null, titleLines: Int? = null, hintLines: Int? = null, page: Int? = null, onFast: Int? = null,
    reads: Boolean = true, armExit: Boolean = false, scrim: Boolean = true, search: Boolean = false,
    sheet: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val c = controller
    val home = selected ?: focus ?: face ?: swipes
    val anywhere = home.anywhere
    val lines = columns ?: rows ?: titleLines ?: hintLines ?: page ?: onFast
    // Remembered so the band keeps its frame across recompositions.
    val band = remember { SwipeBand() }
    val setup = shownClock(c)
    val touch = LocalTouch.current
    val pull = LocalBriefingPull.current
    // A long press anywhere on the page opens the home menu, unless another gesture took the press.
    val holdTap = if (scrollable) Modifier.pointerInput(touch) {
        var armed = true
        detectTapGestures(
            onLongPress = { if (armed) c.sheet = Sheet.Home },
            onPress = { armed = true; if (!tryAwaitRelease()) armed = false },
        )
    } else Modifier
    // When swipes work anywhere no band is passed, so the briefing pull may start anywhere.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onPlaced { band.frame = it }
            .homeSwipes(c, pull, if (anywhere) null else band)
            .then(holdTap),
    ) {
        CompositionLocalProvider(LocalSwipesAnywhere provides anywhere) {
            homeFrameContent(
                framed = fullBleed || edgeToEdge || fillsScreen, band = band, controller = c, host = host,
                barContent = topbar ?: {},
                bodyContent = { mod, real ->
                    Clock(setup, c.align.textAlign, mod, real, c::openAlarms, { c.sheet = Sheet.Home }, { c.sheet = Sheet.Clock })
                },
                compact = lines != null,
                extraContent = under,
                footerContent = sheet ?: content,
                overlayContent = extras ?: field,
                gutter = fieldWidth,
                real = lines,
            )
        }
    }
}

/**
 * The split frame: a left column (40%) with the scrolling readouts and the
 * bar beneath them, and a right box (60%) holding the main content and an
 * optional overlay. [band] records the placement of the row and of the
 * scrolling column.
 */
@Composable
private fun homeFrameSplitContent(
    band: SwipeBand,
    controller: HomeController,
    host: HomeHost?,
    barContent: @Composable () -> Unit,
    topContent: @Composable (Modifier, Int?) -> Unit,
    hintVisible: Boolean,
    bottomContent: @Composable () -> Unit,
    mainContent: @Composable BoxScope.() -> Unit,
    overlay: (@Composable BoxScope.() -> Unit)?,
) {
    // band.column records where the whole row is placed. Its bounds cover both panes, unlike
    // band.band.
    Row(
        modifier = Modifier.fillMaxSize().onPlaced { band.column = it },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weights 0.4 and 0.6 split the whole row width. A 1000 px row gives 400 px here and
        // 600 px to the box, and this column's padding is taken from its own 400 px.
        Column(
            modifier = Modifier
                .weight(0.4f).fillMaxHeight()
                .padding(
                    start = 24.dp,
                    top = 12.dp, bottom = 8.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The readouts scroll together; the bar below stays pinned.
            // Scrolling is only enabled when there is something to scroll.
            val scrollState = rememberScrollState()
            // The weight of 1f gives this column whatever height the bar leaves, so the bar always
            // keeps its full measured height at the bottom. onPlaced comes before verticalScroll,
            // so band.band records the visible viewport rather than the scrolled content.
            Column(
                modifier = Modifier
                    .weight(1f).fillMaxWidth()
                    .onPlaced { band.band = it }
                    .verticalScroll(
                        scrollState,
                        enabled = scrollState.maxValue > 0,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                topContent(Modifier, null)
                HintLine(controller, compact = hintVisible)
                bottomContent()
            }
            // Outside the weighted column, so the bar does not scroll with the readouts.
            HomeBar(controller, host, extra = barContent)
        }
        Box(modifier = Modifier.weight(0.6f).fillMaxHeight()) {
            // Box draws later children above earlier ones, so the overlay, when present, sits over
            // the main content.
            mainContent()
            overlay?.invoke(this)
        }
    }
}

/**
 * Lays out the home frame inside its constraints. When [WindowSize.split] is on,
 * the split content is shown with [LocalSplitHome] set; otherwise a column at the
 * frame width, centred at the top, holds the body, hint, extra and footer content
 * with the [HomeBar] pinned under it.
 */
@Composable
private fun BoxWithConstraintsScope.homeFrameContent(
    framed: Boolean,
    band: SwipeBand,
    controller: HomeController,
    host: HomeHost?,
    barContent: @Composable () -> Unit,
    bodyContent: @Composable (Modifier, real: Int?) -> Unit,
    compact: Boolean,
    extraContent: @Composable () -> Unit,
    footerContent: @Composable BoxScope.() -> Unit,
    overlayContent: @Composable (BoxScope.() -> Unit)?,
    gutter: Dp = 0.dp,
    real: Int? = null,
) {
    // Split is decided from this frame's max constraints, not from the screen size.
    val metrics = WindowSize(maxWidth.value, maxHeight.value)
    if (metrics.split) {
        CompositionLocalProvider(LocalSplitHome provides true) {
            homeFrameSplitContent(
                band, controller, host, barContent, bodyContent, compact,
                extraContent, footerContent, overlayContent,
            )
        }
        // Returning here keeps the single-column layout from being composed as well.
        return
    }
    val frameW = metrics.frameWidthDp(framed)
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxHeight()
            .then(
                if (frameW < metrics.widthDp) Modifier.width(frameW.dp)
                else Modifier.fillMaxWidth()
            )
            .onPlaced { band.column = it },
    ) {
        // weight(1f) gives this Box all the height left after the HomeBar and the 8dp spacer,
        // which keeps the bar pinned at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize()) {
                // Only this band (body, hint and extra content) is recorded in band.band. The
                // footer below it is excluded.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onPlaced { band.band = it },
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            // Outside compact mode the body keeps a 120dp minimum height.
                            .then(if (!compact) Modifier.heightIn(min = 120.dp) else Modifier),
                    ) {
                        bodyContent(
                            // The end padding grows with the gutter, never below 24dp.
                            Modifier.padding(start = 24.dp, top = 24.dp, end = maxOf(24.dp, gutter), bottom = 8.dp),
                            real,
                        )
                        HintLine(
                            controller,
                            Modifier.padding(start = 24.dp, end = maxOf(24.dp, gutter), bottom = 8.dp),
                            compact = compact,
                        )
                    }
                    // Extra content gets only the gutter as end padding, without the 24dp floor.
                    Box(Modifier.padding(end = gutter)) { extraContent() }
                }
                // The footer takes whatever height the band leaves inside the weighted Box.
                Box(Modifier.weight(1f).fillMaxWidth()) { footerContent() }
            }
            // The overlay is composed after the inner column in the same Box, so it draws above
            // the body and footer. It gets that Box's scope for alignment.
            overlayContent?.invoke(this)
        }
        HomeBar(controller, host, Modifier.padding(horizontal = 24.dp), barContent)
        Spacer(Modifier.height(8.dp))
    }
}
