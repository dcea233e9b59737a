package dev.localtype.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Tile

// Lays out the stage column of tiles: scrolling, slide offset, each tile's
// drawing, semantics, tap handling, and the name marks with their label.
@Composable
private fun FanColumn(
    controller: HomeController, tiles: List<Tile>, labels: List<String>,
    stageW: Float, prog: Float, rtl: Boolean, open: String,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    // Below 2% progress the column would be almost a whole stage width off screen, so nothing is
    // composed.
    if (prog < 0.02f) return
    // The row's font size in px decides whether the stage counts as narrow.
    val rowEm = with(density) { Type.row.fontSize.toPx() }
    val narrow = Fan.narrow(stageW, rowEm)
    // The row's own type in the palette's text colour; hyphenation only where
    // the stage is narrow.
    val rowText = Type.row.copy(
        color = p.text,
        lineBreak = LineBreak.Heading,
        hyphens = if (narrow) Hyphens.Auto else Hyphens.None,
    )
    // The mark height comes from the same style as the label text, so the marks line up with the
    // label's first line.
    val markH = nameMarkHeight(rowText)
    // The scroll position belongs to one column. Keying the column by it means
    // the next column mounts fresh rather than inheriting another's scroll.
    key(open) {
        // Scrolling is enabled only when the content overflows the column.
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier.fillMaxSize()
                .graphicsLayer {
                    val dir = if (rtl) -1 else 1
                    // The slide offset is the unfilled share of progress times the stage width,
                    // flipped for right-to-left. With stageW 400 and prog 0.25 the column sits 300
                    // px toward the end side; at prog 1 it rests at 0. Set in the graphics layer,
                    // so it moves the drawing without a new layout.
                    translationX = (1f - prog) * stageW * dir
                }
                .background(p.background)
                .verticalScroll(scroll, enabled = scroll.maxValue > 0)
                // Padding is mirrored for right-to-left layouts.
                .absolutePadding(left = if (rtl) 10.dp else 24.dp, right = if (rtl) 24.dp else 10.dp,
                    bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            tiles.forEachIndexed { i, tile ->
                val cell = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .drawBehind { fanColumnDrawBehind(p, i, tiles, this) }
                    .semantics(mergeDescendants = false) {
                        // Labels are read by tile index, so labels must hold at least as many
                        // entries as tiles or this throws.
                        text = AnnotatedString(labels[i])
                        customActions = tileActions(controller, tile, dataToggle = false)
                    }
                    .tappable(
                        onClick = { controller.open(tile) },
                        clickLabel = "open",
                        onLongClick = { fanColumnOpenTile(controller, tile) },
                        longClickLabel = "more actions",
                    )
                    .padding(horizontal = 4.dp, vertical = 10.dp)
                Box(cell, contentAlignment = Alignment.CenterStart) {
                    Row(horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        // Marks come before the label in the row, so they sit at the start side,
                        // which is the right edge in right-to-left layouts.
                        NameMarks(controller, tile, open, markH)
                        // Drawn off the very button it labels: described alone,
                        // the same visual text would be read a second time.
                        BasicText(labels[i], modifier = Modifier.clearAndSetSemantics {}, style = rowText,
                            overflow = TextOverflow.Ellipsis, maxLines = 3)
                    }
                }
            }
        }
    }
}
