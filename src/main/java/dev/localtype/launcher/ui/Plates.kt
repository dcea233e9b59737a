package dev.localtype.launcher.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes

internal val EASE = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)

// A separate fast-in, settling curve used for drawing, distinct from EASE.
internal val DRAW_EASE = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

// Spacing around the header and the rows, and the minimum touch target size.
private val HEAD_X = 12.dp
private val HEAD_Y = 6.dp
private val ROW_X = 12.dp
private val ROW_Y = 6.dp
private val TARGET = 48.dp

// Insets at the top and bottom of the list, and the widest the table may grow.
private val LIST_TOP = 2.dp
private val LIST_BOTTOM = 6.dp
private val WIDEST_PILE = 560.dp

@Composable
fun PlatesHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // Saved across recreation and handed on to PlatesTable; starts out null.
    val arriveIds = rememberSaveable { mutableStateOf<ArrayList<String>?>(null) }
    HomeFrame(controller, host, HomeSwipes.Home.PLATES, fullBleed = true) {
        // The list is read once, so the emptiness test and the table below see the same list.
        val list = controller.lines
        when {
            // Nothing is drawn until loading finishes; this check must stay ahead of the emptiness
            // test, or the empty message would show briefly before the lines arrive.
            !controller.loaded -> {}
            // The empty-state message sits at the bottom-left corner rather than the top.
            list.isEmpty() -> Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { EveryAppEmpty(controller) }
            else -> PlatesTable(controller, list, reduceMotion, arriveIds)
        }
    }
}
