package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.GroupRoutes
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings

/** The stroke for line [index]: even lines are thicker, and lines 2 and 3 of every four are dashed. */
fun Density.lineStyle(index: Int): LineStyle = LineStyle(
    width = (if (index % 2 == 0) 3.dp else 1.5f.dp).toPx(),
    dash = if ((index % 4) >= 2) floatArrayOf(9.dp.toPx(), 5.dp.toPx()) else null,
)

/** A line's stroke color and the color of its letter. */
data class LineColor(
    val line: Color,
    val letter: Color,
)

/** Line and letter colors for each line, or null where the line has no hue. */
@Composable
fun lineColors(c: HomeController, lines: List<Pair<String, List<Tile>>>): List<LineColor?> {
    val palette = LocalPalette.current
    val names = lines.map { it.first }
    // Colors are recomputed only when the line names, color mode or palette change. Changes to a
    // line's tiles alone reuse the cached list.
    return remember(names, c.colors, palette) {
        names.map { name ->
            lineHue(c, name)?.let {
                val (line, letter) = GroupRoutes.lineColors(it, palette.background.toArgb(), palette.text.toArgb())
                LineColor(Color(line), Color(letter))
            }
        }
    }
}

/** One color per stop, kept readable against the background; only in the apps color mode. */
@Composable
fun stopColors(c: HomeController, lines: List<Pair<String, List<Tile>>>): List<List<Color?>> {
    // Returning an empty list here means no stop looks are loaded outside the apps mode.
    if (c.colors != HomeSettings.Colors.APPS) return emptyList()
    val background = LocalPalette.current.background.toArgb()
    return lines.map { (name, tiles) ->
        tiles.map { tile ->
            key(tile.key) {
                val usable = hueOf(c, name, rememberLook(c, tile, 24.dp))
                usable?.let { Color(Hues.readable(it, background, 3.0)) }
            }
        }
    }
}

/** Lists the lines, each under its heading with its stops beneath.
 *
 *  [only] shows just that line, with a back action that calls [onBack]. With [icons], each stop
 *  shows its marks for the line next to its label. */
