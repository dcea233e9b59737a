package dev.localtype.launcher.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

private val SLIP_TOP = 12.dp

private val SLIP_BOTTOM = 13.dp

private val SLIP_START: Dp = 0.dp

private val SLIP_END: Dp = 0.dp

private val RAIL_INNER: Dp = 0.dp

private val RAIL_EDGE: Dp = 0.dp

private val RAIL_LEAST: Dp = 0.dp

private val SLIP_ICON_GAP: Dp = 0.dp

private val EDGE_KEEP: Dp = 0.dp

@Composable
private fun BoxWithConstraintsScope.fanBodyContent(
    density: Density,
    minSize: Float,
    controller: HomeController,
    palette: Palette,
    lines: List<String>,
    groups: List<Pair<String, List<Tile>>>,
    measurer: TextMeasurer,
    state: FanState,
    geometry: FanGeometry,
    scope: CoroutineScope,
    touch: TouchState,
    gate: State<String?>,
    railLeft: Boolean,
    feedback: HapticFeedback,
    direction: LayoutDirection,
) {
    val wPx = constraints.maxWidth.toFloat()

    val hPx = constraints.maxHeight.toFloat()

    val densityScale = density.density

    // System font scale is multiplied into the size scale, so larger system text can switch to the
    // compact layout.
    val compact = Fan.compact(minSize, maxHeight, controller.size.scale * density.fontScale)

    val infoStyle = if (compact) Type.label else Type.heading

    val labelStyle = infoStyle.copy(color = palette.text, textAlign = TextAlign.End)

    val markStyle = Type.label.copy(color = palette.secondary, textAlign = TextAlign.End)

    // Group names are measured only when they show under each line.
    val namesFirst = Fan.namesFirst(hPx, lines.size, dpToPx(density, 48.dp))

    val names = if (namesFirst) groups.mapNotNull { it.second.firstOrNull()?.let(controller::label) } else emptyList()

    val railWidth =
        Fan.railWidth(
            remember(lines, names, labelStyle, markStyle, measurer) {
                val head =
                    lines.maxOfOrNull { measurer.measure(it, labelStyle, softWrap = false, maxLines = 1).size.width } ?: 0

                val marks =
                    names.maxOfOrNull { measurer.measure(it, markStyle, softWrap = false, maxLines = 1).size.width } ?: 0

                maxOf(head, marks)
            },
            dpToPx(density, RAIL_INNER + RAIL_EDGE),
            dpToPx(density, RAIL_LEAST),
            wPx,
        )

    val slipWidth = (wPx - railWidth).coerceAtLeast(0f)

    // With names shown, each rail row reserves two 48dp rows.
    val railRow =
        Fan.railRow(hPx, lines.size, dpToPx(density, 48.dp) * if (namesFirst) 2 else 1)

    // A plain map, so writing a top does not trigger recomposition; liveTops below is state so the
    // hue marks redraw.
    val tops = remember { HashMap<String, Float>() }

    val pendingTop = remember { mutableStateOf<Pair<String, Float>?>(null) }

    // Lines without a hue keep a null slot; the whole list is dropped when none has one.
    val colors: List<Color?>? =
        lines
            .map { line -> lineHue(controller, line)?.let { readable(it, false) } }
            .takeIf { it.any { color -> color != null } }

    val liveTops = remember { mutableStateMapOf<String, Float>() }

    val bodyCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }

    val open = state.open

    // An open line missing from lines gives index -1, getOrNull returns null, and the slip shows
    // no tiles.
    val openTiles = open?.let { line -> groups.getOrNull(lines.indexOf(line))?.second }.orEmpty()

    val slipW =
        Fan.slipWidth(slipWidth, dpToPx(density, 16.dp), dpToPx(density, 320.dp))

    val rowStyle = Type.row.copy(color = palette.text, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)

    val rowLabels = openTiles.map(controller::label)

    val markHeight = nameMarkHeight(rowStyle)

    // With icons, each row reserves an icon square of the mark height plus the gap beside the
    // text.
    val rowReserve =
        if (controller.listIcons) dpToPx(density, markHeight + SLIP_ICON_GAP) else 0f

    // A rail wider than the slip can make this negative, and Constraints rejects a negative
    // maxWidth, so it is floored at one pixel.
    val textWidth =
        (slipW - dpToPx(density, SLIP_START + SLIP_END) - rowReserve)
            .roundToInt()
            .coerceAtLeast(1)

    // Height of the tallest label wrapped to at most two lines within the text width.
    val rowPx =
        remember(rowLabels, rowStyle, textWidth, measurer) {
            rowLabels.maxOfOrNull {
                measurer
                    .measure(
                        it,
                        rowStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        constraints = Constraints(maxWidth = textWidth),
                    ).size.height
            } ?: 0
        }

    // Slip height: the tallest row plus its top and bottom padding, never below a 48dp row.
    val slotH =
        max(dpToPx(density, 48.dp), dpToPx(density, SLIP_BOTTOM + SLIP_TOP) + rowPx)

    // Touch height covers the top padding, the row and 4dp, never under 48dp.
    val finger =
        max(dpToPx(density, 48.dp), dpToPx(density, SLIP_TOP) + rowPx + dpToPx(density, 4.dp))

    val slots = Fan.slots(openTiles.size, hPx, slotH, slipW, slipWidth, finger, densityScale)

    // A pending top is used only when it belongs to the line now open; one left from an earlier
    // line is ignored.
    val openTop = pendingTop.value?.takeIf { it.first == open }?.second

    val focusY: Float? = openTop ?: open?.let { tops[it] }

    // With no known top for the open line, the spread centres on the middle of the body.
    val slip = Fan.spread(slots, hPx, slotH, slipW, slipWidth, focusY ?: (hPx / 2), densityScale)

    // Geometry is written during composition so the pointer handler works with the same sizes as
    // the slips.
    geometry.slipW = slipW

    geometry.step = slip.step

    geometry.count = openTiles.size

    geometry.slots = slots

    // Clamp the window start after the tile count or slot count changes, so the window never
    // begins past its last valid position.
    if (state.first > Fan.windowEnd(openTiles.size, slots)) state.first = Fan.windowEnd(openTiles.size, slots)

    val toggleNow = remember(lines, state, scope, touch, gate) { toggleNowAction(lines, state, scope, touch, gate) }

    // Long-lived callers read this state, so they always call the latest toggle action.
    val currentToggle = rememberUpdatedState(toggleNow)

    Box(
        Modifier.fillMaxSize().onGloballyPositioned { bodyCoords.value = it },
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .width(pxToDp(density, slipWidth))
                .align(if (railLeft) AbsoluteAlignment.TopRight else AbsoluteAlignment.TopLeft)
                .clipToBounds()
                .let {
                    val handler =
                        remember(state, geometry, touch, feedback, scope, gate) {
                            fanPointerHandler(state, geometry, touch, feedback, scope, gate)
                        }

                    // Keyed on Unit, so the input coroutine is not restarted when the remembered
                    // handler is rebuilt.
                    it.pointerInput(Unit, handler)
                },
        ) {
            if (open != null && openTiles.isNotEmpty()) {
                if (compact) {
                    FanColumn(controller, openTiles, rowLabels, slipWidth, state.prog, railLeft, open)
                } else {
                    FanSlips(
                        controller,
                        openTiles,
                        rowLabels,
                        open,
                        slip,
                        state,
                        slipW,
                        slotH,
                        slipWidth,
                        hPx,
                        densityScale,
                        railLeft,
                        rowStyle,
                        markHeight,
                    )
                }
            }
        }

        val railScroll = rememberScrollState()

        val edge = dpToPx(density, EDGE_KEEP)

        val bars = WindowInsets.systemGestures

        // The rail side is absolute, so the gesture inset is read in Ltr whatever the layout
        // direction.
        val barPx =
            if (railLeft) bars.getLeft(density, LayoutDirection.Ltr) else bars.getRight(density, LayoutDirection.Ltr)

        // The rail keeps clear of at least the system gesture inset on its edge.
        val keep = max(edge, barPx.toFloat())

        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            fanBodyOverlay(
                this@Box,
                railLeft,
                railWidth,
                palette,
                density,
                railScroll,
                groups,
                controller,
                railRow,
                namesFirst,
                labelStyle,
                markStyle,
                open,
                geometry,
                keep,
                tops,
                state,
                colors,
                currentToggle,
                feedback,
                scope,
                touch,
                gate,
                bodyCoords,
                liveTops,
                pendingTop,
            )
        }

        if (colors != null) {
            val fontPx = with(density) { labelStyle.fontSize.toPx() }

            Canvas(Modifier.fillMaxSize().clipToBounds()) {
                val trackX = if (railLeft) railWidth else size.width - railWidth

                val widthPx = 3.dp.toPx()

                // Hue ticks are 0.7 of the label font height, shorter than the 1.3x accent bar on
                // the open line.
                val heightPx = fontPx * 0.7f

                lines.forEachIndexed { i, line ->
                    val slot = colors[i] ?: return@forEachIndexed

                    // Lines whose centre has not been recorded yet are not drawn.
                    val centerY = liveTops[line] ?: return@forEachIndexed

                    if (line == open) return@forEachIndexed // the accent bar marks the focused row

                    drawRect(
                        slot,
                        Offset(trackX - widthPx / 2, centerY - heightPx / 2),
                        Size(widthPx, heightPx),
                    )
                }
            }
        }

        if (open != null && focusY != null) {
            val fontPx = with(density) { labelStyle.fontSize.toPx() }

            Canvas(Modifier.fillMaxSize()) {
                val trackX = if (railLeft) railWidth else size.width - railWidth

                val widthPx = 3.dp.toPx()

                val heightPx = 1.3f * fontPx

                val top = focusY - heightPx / 2

                drawRect(palette.accent, Offset(trackX - widthPx / 2, top), Size(widthPx, heightPx))
            }
        }
    }
}

private fun toggleNowAction(
    lines: List<String>,
    state: FanState,
    scope: CoroutineScope,
    touch: TouchState,
    gate: State<String?>,
): () -> Unit =
    {
        val line = gate.value

        if (line != null && state.radio == null) {
            if (one()) {
                val target = lines.indexOf(line)

                // A gate line not found in lines is ignored.
                if (target >= 0) {
                    glide(state, scope, touch, gate, target, line)

                    state.radio = target

                    // reduce() makes the fade instant.
                    scope.launch { state.radioAlpha.animateTo(1f, tween(if (reduce()) 0 else RADIO_FADE_MS)) }
                }
            } else {
                state.open = state.open.takeIf { it == line } ?: line

                // A newly set open line starts its window at the first tile.
                state.first = 0
            }
        }
    }
