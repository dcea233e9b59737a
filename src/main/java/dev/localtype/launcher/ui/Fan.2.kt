package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import dev.localtype.launcher.core.Tile

@Composable
private fun FanBody(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val handOnLeft = handOnLeft(controller)
    // A left hand switches the layout to right-to-left, so start and end placement inside the fan
    // is mirrored.
    val layoutDirection = if (handOnLeft) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Caches up to 64 text layouts between frames.
    val measurer = rememberTextMeasurer(cacheSize = 64)
    val scope = rememberCoroutineScope()

    // Longer-lived lambdas read the reduce-motion preference at their point of use.
    val reduceState = rememberUpdatedState(reduceMotion)
    val reduce by reduceState
    // Remembered without keys: the state and geometry survive changes to lines and reset only when
    // this leaves composition.
    val st = remember { FanState() }
    val geo = remember { FanGeometry() }
    // Only the section titles key the effect below, so changing the tiles inside a line doesn't
    // restart it.
    val sections = lines.map { it.first }

    // Each resume closes the fan.
    LaunchedEffect(controller.resumes) { st.shut() }

    // If the open section is no longer among the lines, close the fan.
    LaunchedEffect(sections) {
        if (st.open != null && st.open !in sections) st.shut()
    }

    // Back closes the fan while it is open.
    BackHandler(enabled = st.open != null) { closeFan(st, scope, touch, reduce) }

    val screenHeightDp = LocalConfiguration.current.screenHeightDp.toFloat()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        FanBodyContent(density, screenHeightDp, controller, palette, sections, lines, measurer, st, geo, scope, touch, reduceState, handOnLeft, haptics, layoutDirection)
    }
}