@Composable
fun LinesList(
    c: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    note: String?,
    only: String? = null,
    onBack: () -> Unit = {},
    icons: Boolean = false,
) {
    val palette = LocalPalette.current
    val scroll = rememberScrollState()
    val thresholdPx = with(LocalDensity.current) { 96.dp.toPx() }
    BoxWithConstraints(
        Modifier.fillMaxSize().padding(horizontal = 24.dp)
            // Overscrolling past an end swipes the home screen in that direction.
            .pastEnds(scroll, thresholdPx, c::swipe),
        Alignment.TopStart,
    ) {
        // The content fills at least the visible height.
        val full = maxHeight
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth()
                // Scrolling is only enabled when there is something to scroll.
                .verticalScroll(scroll, enabled = scroll.maxValue > 0),
        ) {
            Column(
                Modifier.fillMaxWidth().heightIn(min = full).padding(vertical = 8.dp),
            ) {
                if (note != null) Note(note, Modifier.padding(bottom = 8.dp))
                if (only != null) {
                    QuietAction("Every line", onClick = { onBack() })
                }
                val lineMarks = lineColors(c, lines)
                val stopMarks = stopColors(c, lines)
                lines.forEachIndexed { index, (line, stops) ->
                    if (only != null && line != only) return@forEachIndexed
                    // Gaps go only between lines in the full list. A single shown line gets none.
                    if (index > 0 && only == null) Spacer(Modifier.height(12.dp))
                    // Outside the apps color mode stopMarks is empty, so getOrNull gives null for
                    // every stop and the tick falls back to the line color.
                    val mark = lineMarks.getOrNull(index)
                    LineHeading(c, index, line, mark)
                    stops.forEachIndexed { position, tile ->
                        StopRow(
                            c, tile, index, last = position == stops.lastIndex,
                            line = mark?.line, mark = stopMarks.getOrNull(index)?.getOrNull(position),
                            group = line.takeIf { icons },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A line's heading: the line's letter in a circle on the line, then its name. The row is at least
 * 48dp tall and is announced as a heading.
 */
@Composable
private fun LineHeading(controller: HomeController, index: Int, line: String, color: LineColor? = null) {
    val palette = LocalPalette.current
    val size = 26.dp * controller.size.scale
    // The heading and every stop of a line use the same index, so they share one stroke width and
    // dash.
    val style = with(LocalDensity.current) { lineStyle(index) }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .semantics(mergeDescendants = true) { heading() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.width(size).heightIn(min = 48.dp).drawBehind {
                // Filled circle in the line color, or an outlined one without it.
                val dot = size.toPx() / 2
                val center = Offset(this.size.width / 2, this.size.height / 2)
                if (color != null) drawCircle(color.line, dot, center)
                else drawCircle(
                    palette.text, dot - 0.75f.dp.toPx(), center, style = Stroke(1.5f.dp.toPx())
                )
                // The line runs on from the bottom of the circle to the bottom of the row.
                drawSegment(Offset(center.x, center.y + dot), Offset(center.x, this.size.height), style, color?.line ?: palette.text)
            },
            contentAlignment = Alignment.Center,
        ) { BasicText(GroupRoutes.letter(index), style = Type.label.scaled(0.9f).copy(color = color?.letter ?: palette.text, textAlign = TextAlign.Center)) }
        Spacer(Modifier.width(12.dp))
        BasicText(line, style = Type.title.copy(color = palette.text))
    }
}

/** A stop on a line: the line segment with a tick at the start edge, then the tile's label. Tapping
 *  opens the tile; the secondary action opens its sheet. */
@Composable
private fun StopRow(
    controller: HomeController,
    tile: Tile,
    index: Int,
    last: Boolean,
    line: Color? = null,
    mark: Color? = null,
    group: String? = null,
) {
    val palette = LocalPalette.current
    // This is the same width as the heading's circle, so the stop's line runs through the circle's
    // center.
    val size = 26.dp * controller.size.scale
    val style = with(LocalDensity.current) { lineStyle(index) }
    val stop = palette.text
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .semantics { customActions = tileActions(controller, tile, true) }
            .tappable(
                { controller.open(tile) },
                "open",
                { controller.sheet = Sheet.ForTile(tile) },
                "more actions",
            )
            .drawBehind {
                // The line's and the mark's x-center: the start edge, which RTL mirrors.
                val x = if (layoutDirection == LayoutDirection.Rtl) this.size.width - size.toPx() / 2 else size.toPx() / 2
                // On the last stop the line ends half a stroke below the row's middle rather than
                // at the tick's center, so the butt end doesn't stop short of the tick. For a 3dp
                // line that is 1.5dp below the middle.
                drawSegment(Offset(x, 0f), Offset(x, if (last) style.width / 2 + this.size.height / 2 else this.size.height), style, line ?: stop)
                // The tick is at least 2dp thick so it stays visible on 1.5dp lines. It takes the
                // stop's own color first, then the line's, then the text color.
                drawLine(
                    mark ?: line ?: stop, Offset(x, this.size.height / 2),
                    Offset(x + if (layoutDirection == LayoutDirection.Rtl) (-6).dp.toPx() else 6.dp.toPx(), this.size.height / 2),
                    strokeWidth = maxOf(style.width, 2.dp.toPx()),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle's width plus 12dp matches the heading's circle box and spacer, so stop labels
        // line up under the line name.
        Spacer(Modifier.width(size + 12.dp))
        // With a group, the tile's marks come before its label.
        if (group == null) Lines(controller.label(tile), Type.row.copy(color = palette.text), Modifier.padding(vertical = 6.dp))
        else Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
            ListMarks(controller, tile, group, nameMarkHeight(Type.row))
            Lines(controller.label(tile), Type.row.copy(color = palette.text))
        }
    }
}

private fun DrawScope.drawSegment(from: Offset, to: Offset, style: LineStyle, color: Color) {
    // No segment is drawn when the end is at or above the start. This happens in a heading when
    // the scaled circle reaches the bottom of the row.
    if (to.y <= from.y) return
    drawLine(color, from, to, strokeWidth = style.width, cap = StrokeCap.Butt, pathEffect = style.dash?.let { PathEffect.dashPathEffect(it) })
}
