/*
 * Draws the fan home screen: a rail of group names along one edge and, while a group is open, its
 * tiles spread into the rest of the screen as slips, or as a scrolling column when the layout is
 * compact. FanHome chooses between nothing, the empty state and FanBody. FanBody keeps a FanState
 * and a FanGeometry, closes the fan on resume, when the open group disappears and on back, then
 * hands everything to fanBodyContent. fanBodyContent measures the rail and slip sizes, writes the
 * geometry the gesture callbacks read between frames, and composes the stage, the rail overlay,
 * the hue ticks and the accent bar. The fan's progress moves between 0 (closed) and 1 (open)
 * through moveTo tweens, rail drags and releases, while the window start `first` moves through
 * detents and settleWindow coasting.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.reflect.KFunction1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Slip padding, rail geometry, icon gap and edge insets for the fan layout.
private val SLIP_TOP = 12.dp
private val SLIP_BOTTOM = 13.dp
private val SLIP_START = 16.dp
private val SLIP_END = 14.dp
/**
 * RAIL_INNER and RAIL_EDGE are the start and end padding of each rail row, and their sum is added
 * to the measured text when the rail width is computed.
 */
private val RAIL_INNER = 18.dp
private val RAIL_EDGE = 24.dp
/**
 * Passed to Fan.railWidth together with the padded text width and the full screen width.
 */
private val RAIL_LEAST = 96.dp
/**
 * Space between a slip's icon and its label; it is also counted in rowReserve, so the measured
 * text width matches what SlipFace draws.
 */
private val SLIP_ICON_GAP = 10.dp
/**
 * Width of the tone stripe SlipFace draws inside a slip when the group has a hue.
 */
private val SLIP_EDGE = 3.dp
/**
 * Lower bound for the rail's edge keep; the system gesture inset on the rail side replaces it when
 * that inset is larger.
 */
private val EDGE_KEEP = 16.dp

/**
 * Easing used by the 180 ms progress tweens in moveTo.
 */
private val EaseOutCubic = Easing { Fan.easeOutCubic(it) }

/**
 * Home · Fan — shows the controller's lines inside the shared home frame,
 * or the empty state when there are none.
 */
@Composable
fun FanHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    HomeFrame(controller, host, HomeSwipes.Home.FAN, fullBleed = true) {
        val lines = controller.lines
        when {
            // Until the controller reports loaded, neither the empty state nor the fan is
            // composed.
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

/**
 * Holds the fan state across recompositions and wires resume, section changes and back presses to
 * closing the fan before the layout runs.
 */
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
    // A rail on the left is composed under right-to-left layout, so the Start-aligned rail content
    // and padding mirror toward the left edge.
    val handOnLeft = handOnLeft(controller)
    val layoutDirection = if (handOnLeft) LayoutDirection.Rtl else LayoutDirection.Ltr
    // One measurer with a 64-entry cache serves both the rail width measurements and the slip row
    // heights.
    val measurer = rememberTextMeasurer(cacheSize = 64)
    val scope = rememberCoroutineScope()

    // Longer-lived lambdas read the reduce-motion preference at their point of use.
    val reduceState = rememberUpdatedState(reduceMotion)
    // Read inside the BackHandler lambda, so a back press uses the preference current at that
    // moment.
    val reduce by reduceState
    // Remembered once, so the open group, progress, window start and running jobs outlive
    // recomposition.
    val st = remember { FanState() }
    // Rewritten on every composition in fanBodyContent and read by gesture and scroll callbacks
    // between compositions.
    val geo = remember { FanGeometry() }
    val sections = lines.map { it.first }

    // Each resume closes the fan.
    LaunchedEffect(controller.resumes) { st.shut() }

    // If the open section is no longer among the lines, close the fan.
    LaunchedEffect(sections) {
        // The close here is immediate through shut, with no closing animation.
        if (st.open != null && st.open !in sections) st.shut()
    }

    // Back closes the fan while it is open.
    BackHandler(enabled = st.open != null) { closeFan(st, scope, touch, reduce) }

    // Passed to Fan.compact as its first argument, alongside the box's own max height in dp.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.toFloat()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The arguments are renamed on the way in: sections arrive as lines, lines as groups,
        // reduceState as gate and handOnLeft as railLeft.
        fanBodyContent(density, screenHeightDp, controller, palette, sections, lines, measurer, st, geo, scope, touch, reduceState, handOnLeft, haptics, layoutDirection)
    }
}

