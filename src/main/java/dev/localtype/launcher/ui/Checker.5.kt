package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.core.Tile
import kotlin.math.roundToInt

private fun Modifier.drawShade(
    shade: Checker.Shade,
    state: MutableState<Boolean>,
): Modifier = drawWithContent {
    drawContent()
    if (!isPreviewShadowShown(state)) return@drawWithContent
    val o = 4.dp.toPx()
    drawRect(
        color = Color(shade.name),
        topLeft = Offset(o, o),
        size = Size(size.width - o * 2, size.height - o * 2),
        style = Stroke(width = 2.dp.toPx()),
    )
}

private fun onTileTapped(
    previewing: Boolean,
    controller: HomeController,
    tile: Tile,
) {
    if (previewing) controller.sheet = Sheet.ForTile(tile)
}

/** The reading line: exactly one line, the first candidate that fits the width, else the last. */
@Composable
private fun ReadingLine(
    look: SquareLook,
    box: Checker.Box,
    linger: Double,
    grid: Checker.Grid,
    startKey: Int,
    durationMs: Int,
    scroll: ScrollState,
    text: String,
) {
    // With no linger space there is nowhere to put the line.
    if (linger <= 0.0) return
    val reading by remember(box.height, grid, startKey, durationMs) {
        // Scroll is read only inside derivedStateOf, so scrolling recomputes the reading but
        // recomposes only when it changes.
        derivedStateOf { readingFor(grid, startKey, durationMs, box, scroll) }
    }
    val style = look.small.copy(color = look.paperFaint, letterSpacing = 0.em)
    val measurer = rememberTextMeasurer()
    val candidates = Checker.readingLines(reading, text)
    val line = remember(candidates, style, box.width) {
        candidates.firstOrNull {
            // Measured unwrapped, as it is drawn, so the width test matches the rendered line.
            measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= box.width
        } ?: candidates.last()
    }
    BasicText(
        text = line,
        modifier = Modifier
            .at(Checker.Box(box.left, box.bottom + linger - look.smallHeight, box.width, look.smallHeight))
            .clearAndSetSemantics { contentDescription = candidates.first() },
        style = style,
        softWrap = false,
        maxLines = 1,
    )
}

private fun readingFor(
    grid: Checker.Grid,
    startKey: Int,
    durationMs: Int,
    box: Checker.Box,
    scroll: ScrollState,
): Checker.Reading = Checker.reading(
    grid,
    startKey,
    durationMs,
    box.height,
    scroll.value,
)

/**
 * Edges are rounded separately, not the width, so boxes that share an edge also share a pixel;
 * left 10.4 and right 20.6 give 21 - 10 = 11. The size is clamped at 0 because Constraints.fixed
 * rejects negative sizes.
 */
private fun Checker.Box.fixed(): Constraints {
    val left = left.roundToInt()
    val top = top.roundToInt()
    return Constraints.fixed(
        (right.roundToInt() - left).coerceAtLeast(0),
        (bottom.roundToInt() - top).coerceAtLeast(0),
    )
}

private fun MeasureScope.placeAt(
    placeable: Placeable,
    box: Checker.Box,
    constraints: Constraints,
): MeasureResult = layout(constraints.maxWidth, constraints.maxHeight) {
    placeable.place(box.left.roundToInt(), box.top.roundToInt())
}

private fun Modifier.at(box: Checker.Box): Modifier = layout { measurable, constraints ->
    placeAt(measurable.measure(box.fixed()), box, constraints)
}
