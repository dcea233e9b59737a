package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes

// List-style home screen: the scrollable tile list, with a note and starter actions when it is empty.
@Composable
fun ListHome(controller: HomeController, host: HomeHost) {
    val tiles = controller.visibleTiles
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Pixels depend on density: 96dp is 192px at density 2.0.
    val overscrollPx = with(density) { 96.dp.toPx() }
    HomeFrame(controller, host, HomeSwipes.Home.LIST) {
        // Kept across recompositions so pastEnds gets the same callback, renewed only when the
        // controller changes.
        val onPastEnd = remember(controller) { controller::swipe }
        val edges = Modifier.fillMaxSize().padding(horizontal = 24.dp).pastEnds(scroll, overscrollPx, onPastEnd)
        Box(modifier = edges, contentAlignment = controller.align.top) {
            // Scrolling is turned on only when the content is taller than the box (maxValue above
            // 0), so a list that fits does not take drag gestures.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(scroll, enabled = scroll.maxValue > 0),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = controller.align.horizontal,
                ) {
                    StandInLine(controller)
                    // Waits for loaded so the empty note and starter actions do not appear before
                    // the tiles arrive.
                    if (controller.loaded && tiles.isEmpty()) {
                        Note("Nothing here yet. Start with a set of apps, or open All apps and hold an app to add it.", Modifier.padding(vertical = 12.dp))
                        StarterActions(controller, host)
                    }
                    // Tiles get depth 0.78 when worded(controller) holds, otherwise 1.
                    val depth = if (worded(controller)) 0.78f else 1f
                    tiles.forEach { TileRow(controller, it, depth, true) }
                }
            }
        }
    }
}