/**
 * lines holds the group keys and groups the key and tile pairs in the same order, so lines[i] is
 * the key of groups[i]; indexOf a key therefore finds its tiles.
 */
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
    gate: State<Boolean>,
    railLeft: Boolean,
    feedback: HapticFeedback,
    direction: LayoutDirection,
) {
    // Width and height come from the incoming constraints in px; wPx is split between rail and
    // stage.
    val wPx = constraints.maxWidth.toFloat()

    val hPx = constraints.maxHeight.toFloat()

    val densityScale = density.density

    // The compact flag picks both the smaller label type and FanColumn over FanSlips when a group
    // is open.
    val compact = Fan.compact(minSize, maxHeight.value, controller.size.scale * density.fontScale)

    val infoStyle = if (compact) Type.label else Type.heading

    // Rail names are end-aligned, so they line up against the rail's inner edge.
    val labelStyle = infoStyle.copy(color = palette.text, textAlign = TextAlign.End)

    val markStyle = Type.label.copy(color = palette.secondary, textAlign = TextAlign.End)

    // When Fan.namesFirst holds, each rail row also shows its first tile's name under the group
    // name, and the row height doubles below.
    val namesFirst = Fan.namesFirst(hPx, lines.size, dpToPx(density, 48.dp))

    // Only the first tile of each group is labelled; groups with no tiles are skipped by
    // mapNotNull. The list only feeds the rail width measurement.
    val names = if (namesFirst) groups.mapNotNull { it.second.firstOrNull()?.let(controller::label) } else emptyList()

    // The rail is sized from the widest single-line group name or first-tile mark; the
    // measurements are remembered and redone only when the texts, styles or measurer change.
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

    // The stage takes whatever the rail leaves and is held at 0 when the rail spans the whole
    // width.
    val slipWidth = (wPx - railWidth).coerceAtLeast(0f)

    // The 48dp minimum row doubles when names are shown first, because RailRow splits each row
    // into a name line and a first-tile line.
    val railRow =
        Fan.railRow(hPx, lines.size, dpToPx(density, 48.dp) * if (namesFirst) 2 else 1)

    // A plain map, so writes from measureSlot trigger no recomposition; it only serves as a
    // fallback focus point for the open group.
    val tops = remember { HashMap<String, Float>() }

    // Snapshot state holding the open group's measured centre; a write here recomposes, so the
    // spread and the accent bar follow the open row as it moves.
    val pendingTop = remember { mutableStateOf<Pair<String, Float>?>(null) }

    // Lines without a hue keep a null slot; the whole list is dropped when none has one.
    val colors: List<Color?>? =
        lines
            .map { line -> lineHue(controller, line)?.let { readable(it, false) } }
            .takeIf { it.any { color -> color != null } }

    // Snapshot map of rail row centres that the hue tick Canvas reads, so ticks move with the rail
    // as it scrolls.
    val liveTops = remember { mutableStateMapOf<String, Float>() }

    // The outer box's coordinates, against which measureSlot converts each rail name's position.
    val bodyCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }

    val open = state.open

    // When nothing is open, or the open key is no longer in lines (indexOf gives -1 and getOrNull
    // gives null), openTiles is empty.
    val openTiles = open?.let { line -> groups.getOrNull(lines.indexOf(line))?.second }.orEmpty()

    // Slip width comes from the stage width through Fan.slipWidth, with 16dp and 320dp passed as
    // its other two arguments.
    val slipW =
        Fan.slipWidth(slipWidth, dpToPx(density, 16.dp), dpToPx(density, 320.dp))

    val rowStyle = Type.row.copy(color = palette.text, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)

    // Labels are kept in the same order as openTiles; index i refers to the same tile in both
    // lists.
    val rowLabels = openTiles.map(controller::label)

    // The name mark height also sets the icon size that SlipFace draws.
    val markHeight = nameMarkHeight(rowStyle)

    // When icons are listed, each row loses the icon's height plus the gap from its text width.
    val rowReserve =
        if (controller.listIcons) dpToPx(density, markHeight + SLIP_ICON_GAP) else 0f

    // Example at density 2 with icons off: a 300px slip minus 30dp (60px) of padding leaves 240px
    // for text; the lower bound of 1 keeps Constraints valid when the slip is narrower than its
    // padding.
    val textWidth =
        (slipW - dpToPx(density, SLIP_START + SLIP_END) - rowReserve)
            .roundToInt()
            .coerceAtLeast(1)

    // The height of the tallest open label when wrapped to at most two lines within textWidth, or
    // 0 when no group is open.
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

    // Minimum touch reach for a slip: top padding, the tallest row and 4dp, but never under 48dp;
    // passed to Fan.slots.
    val finger =
        max(dpToPx(density, 48.dp), dpToPx(density, SLIP_TOP) + rowPx + dpToPx(density, 4.dp))

    // Slot count and layout for the open group, derived from tile count, heights and widths and
    // the density scale.
    val slots = Fan.slots(openTiles.size, hPx, slotH, slipW, slipWidth, finger, densityScale)

    // A landing point recorded for a different group is ignored, so a stale centre from the
    // previously open row cannot steer the new spread.
    val openTop = pendingTop.value?.takeIf { it.first == open }?.second

    // Null when nothing is open or the open row has not been measured yet.
    val focusY: Float? = openTop ?: open?.let { tops[it] }

    // The spread centres on the open row's measured centre, or on mid-height until that is known.
    val slip = Fan.spread(slots, hPx, slotH, slipW, slipWidth, focusY ?: (hPx / 2), densityScale)

    // These writes happen during composition so that FanGestureHandler, onScroll and settleWindow
    // read the current slip width, step, tile count and slots.
    geometry.slipW = slipW

    geometry.step = slip.step

    geometry.count = openTiles.size

    geometry.slots = slots

    // When the open group shrinks or fewer slots fit, the window start is pulled back to the last
    // valid position.
    if (state.first > Fan.windowEnd(openTiles.size, slots)) state.first = Fan.windowEnd(openTiles.size, slots)

    val toggleNow = remember(lines, state, scope, touch, gate) { ToggleAction(lines, state, scope, touch, gate) }

    // Held in State so the rail rows always call the newest toggle without the overlay being
    // rebuilt for it.
    val currentToggle = rememberUpdatedState(toggleNow)

    Box(
        Modifier.fillMaxSize().onGloballyPositioned { bodyCoords.value = it },
    ) {
        // The stage box sits on the side opposite the rail, spans stage width and clips slips that
        // rotate or slide past its bounds.
        Box(
            Modifier
                .fillMaxHeight()
                .width(pxToDp(density, slipWidth))
                .align(if (railLeft) AbsoluteAlignment.TopRight else AbsoluteAlignment.TopLeft)
                .clipToBounds()
                .let {
                    // The gesture handler is remembered against its inputs and attached to the
                    // stage with pointerInput.
                    val handler =
                        remember(state, geometry, touch, feedback, scope, gate) {
                            FanGestureHandler(state, geometry, touch, feedback, scope, gate)
                        }

                    it.pointerInput(Unit, handler)
                },
        ) {
            // The stage draws nothing while closed or while the open group has no tiles.
            if (open != null && openTiles.isNotEmpty()) {
                // Compact layouts slide in a scrolling column; the rest draw the rotated slip
                // spread.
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

        // Rail scroll position survives recomposition; the overlay enables scrolling only when the
        // rail overflows.
        val railScroll = rememberScrollState()

        val edge = dpToPx(density, EDGE_KEEP)

        val bars = WindowInsets.systemGestures

        // Queried with left-to-right direction, so left and right here mean the physical screen
        // edges whatever the layout direction.
        val barPx =
            if (railLeft) bars.getLeft(density, LayoutDirection.Ltr) else bars.getRight(density, LayoutDirection.Ltr)

        // Example: a 16dp keep of 48px against a 60px gesture inset gives 60px, handed to each
        // rail row as edgeKeep.
        val keep = max(edge, barPx.toFloat())

        // The rail overlay alone runs under the chosen layout direction, mirroring it for a
        // left-hand rail.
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

        // Hue ticks are drawn only when at least one line has a hue.
        if (colors != null) {
            val fontPx = with(density) { labelStyle.fontSize.toPx() }

            Canvas(Modifier.fillMaxSize().clipToBounds()) {
                // The track is the rail's inner edge: railWidth from the left for a left rail,
                // otherwise railWidth in from the right.
                val trackX = if (railLeft) railWidth else size.width - railWidth

                val widthPx = 3.dp.toPx()

                // Ticks are 0.7 of the label font size tall; the open row's accent bar is 1.3
                // times, so it stands out.
                val heightPx = fontPx * 0.7f

                lines.forEachIndexed { i, line ->
                    val slot = colors[i] ?: return@forEachIndexed

                    // Rows not yet measured have no centre and get no tick.
                    val centerY = liveTops[line] ?: return@forEachIndexed

                    // The open row is skipped because the accent bar drawn below covers that spot.
                    if (line == open) return@forEachIndexed // the accent bar marks the focused row

                    drawRect(
                        slot,
                        Offset(trackX - widthPx / 2, centerY - heightPx / 2),
                        Size(widthPx, heightPx),
                    )
                }
            }
        }

        // The accent bar needs both an open group and a measured centre for it.
        if (open != null && focusY != null) {
            val fontPx = with(density) { labelStyle.fontSize.toPx() }

            Canvas(Modifier.fillMaxSize()) {
                val trackX = if (railLeft) railWidth else size.width - railWidth

                val widthPx = 3.dp.toPx()

                val heightPx = 1.3f * fontPx

                val top = focusY - heightPx / 2

                // The 3dp bar is centred horizontally on the track and vertically on focusY.
                drawRect(palette.accent, Offset(trackX - widthPx / 2, top), Size(widthPx, heightPx))
            }
        }
    }
}

/**
 * Conversions that need a Density outside a Density scope.
 */
private fun dpToPx(density: Density, f: Dp): Float = density.run { f.toPx() }
private fun pxToDp(density: Density, f: Float): Dp = density.run { f.toDp() }

// Routes a rail tap through the Fan state machine: open, close, or close and reopen on another rail.
internal fun toggle(
    keys: List<String>, st: FanState, scope: CoroutineScope, touch: TouchState,
    reduced: State<Boolean>, key: String,
) {
    // Fan.tap receives the open group's index (-1 when closed), the current progress and the
    // tapped group's index, and answers with one of three outcomes.
    when (Fan.tap(keys.indexOf(st.open), st.prog, keys.indexOf(key))) {
        Fan.Tap.OPEN -> {
            // Opening a different group stops running motion and starts it from progress 0 with a
            // fresh window; reopening the same group keeps its window and animates from the
            // current progress.
            if (st.open != key) {
                st.stop()                                  // retarget from the live pose: dead-stop + fresh window
                st.open = key; st.first = 0f; st.prog = 0f
            }
            moveTo(st, scope, touch, reduced.value, 1f)
        }
        Fan.Tap.CLOSE -> closeFan(st, scope, touch, reduced.value)
        // A swap first animates the current group shut; only when that tween completes does the
        // open key change, the window reset and the new group animate open.
        Fan.Tap.SWAP -> moveTo(st, scope, touch, reduced.value, 0f) {
            // Coasting belongs to the old group's window, so it is cancelled before the key
            // changes.
            st.coast?.cancel(); st.coast = null; st.open = key; st.first = 0f
            moveTo(st, scope, touch, reduced.value, 1f)
        }
    }
}

// Rail column: a hairline along one edge and a scrollable list of rail rows, one per group.
@Composable
private fun fanBodyOverlay(
    box: BoxScope, railLeft: Boolean, railWidth: Float, palette: Palette, density: Density, railScroll: ScrollState,
    groups: List<Pair<String, List<Tile>>>, controller: HomeController, railRow: Float, namesFirst: Boolean,
    labelStyle: TextStyle, markStyle: TextStyle, open: String?, geometry: FanGeometry, keep: Float,
    tops: HashMap<String, Float>, state: FanState, colors: List<Color?>?, toggle: State<(String) -> Unit>,
    haptic: HapticFeedback, scope: CoroutineScope, touch: TouchState, reduced: State<Boolean>,
    bodyCoords: MutableState<LayoutCoordinates?>, liveTops: SnapshotStateMap<String, Float>,
    pendingTop: MutableState<Pair<String, Float>?>,
) = with(box) {
    // The rail box is pinned to the rail side, is railWidth wide and draws a 1px hairline on its
    // inner edge.
    Box(
        Modifier.align(if (railLeft) AbsoluteAlignment.TopLeft else AbsoluteAlignment.TopRight)
            .width(pxToDp(density, railWidth)).fillMaxHeight()
            .drawBehind {
                // Offsetting by half a pixel keeps the 1px line fully inside the box.
                val inset = 0.5f
                val x = if (railLeft) this.size.width - inset else inset
                drawLine(palette.hairline, Offset(x, 0f), Offset(x, this.size.height), 1f)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(railScroll, enabled = railScroll.maxValue > 0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            groups.forEach { (key, tiles) ->
                key(key) {
                    // Example for onScroll: first 2.6 and a detent of +1 round to 3 and give 4,
                    // then clamp to the integer part of windowEnd.
                    RailRow(
                        controller, key, tiles, railRow, namesFirst, labelStyle, markStyle,
                        isOpen = open == key,
                        windowed = open == key && geometry.windowed,
                        edgeKeep = keep,
                        rtl = railLeft,
                        onPlaced = { measureSlot(bodyCoords, tops, key, state, colors, liveTops, pendingTop, it) },
                        onTap = { toggle.value(key) },
                        // A detent cancels any coasting and clamps the window start to 0..windowEnd.
                        onScroll = { detent ->
                            state.coast?.cancel(); state.coast = null
                            state.first = (state.first.roundToInt() + detent)
                                .coerceIn(0, Fan.windowEnd(geometry.count, geometry.slots).toInt()).toFloat()
                        },
                        // Grabbing a different rail resets its window and progress before the tick.
                        onClaim = {
                            state.stop()
                            if (state.open != key) { state.open = key; state.first = 0f; state.prog = 0f }
                            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                            state.prog
                        },
                        onDrag = { begin, from, to -> updateProgress(state, geometry, railLeft, density, begin, from, to) },
                        onRelease = { settleOrClose(state, scope, touch, reduced) },
                    )
                }
            }
        }
    }
}

// Records a slot's vertical centre in the root's coordinates and keeps the open slot's landing point current.
private fun measureSlot(current: MutableState<LayoutCoordinates?>, allSlots: HashMap<String, Float>, packageName: String, st: FanState, liveY: List<Color?>?, peekY: SnapshotStateMap<String, Float>, landingCoords: MutableState<Pair<String, Float>?>, coords: LayoutCoordinates) {
    // Nothing is recorded until both the outer box and this row are attached, since
    // localPositionOf needs both.
    val root = current.value?.takeIf { it.isAttached } ?: return
    if (!coords.isAttached) return
    // The y of the name text's vertical midpoint, converted into the outer box's coordinates.
    val centre = root.localPositionOf(coords, Offset(0f, coords.size.height / 2f)).y
    // Every placement writes the plain map, even for closed groups, so a later open already has a
    // focus point.
    allSlots[packageName] = centre
    // pendingTop is written only for the open group and only when the centre changed, which limits
    // recompositions to real moves.
    if (packageName == st.open && landingCoords.value != (packageName to centre)) landingCoords.value = packageName to centre
    // As called from the overlay, liveY is the colour list and peekY the liveTops map; centres are
    // tracked only while ticks are drawn.
    if (liveY != null && peekY[packageName] != centre) peekY[packageName] = centre
}

// Passes the string to the latest callback.
private fun invokeCallback(window: String, callback: State<KFunction1<String, Unit>>) { callback.value.invoke(window) }

// Sets the fan's progress from the drag; the direction is reversed when the rail is on the left.
private fun updateProgress(st: FanState, geo: FanGeometry, railLeft: Boolean, density: Density, begin: Float, depositTravel: Float, frozenEnd: Float) {
    // Fan.progress receives the drag's begin and the two drag positions, the slip width, a 120dp
    // length and a direction sign, -1 for a left rail, so drags toward the stage open the fan on
    // either side.
    st.prog = Fan.progress(begin, depositTravel, frozenEnd, geo.slipW, dpToPx(density, 120.dp), if (railLeft) -1 else 1)
}

// On release: opens fully when the progress settles open, otherwise closes the fan.
private fun settleOrClose(st: FanState, scope: CoroutineScope, touch: TouchState, outputOnlyRef: State<Boolean>) {
    // Fan.settle decides from the release progress: a result of 1 or more animates fully open,
    // anything else closes the fan.
    if (Fan.settle(st.prog) >= 1f) moveTo(st, scope, touch, outputOnlyRef.value, 1f) else closeFan(st, scope, touch, outputOnlyRef.value)
}

// Tweens the progress to the target, or jumps there when motion is reduced; a new move cancels the running tween.
private fun moveTo(st: FanState, scope: CoroutineScope, touch: TouchState, outputOnly: Boolean, target: Float, then: (() -> Unit)? = null) { with(st) {
    // Only one progress tween runs at a time; starting a move cancels the previous one.
    tween?.cancel(); tween = null
    // With reduced motion, or when already at the target, progress jumps and the continuation runs
    // at once, synchronously.
    if (outputOnly || prog == target) { prog = target; then?.invoke(); return }
    tween = scope.launch {
        // Each frame writes the progress and reports movement to touch.quiet with the current
        // uptime.
        animate(prog, target, animationSpec = tween(180, easing = EaseOutCubic)) { v, _ -> prog = v; touch.quiet.moved(SystemClock.uptimeMillis()) }
        // A cancelled tween throws out of animate, so these lines and its continuation run only
        // when the tween finishes uninterrupted.
        tween = null
        then?.invoke()
    }
} }

// Stops any coasting and moves the fan closed, shutting it once the move finishes.
internal fun closeFan(st: FanState, scope: CoroutineScope, touch: TouchState, outputOnly: Boolean) { st.coast?.cancel(); st.coast = null; moveTo(st, scope, touch, outputOnly, 0f) { st.shut() } }

// Coasts the window's first position from its current value to the target, frame by frame.
internal fun settleWindow(st: FanState, geo: FanGeometry, scope: CoroutineScope, touch: TouchState, target: Int) { with(st) {
    // A new coast replaces any running one.
    coast?.cancel()
    val from = first
    // Within 0.003 of the target the window snaps there with no coroutine.
    if (abs(from - target) < 0.003f) { first = target.toFloat(); coast = null; return }
    coast = scope.launch {
        // Time is measured from the first frame, so Gear.coast receives the elapsed seconds since
        // the coast began.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            touch.quiet.moved(SystemClock.uptimeMillis())
            // Gear.coast gives the position at that elapsed time between the starting window and
            // the target.
            val next = Gear.coast(from, target.toFloat(), (now - start) / 1_000_000_000f)
            val done = abs(next - target) < 0.003f
            // Intermediate positions are clamped to 0..windowEnd with the geometry read on each
            // frame, so a shrinking group cannot leave the window out of range.
            first = if (done) target.toFloat() else next.coerceIn(0f, Fan.windowEnd(geo.count, geo.slots))
            // The loop ends only here or by cancellation.
            if (done) { coast = null; return@launch }
        }
    }
} }

/**
 * One rail row: the group name, which taps to fan out and drags to open or close, plus an optional
 * first-tile line when names come first.
 */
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
    // Example: with a 192px row and names first, the name line and first-tile line each get at
    // least 96px.
    val rowFirst = if (tile != null) row / 2 else row
    val rowDp = pxToDp(density, rowFirst)
    // Feeds the screen reader's state description, with "fanned out" appended while the group is
    // open.
    val appCount = if (tiles.size == 1) "1 app" else "${tiles.size} apps"
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = rowDp)
                .semantics {
                    contentDescription = name
                    stateDescription = if (isOpen) "$appCount, fanned out" else appCount
                    // While windowed, custom actions let a screen reader step through the row's apps.
                    if (windowed) {
                        // Each action moves the window one detent through the same onScroll the
                        // overlay clamps.
                        customActions = listOf(
                            CustomAccessibilityAction("Later apps") { onScroll(1); true },
                            CustomAccessibilityAction("Earlier apps") { onScroll(-1); true },
                        )
                    }
                }
                .pointerInput(rtl) {
                    // Converted inside the pointer scope and passed to RailDragHandler with the
                    // edge keep and callbacks.
                    val toPx = 8.dp.toPx()
                    // A fresh RailDragHandler runs for every gesture, reading the newest callbacks
                    // and edge keep through the State holders.
                    awaitEachGesture { with(RailDragHandler(rtl, touch, toPx, keepState, claimState, dragState, releaseState)) { invoke() } }
                }
                .tappable(onTap, if (isOpen) "put its apps away" else "fan out its apps", { controller.editGroup(name) }, "edit group")
                .padding(start = RAIL_INNER, top = 2.dp, end = RAIL_EDGE, bottom = 2.dp),
            contentAlignment = if (tile != null) Alignment.BottomEnd else Alignment.CenterEnd
        ) {
            // onPlaced receives the text's coordinates, not the row's, so the recorded centre is
            // the name's midpoint, where ticks and the accent bar sit.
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
                    // The first tile's box carries its label and tile actions, because its caption
                    // below clears its own semantics.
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

/* ── the slip: one tile as a row on the wall (hairline-divided, not a chip) ──────────────────────────────────────────────── */

@Composable
private fun SlipFace(
    controller: HomeController, tile: Tile, label: String, group: String, style: TextStyle,
    iconHeight: Dp, railLeft: Boolean, modifier: Modifier,
) {
    // One slip: background, top and bottom hairlines, an optional tone stripe, and an icon plus up
    // to two lines of label, opening the tile on tap.
    val p = LocalPalette.current
    val listIcons = controller.listIcons
    // The look is loaded when icons are listed, and also for per-app colours, since hueOf receives
    // it.
    val showIcons = listIcons || (controller.listColors && controller.colors == HomeSettings.Colors.APPS)
    val look = if (showIcons) rememberLook(controller, tile, iconHeight) else null
    // the rail's tone: the group's hue, made readable
    val tone = if (controller.listColors) hueOf(controller, group, look)?.let { readable(it, false) } else null

    Box(
        modifier
            .background(p.background)
            .drawBehind {
                // hairlines along the top and bottom edges, plus the accent rail when there is a tone
                drawLine(p.hairline, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1f)
                drawLine(p.hairline, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f)
                // The stripe sits on the right edge for a left rail and on the left edge
                // otherwise, inset 1px top and bottom so it stays between the hairlines.
                tone?.let { c ->
                    val rail = SLIP_EDGE.toPx()
                    drawRect(
                        color = c,
                        topLeft = Offset(if (railLeft) size.width - rail else 0f, 1f),
                        size = Size(rail, size.height - 2f),
                    )
                }
            }
            .semantics(mergeDescendants = false) {
                // Label text and tile actions live on the slip itself; the visible caption clears
                // its semantics so it is read once.
                text = AnnotatedString(label)
                customActions = tileActions(controller, tile, false)
            }
            .tappable(onClick = { controller.open(tile) }, clickLabel = "open",
                onLongClick = { openTileSheet(controller, tile) }, longClickLabel = "more actions")
            // padding INSIDE the face: the whole row — tap area, hairline, rail — lives within the lane
            .padding(start = SLIP_START, top = SLIP_TOP, end = SLIP_END, bottom = SLIP_BOTTOM),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            if (listIcons) {
                // The bitmap conversion is remembered per icon and redone only when the icon
                // changes.
                val bitmap = remember(look?.icon) { look?.icon?.asImageBitmap() }
                // The fixed-size box keeps the reserved icon space even when no bitmap is
                // available, matching rowReserve.
                Box(Modifier.size(iconHeight)) {
                    bitmap?.let { Image(it, null, Modifier.size(iconHeight)) }
                }
                Spacer(Modifier.width(SLIP_ICON_GAP))
            }
            BasicText(label, modifier = Modifier.clearAndSetSemantics { }, style = style,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

/**
 * The fan of slips: places each tile in sight by [Fan.place], draws the stacked edges of the hidden tiles at
 * either end, and hands each visible tile to [SlipFace].
 */
@Composable
private fun FanSlips(
  c: HomeController,
  tiles: List<Tile>,
  labels: List<String>,
  group: String,
  spread: Fan.Spread,
  st: FanState,
  slipW: Float,
  slipH: Float,
  stageW: Float,
  h: Float,
  dp: Float,
  rtl: Boolean,
  style: TextStyle,
  iconHeight: Dp
) {
  val palette = LocalPalette.current
  val density = LocalDensity.current
  // Progress and window start are read once for the whole spread, so every slip in this pass uses
  // the same values.
  val prog = st.prog
  val first = st.first
  // count is how many slips the spread shows; n is how many tiles the group has.
  val count = spread.count
  val n = tiles.size
  val slipWDp = with(density) { slipW.toDp() }
  val slipHDp = with(density) { slipH.toDp() }
  // With stageW and slipW passed to slipLeft, an unmirrored slip with place.x 20 on a 600px stage
  // and 400px slip starts at 220px, a mirrored one at -20px; rotation pivots on the slip's edge
  // facing the rail.
  val origin = if (rtl) TransformOrigin(0f, 0.5f) else TransformOrigin(1f, 0.5f)
  // Moves a slip to its place on the stage (shifted down by dy), then tilts and fades it.
  fun placed(m: Modifier, place: Fan.Place, dy: Float = 0f): Modifier = m
    .absoluteOffset { IntOffset(slipLeft(rtl, stageW, slipW, place.x).roundToInt(), (place.top + dy).roundToInt()) }
    .graphicsLayer {
      // Rotation is negated for a left rail, so the fan tilts the mirrored way.
      rotationZ = if (rtl) -place.rot else place.rot
      transformOrigin = origin
      alpha = place.alpha
    }

  // More tiles than fit: two stacked edges at each end that still hides tiles, each with a hairline top and bottom.
  if (count < n && prog >= 0.02f) {
    // Each pocket pairs a slot position with a direction: the first slot stacks upward (-1) while
    // earlier tiles are hidden, the last slot downward (+1) while later tiles are hidden.
    val pockets = buildList {
      if (Fan.earlier(first)) add(0f to -1f)
      if (Fan.later(first, n, count)) add((count - 1).toFloat() to 1f)
    }
    for ((slot, side) in pockets) {
      // The pocket edges are placed like a slip in that slot, then shifted.
      val place = Fan.place(spread, slot, prog, h, slipH, slipW, dp)
      // The farther edge (i = 2) is composed first so the nearer one lies on top; example at dp 2
      // for an upper pocket: -12px, then -6px.
      for (i in 2 downTo 1) {
        Box(
          placed(Modifier, place, i * side * 3 * dp)
            .size(slipWDp, slipHDp)
            .background(palette.background)
            .drawBehind {
              drawLine(palette.hairline, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1f)
              drawLine(palette.hairline, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f)
            }
        )
      }
    }
  }

  // The slips in sight; a slip placed fully transparent is not composed.
  val band = if (count < n) Fan.inSight(first, n, count) else 0 until n
  // With more tiles than slots, only the tiles Fan.inSight returns for the current window are
  // composed.
  for (i in band) {
    // Keying by tile keeps each slip's remembered state with its tile as the window moves.
    key(tiles[i].key) {
      // Slot positions can be fractional while the window coasts: with first at 1.5, tile 3 sits
      // at slot 1.5.
      val place = Fan.place(spread, i - first, prog, h, slipH, slipW, dp)
      // A fully transparent place skips composing the slip altogether.
      if (place.alpha > 0f) {
        SlipFace(
          c,
          tiles[i],
          labels[i],
          group,
          style,
          iconHeight,
          rtl,
          placed(Modifier, place).size(slipWDp, slipHDp)
        )
      }
    }
  }
}

// Lays out the stage column of tiles: scrolling, slide offset, each tile's
// drawing, semantics, tap handling, and the name marks with their label.
@Composable
private fun FanColumn(
    controller: HomeController, tiles: List<Tile>, labels: List<String>,
    stageW: Float, prog: Float, rtl: Boolean, open: String,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    // Below 0.02 progress the column is not composed at all.
    if (prog < 0.02f) return
    // The row's font size in px decides whether the stage counts as narrow.
    val rowEm = with(density) { Type.row.fontSize.toPx() }
    // Fan.narrow compares the stage width with the row font size in px.
    val narrow = Fan.narrow(stageW, rowEm)
    // The row's own type in the palette's text colour; hyphenation only where
    // the stage is narrow.
    val rowText = Type.row.copy(
        color = p.text,
        lineBreak = LineBreak.Heading,
        hyphens = if (narrow) Hyphens.Auto else Hyphens.None,
    )
    // Sized from the column's own text style, which can differ from the slip style by hyphenation.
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
                    // The column slides in from the stage edge: at a 600px stage and progress 0.25
                    // it sits 450px out, toward the right, or the left when mirrored.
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
            // Each row gets at least 48dp of height, hairlines, its label as text semantics, and
            // tap and long-press handling.
            tiles.forEachIndexed { i, tile ->
                val cell = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .drawBehind { drawHairlines(p, i, tiles) }
                    .semantics(mergeDescendants = false) {
                        text = AnnotatedString(labels[i])
                        customActions = tileActions(controller, tile, ordered = false)
                    }
                    .tappable(
                        onClick = { controller.open(tile) },
                        clickLabel = "open",
                        onLongClick = { openTileSheet(controller, tile) },
                        longClickLabel = "more actions",
                    )
                    .padding(horizontal = 4.dp, vertical = 10.dp)
                Box(cell, contentAlignment = Alignment.CenterStart) {
                    Row(horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        // Name marks come before the label in each row.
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

// Every row of a fan column gets a hairline along its top edge; the last row also
// gets one along its bottom edge.
private fun DrawScope.drawHairlines(
    palette: Palette,
    index: Int,
    tiles: List<Tile>,
) {
    // The top hairline is drawn half a pixel down so the 1px stroke stays inside the row.
    drawLine(
        palette.hairline,
        start = Offset(0f, 0.5f),
        end = Offset(this.size.width, 0.5f),
        strokeWidth = 1f,
    )
    // Only the last row adds a bottom hairline, closing the list without doubling lines between
    // rows.
    if (index == tiles.lastIndex) {
        drawLine(
            palette.hairline,
            start = Offset(0f, this.size.height - 0.5f),
            end = Offset(this.size.width, this.size.height - 0.5f),
            strokeWidth = 1f,
        )
    }
}

private fun openTileSheet(
    controller: HomeController,
    tile: Tile,
) {
    // Setting the sheet on the controller is all it takes to show the tile's sheet.
    controller.sheet = Sheet.ForTile(tile)
}

// Horizontal start of a slip: mirrored slips sit just left of the origin, others
// are placed relative to the frontier.
private fun slipLeft(
    mirrored: Boolean,
    frontierX: Float,
    revealPeek: Float,
    overshoot: Float,
): Float = if (!mirrored) frontierX - revealPeek + overshoot else -overshoot
