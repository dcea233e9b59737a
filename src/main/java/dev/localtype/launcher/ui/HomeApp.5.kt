package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.WindowSize

/**
 * True inside the split home layout.
 */
private val LocalSplitHome: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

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
    val metrics = WindowSize(this.maxWidth, this.maxHeight)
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
                            air = compact,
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
