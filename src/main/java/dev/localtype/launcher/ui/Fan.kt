package dev.localtype.launcher.ui

import androidx.compose.animation.core.Easing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.HomeSwipes

// Slip padding, rail geometry, icon gap and edge insets for the fan layout.
private val SLIP_TOP = 12.dp
private val SLIP_BOTTOM = 13.dp
private val SLIP_START = 16.dp
private val SLIP_END = 14.dp
private val RAIL_INNER = 18.dp
private val RAIL_EDGE = 24.dp
private val RAIL_LEAST = 96.dp
private val SLIP_ICON_GAP = 10.dp
private val SLIP_EDGE = 3.dp
private val EDGE_KEEP = 16.dp

/**
 * Adapts Fan.easeOutCubic to the Compose Easing interface so animation specs can use the same
 * curve.
 */
private val EaseOutCubic = Easing { Fan.easeOutCubic(it) }

/**
 * Home · Fan — shows the controller's lines inside the shared home frame,
 * or the empty state when there are none.
 */
@Composable
fun FanHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    HomeFrame(controller, host, HomeSwipes.Home.FAN, fullBleed = true) {
        // Read once so the emptiness check and FanBody receive the same list.
        val lines = controller.lines
        when {
            // Until loading finishes nothing is drawn, so the empty state never shows before the
            // lines arrive.
            !controller.loaded -> Unit
            lines.isEmpty() -> {
                // No lines to show: the empty state sits at the bottom-left.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) { EveryAppEmpty(controller) }
            }

            else -> FanBody(controller, lines, reduceMotion)
        }
    }
}
