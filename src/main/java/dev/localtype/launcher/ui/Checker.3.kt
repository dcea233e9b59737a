package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clipToBounds
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.WindowSize
import dev.localtype.launcher.system.HomeSettings

private val APP_MARK = 24.dp
private val LINE_GAP = 4.dp
private val LEAST = 80.dp
private val WIDEST = 480.dp

/**
 * Content of the board's BoxWithConstraints: the group squares and, when a group
 * is open, its app page, with a reading line where either of them scrolls.
 */
@Composable
private fun BoxWithConstraintsScope.CardBoxBackend(
    controller: HomeController,
    groups: List<Pair<String, List<Tile>>>,
    across: Checker.Across,
    selected: Int,
    pattern: Checker.Pattern,
    dummy: Boolean,
    groupScroll: ScrollState,
    openTravel: Animatable<Float, AnimationVector1D>,
    appsScroll: ScrollState,
    onOpenGroup: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val density = LocalDensity.current
    val areaW = constraints.maxWidth.toDouble()
    val areaH = constraints.maxHeight.toDouble()
    // Horizontal alignment as a fraction of the free width.
    val fx = when (controller.align) {
        HomeSettings.Align.START -> 0.0
        HomeSettings.Align.CENTER -> 0.5
        HomeSettings.Align.END -> 1.0
    }
    val hairline = if (WindowSize(maxWidth, maxHeight).short) 8.dp else 24.dp
    val look = rememberSquareLook(controller)
    val ruleStyle = look.name.copy(fontSize = look.floor.sp)
    val measurer = rememberTextMeasurer(cacheSize = 16)
    // "Hg" spans both ascender and descender, giving a full line height.
    val glyph = measurer.measure("Hg", ruleStyle, maxLines = 1).size.height.toDouble()
    // A square is at least 48dp and tall enough for two title lines plus a gap.
    val floor = maxOf(boardPx(density, 48.dp), glyph * 2 + boardPx(density, 8.dp))
    val contentW = areaW - 2 * boardPx(density, hairline)
    // Width available to the columns, capped at the widest board, in dp.
    val areaDp = with(density) { minOf(contentW, boardPx(density, WIDEST)).toFloat().coerceAtLeast(0f).toDp() }
    val columns = remember(across, groups.size, areaDp) { Checker.columns(across, groups.size, areaDp) }
    // Written after composition commits, so the checker sees the same width the columns were
    // computed from.
    SideEffect { controller.checker.room = areaDp }
    // The least grid side a group square may take.
    val side = Checker.least(columns.shown, boardPx(density, LEAST), boardPx(density, 48.dp))
    val sizes = groups.map { it.second.size }
    val floorPx = floor
    val reading = boardPx(density, LINE_GAP) + look.smallHeight
    val shownColumns = columns.shown
    // The side is not a key, but it follows only from shownColumns and density, which are keys.
    val placed = remember(sizes, areaW, areaH, density, fx, hairline, reading, shownColumns, floorPx) {
        Checker.placeWithLine(
            sizes,
            areaW,
            areaH,
            boardPx(density, hairline),
            boardPx(density, 8.dp),
            side,
            reading,
            fx,
            boardPx(density, WIDEST),
            columns.shown,
            floorPx,
        )
    }
    val grid = placed.grid
    val box = placed.area
    val sidePx = grid.side.toFloat()
    val cardDp = with(density) { sidePx.toDp() }
    val setting = Checker.setting(cardDp.value)
    val names = groups.map { it.first }
    val cardIcons = rememberFit(names, look, sidePx, setting, true, 2, look.largest)
    val openGroup = groups.getOrNull(selected)
    val appList = openGroup?.second ?: emptyList()
    val hued = getListIcons(controller) || getListColors(controller)
    // Room for the app mark beside the name, capped at APP_MARK.
    val nameDp = if (hued) minOf(APP_MARK, with(density) { (0.3f * sidePx).toDp() }) else 0.dp
    // What is left of the mark after one small text line, never negative.
    val nameReach = if (hued) (boardPx(density, nameDp) - look.smallHeight).toFloat().coerceAtLeast(0f) else 0f
    val labels = appList.map { controller.label(it) }
    val appIcons = rememberFit(labels, look, sidePx, setting, false, 3, cardIcons.size, nameReach)
    // Group hues only for the groups pattern.
    val colors = if (pattern == Checker.Pattern.GROUPS) groups.map { groupHue(controller, it.first) } else emptyList()
    // In dummy mode the group board is never drawn; only an open page is.
    if (!dummy) {
        // While a group is open its squares are hidden from accessibility, so only the open page
        // can be reached.
        Box(
            modifier = Modifier.at(box).then(if (placed.scrolls) Modifier.verticalScroll(groupScroll) else Modifier)
                .then(if (openGroup != null) Modifier.clearAndSetSemantics { } else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            Cells(grid, look, Checker.ruled(pattern)) {
                Ruling(placed, groups, look, setting, colors, pattern, density, controller, openGroup, onOpenGroup, sidePx, cardIcons, ruleStyle, floorPx)
            }
        }
    }
    // The grid of the open group, if any.
    val opened = if (openGroup != null) {
        // Keyed on selected as well, so switching groups rebuilds the page.
        remember(appList.size, placed, selected) { Checker.opened(appList.size, placed, grid.ink(selected)) }
    } else {
        null
    }
    if (opened != null) {
        val renderFx = Modifier
            .layout { measurable, constraints ->
                openedPlacement(placed, selected, groupScroll, box, openTravel, measurable, constraints)
            }
            .clipToBounds()
            .then(if (!dummy) Modifier.clearAndSetSemantics { } else Modifier)
            .drawWithContent {
                drawContent()
                // Outline the page while it travels.
                val travel = openTravel.value
                // Strictly between 0 and 1, so neither the closed nor the fully open state is
                // outlined.
                if (travel > 0f && travel < 1f) {
                    // A stroke is centred on its path, so shifting it in by half its width keeps
                    // the whole 1dp line inside the bounds the clip would otherwise cut.
                    val inset = 1.dp.toPx()
                    drawRect(
                        color = look.ink,
                        topLeft = Offset(inset / 2, inset / 2),
                        size = Size(
                            size.width - inset,
                            size.height - inset,
                        ),
                        style = Stroke(inset),
                    )
                }
            }
        Box(
            modifier = renderFx,
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .layout { measurable, constraints ->
                        // The page is measured at the board area's size and fills the incoming bounds.
                        val placeable = measurable.measure(fixed(box))
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeable.place(0, 0)
                        }
                    }
                    .verticalScroll(appsScroll, enabled = dummy),
                contentAlignment = Alignment.TopStart,
            ) {
                Cells(
                    opened,
                    look,
                    Checker.ruled(pattern),
                ) {
                    Icons(
                        colors,
                        selected,
                        opened,
                        appList,
                        dummy,
                        onBack,
                        controller,
                        hued,
                        look,
                        setting,
                        appIcons,
                        pattern,
                        groups,
                        cardIcons,
                        openGroup,
                        nameDp,
                    )
                }
            }
        }
    }
    // The reading line: for the open app grid when it is taller than the area,
    // otherwise for the groups when their page scrolls.
    if (opened != null) {
        // The half-pixel margin keeps rounding from showing a reading line on a page that fits.
        // The app line needs dummy because the page only scrolls when dummy, matching the enabled
        // flag on its verticalScroll.
        if (dummy && opened.height > box.height + 0.5) {
            ReadingLine(look, box, placed.line, opened, appList.size, 1, appsScroll, "app")
        }
    } else if (placed.scrolls) {
        ReadingLine(look, box, placed.line, placed.grid, groups.size, 0, groupScroll, "group")
    }
}
