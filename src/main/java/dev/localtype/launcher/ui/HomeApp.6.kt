package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.system.HomeSettings
import java.util.Locale

/** Whether the home swipes are taken anywhere on the screen; true unless provided otherwise. */
val LocalSwipesAnywhere: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Whether the home is shown in its split layout; false unless provided otherwise. */
val LocalSplitHome: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val SPLIT_GUTTER = 0f

/**
 * The split frame: a left column (40%) with the scrolling readouts and the
 * bar beneath them, and a right box (60%) holding the main content and an
 * optional overlay. [band] records the placement of the row and of the
 * scrolling column.
 */
@Composable
private fun homeFrameContent(
    band: SwipeBand,
    controller: HomeController,
    host: HomeHost,
    barContent: @Composable () -> Unit,
    topContent: @Composable (Modifier, LocationStatus?) -> Unit,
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
                HintLine(controller, up = true, ink = hintVisible)
                bottomContent()
            }
            // Outside the weighted column, so the bar does not scroll with the readouts.
            HomeBar(controller, host, content = barContent)
        }
        Box(modifier = Modifier.weight(0.6f).fillMaxHeight()) {
            // Box draws later children above earlier ones, so the overlay, when present, sits over
            // the main content.
            mainContent()
            overlay?.invoke(this)
        }
    }
}

/** The swipe layout for the controller's shown variant, rose style and radial shape. */
val HomeController.swipesHome: HomeSwipes.Home
    get() = HomeSwipes.of(
        shownVariant, roseStyle, radialShape == HomeSettings.RadialShape.DIAL,
    )

/** Whether the swipes of [swipesHome] are taken anywhere on the screen. */
val HomeController.swipesAnywhere: Boolean
    get() = swipesHome.anywhere

/** Worded clock faces are only used when the default language is English. */
fun worded(c: HomeController): Boolean =
    c.clockSetup.face.worded && Locale.getDefault().language == "en"

/** The clock setup as shown, depending on whether the default language is English. */
fun shownClock(c: HomeController): ClockSetup = c.clockSetup.shown(
    Locale.getDefault().language == "en",
)
