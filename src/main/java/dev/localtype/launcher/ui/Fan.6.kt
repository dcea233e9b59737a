package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile

// Start padding of a rail row.
private val RAIL_INNER: Dp = GestureLimits.EdgeKeepOut

// End padding of a rail row.
private val RAIL_EDGE: Dp = 0.dp

@Composable
private fun RailRow(
    controller: HomeController,
    name: String,
    tiles: List<Tile>,
    row: Float,
    firsts: Boolean,
    nameStyle: TextStyle,
    firstStyle: TextStyle,
    isOpen: Boolean,
    windowed: Boolean,
    edgeKeep: Float,
    rtl: Boolean,
    onPlaced: (LayoutCoordinates) -> Unit,
    onTap: () -> Unit,
    onScroll: (Int) -> Unit,
    onClaim: () -> Float,
    onDrag: (Float, Float, Float) -> Unit,
    onRelease: () -> Unit
) {
    val density = LocalDensity.current
    val touch = LocalTouch.current
    // The gesture reads these through State, so pointerInput (keyed on rtl only) isn't
    // restarted when they change.
    val keepState = rememberUpdatedState(edgeKeep)
    val claimState = rememberUpdatedState(onClaim)
    val dragState = rememberUpdatedState(onDrag)
    val releaseState = rememberUpdatedState(onRelease)
    // With firsts on, the first tile gets its own line below the name, and the name line
    // takes half the row height.
    val tile = if (firsts) tiles.firstOrNull() else null
    // row is in pixels. With a first tile each of the two lines gets half as its minimum, so 120
    // px gives 60 px per line and the pair still fills one row. With no tiles, tile is null even
    // when firsts is on, and the name line keeps the whole row.
    val rowFirst = if (tile != null) row / 2 else row
    val rowDp = density.toDp(rowFirst)
    // Only a size of exactly 1 is singular; an empty group reads as "0 apps".
    val appCount = if (tiles.size == 1) "1 app" else "${tiles.size} apps"
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a first tile the name sits at the bottom of its line, directly above the tile
        // caption; otherwise it is centred vertically.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = rowDp)
                .semantics {
                    contentDescription = name
                    // Screen readers hear the app count, plus whether the row is fanned out.
                    stateDescription = if (isOpen) "$appCount, fanned out" else appCount
                    // While windowed, custom actions let a screen reader step through the row's apps.
                    if (windowed) {
                        customActions = listOf(
                            CustomAccessibilityAction("Later apps") { onScroll(1); true },
                            CustomAccessibilityAction("Earlier apps") { onScroll(-1); true },
                        )
                    }
                }
                .pointerInput(rtl) {
                    // Computed inside pointerInput because its scope is a Density, so the pixel
                    // value follows the screen; at density 2.5 this is 20 px.
                    val toPx = 8.dp.toPx()
                    // awaitEachGesture runs railRowGesture again for every new gesture, and each
                    // run reads the current callbacks and edge keep-out through the State holders.
                    awaitEachGesture { railRowGesture(rtl, touch, toPx, keepState, claimState, dragState, releaseState) }
                }
                .tappable(onTap, if (isOpen) "put its apps away" else "fan out its apps", { controller.editGroup(name) }, "edit group")
                .padding(start = RAIL_INNER, top = 2.dp, end = RAIL_EDGE, bottom = 2.dp),
            contentAlignment = if (tile != null) Alignment.BottomEnd else Alignment.CenterEnd
        ) {
            // onPlaced gets the coordinates of the name text, not of the whole row. Up to two
            // lines, with heading-style breaks, no hyphenation and an ellipsis after that.
            BasicText(
                name,
                Modifier.onGloballyPositioned(onPlaced),
                style = nameStyle.copy(lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // The first tile: a tap opens it, a long press shows its sheet.
        if (tile != null) Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = rowDp)
                .semantics {
                    text = AnnotatedString(controller.label(tile))
                    customActions = tileActions(controller, tile, false)
                }
                .tappable({ controller.open(tile) }, "open", { controller.sheet = Sheet.ForTile(tile) }, "more actions")
                .padding(start = RAIL_INNER, top = 0.dp, end = RAIL_EDGE, bottom = 4.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            // The caption is hidden from semantics; the surrounding Box carries the label as text.
            BasicText(
                controller.label(tile),
                Modifier.clearAndSetSemantics { },
                style = firstStyle,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
