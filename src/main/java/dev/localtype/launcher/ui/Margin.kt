/*
 * Draws the Margin home: a vertical ruler with one tick per app, grouped into one run per kind,
 * with each kind's label beside its run, and a list of a chosen kind's apps in the sheet.
 * MarginHome holds the chosen kind, measures the labels and hands the ruler, its width and the
 * sheet to HomeFrame. MarginRuler builds a Margin.Plan from the box size, the widest label and
 * clock.floor, which the shelf spacer and the ruler box both update, then paints ticks, labels and
 * names from that plan. A Thumb shared by the canvas and MarginGestureHandler carries the hand's
 * phase, focused tick, frozen rows and y, and each draw pass reads it afresh. The private
 * DrawScope helpers place text and marks through leftOf, so one path serves both layout
 * directions.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pairs each style with its display name; marginSummary looks styles up here, so a Margin.Style
 * without an entry makes that lookup throw.
 */
val marginStyleNames = listOf(
    Margin.Style.HAIRLINE to "Hairline",
    Margin.Style.BLOCKS to "Blocks",
)

/**
 * Lowercased display name of the current style, e.g. BLOCKS gives "blocks"; first throws
 * NoSuchElementException when the style has no entry in marginStyleNames.
 */
fun marginSummary(c: HomeController): String =
    marginStyleNames.first { it.first == c.marginStyle }.second.lowercase()

// Only Blocks with line colors off brings the margin's own colors.
fun marginOwnColors(c: HomeController): Boolean =
    c.variant == HomeSettings.Variant.MARGIN &&
    c.marginStyle == Margin.Style.BLOCKS &&
    c.colors == HomeSettings.Colors.OFF

/**
 * Reads the style straight from the controller during composition; MarginHome and MarginRuler both
 * get their style through here.
 */
@Composable private fun rememberMarginStyle(c: HomeController) = c.marginStyle

// Row height from which a scrub freezes the names into rows.
private val FREEZE_AT = 24.dp

// Widest a kind label may be before it is ellipsized.
private val KIND_MAX = 112.dp

/**
 * Puts the ruler in HomeFrame's field and the chosen kind's apps in its sheet. The ruler is
 * composed only once the controller has loaded and there is at least one line, which MarginRuler
 * depends on because it takes the widest label with maxOf.
 */
@Composable
fun MarginHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val lines = c.lines
    // The kind whose apps are listed, if any.
    var alone by rememberSaveable { mutableStateOf<String?>(null) }
    // Each new value of c.resumes clears the chosen kind.
    LaunchedEffect(c.resumes) { alone = null }
    val names = lines.map { it.first }
    // Let go only when the chosen kind is gone from the lines.
    LaunchedEffect(names) {
        // Keyed on the kind names only, so this reruns when kinds are added, removed or reordered,
        // not when tiles within a kind change.
        if (alone != null && lines.none { it.first == alone }) alone = null
    }
    // Back first clears the chosen kind; with none chosen the handler is disabled and back goes to
    // other handlers.
    BackHandler(alone != null) { alone = null }
    val style = rememberMarginStyle(c)
    val density = LocalDensity.current
    // The kind column is exactly as wide as its widest label.
    val measurer = rememberTextMeasurer()
    val kindStyle = kindStyle(style, c)
    val kindMax = with(density) { KIND_MAX.roundToPx() }
    // Re-measured only when the names, style, width cap or measurer change; each label is one
    // line, ellipsized past KIND_MAX, and kinds[i] belongs to lines[i].
    val kinds = remember(names, kindStyle, kindMax, measurer) {
        names.map {
            measurer.measure(
                it,
                kindStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = kindMax),
            )
        }
    }
    // Widest measured label in dp, or 0 dp with no lines; with kindEnd and 12 dp it sizes both the
    // ruler's field and the sheet's end padding.
    val kindsWide = with(density) { (kinds.maxOfOrNull { it.size.width } ?: 0).toDp() }
    val sides = Margin.Sides.of(style)
    // The ruler waits until the grid has loaded and has lines.
    val ready = c.loaded && lines.isNotEmpty()
    // Tracks the shelf and the ruler box to know where the ruler's floor lies.
    val clock = remember { UnderClock() }
    // When not ready the field is null and its width 0 dp, so HomeFrame shows no ruler.
    HomeFrame(c, host, HomeSwipes.Home.MARGIN,
        under = {
            Column {
                TodayShelf(c)
                // An empty spacer below the shelf marks where the shelf ends.
                Spacer(Modifier.fillMaxWidth().onGloballyPositioned { clock.shelf = it; clock.update() })
            }
        },
        field = if (ready) {
            {
                // Tapping a kind toggles it: the chosen kind again clears the choice, any other
                // kind replaces it; a scrub starting also clears it.
                MarginRuler(c, lines, kinds, clock, reduceMotion, alone,
                    onScrub = { alone = null },
                    onKind = { alone = if (alone == it) null else it })
            }
        } else null,
        fieldWidth = if (ready) sides.kindEnd.dp + kindsWide + 12.dp else 0.dp,
        sheet = {
            val selected = alone
            when {
                // Before loading the sheet is empty; once loaded with no lines it shows the
                // empty-state message at the bottom start.
                !c.loaded -> {}
                lines.isEmpty() -> Column(
                    Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp),
                ) { EveryAppEmpty(c) }
                selected == null -> {}
                else -> Box(Modifier.fillMaxSize().padding(end = sides.kindEnd.dp + kindsWide + 12.dp)) {
                    // Padded on the end by the same width as the ruler field, so the list stops
                    // short of the ruler and its labels.
                    LinesList(c, lines, null, selected, onBack = { alone = null })
                }
            }
        },
    )
}

/**
 * Hairline labels use the readout type set upright; Blocks labels use the sans face scaled by the
 * controller's size, in medium weight.
 */
@Composable
private fun kindStyle(style: Margin.Style, c: HomeController): TextStyle = when (style) {
    Margin.Style.HAIRLINE -> Type.readout.copy(fontStyle = FontStyle.Normal)
    Margin.Style.BLOCKS -> Faces.sans.scaled(c.size.scale)
        .readout.copy(fontWeight = FontWeight.Medium)
}

// The ruler: the layout math lives in Margin; this draws it and takes the touches.
@Composable
private fun MarginRuler(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    kinds: List<TextLayoutResult>,
    clock: UnderClock,
    reduceMotion: Boolean,
    selected: String?,
    onScrub: () -> Unit,
    onKind: (String) -> Unit,
) {
    // rtl flips each horizontal placement below, via leftOf and the keep span.
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val columnTouch = LocalTouch.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val style = rememberMarginStyle(controller)
    val blocks = style == Margin.Style.BLOCKS
    val measurer = rememberTextMeasurer()
    // One Thumb per ruler holds the hand's phase, focus, frozen rows, chosen row and y; the canvas
    // reads it and the gesture handler is given it.
    val thumb = remember { Thumb() }
    // While a hand holds the ruler, back returns the thumb to rest instead of leaving.
    BackHandler(thumb.phase != Margin.Phase.REST) { thumb.rest() }
    val land = remember { HomeSpot() }
    // Every tile of every line, in ruler order.
    val names = remember(lines) { lines.flatMap { it.second } }
    // A new resume count also returns the thumb to rest.
    LaunchedEffect(controller.resumes) { thumb.rest() }
    // A changed grid moves the ticks under the thumb, so the hand lets go.
    LaunchedEffect(names) { thumb.rest() }

    // The box's coordinates go to land, for MarginOpenNow, and to clock, whose update recomputes
    // the floor that feeds the plan.
    BoxWithConstraints(
        Modifier.fillMaxSize().onGloballyPositioned { land.coordinates = it; clock.box = it; clock.update() },
    ) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // maxOf throws on an empty list; this is safe here only because MarginHome composes the
        // ruler with at least one line.
        val kindsWidth = kinds.maxOf { it.size.width }.toFloat()
        // Tile count per line in line order, e.g. kinds of 3, 1 and 5 apps give [3, 1, 5].
        val days = lines.map { it.second.size }
        val floor = clock.floor
        // Rebuilt only when one of its inputs changes; every position drawn below comes from this
        // plan.
        val plan = remember(style, width, height, days, kindsWidth, floor, rtl, density.density) {
            Margin.Plan(style, width, height, days, kindsWidth, floor, rtl, density.density)
        }
        val ruler = plan.ruler
        val labels = plan.kinds
        val nameStyle = Type.row
        // The name width cap is the plan's name room, held to at least 1 px.
        val nameRoom = plan.nameRoom.roundToInt().coerceAtLeast(1)
        // Measured once per change, not on every frame of a scrub.
        val tileLabels = names.map { controller.label(it) }
        // tileLabels is rebuilt on each composition, but lists compare by content, so measuring
        // reruns only when a label, the style or the room changes.
        val tileNames = remember(tileLabels, nameStyle, nameRoom, measurer) {
            tileLabels.map { name ->
                measurer.measure(
                    name,
                    nameStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = nameRoom),
                )
            }
        }
        // Tallest measured name, or 28 dp when there are no tiles.
        val nameHeight = tileNames.maxOfOrNull { it.size.height.toFloat() } ?: px(density, 28.dp)
        // A row is the name plus 8 dp, never under 48 dp: at density 2 a 40 px name gives max(96,
        // 56) = 96 px.
        val row = max(px(density, 48.dp), px(density, 8.dp) + nameHeight)

        // tickRight is where hairline ticks begin and the spine stands; barX is the ticks' inner
        // end and where the chosen-row accent starts.
        val tickRight = plan.at(plan.markOuter)
        val barX = plan.at(plan.markInner)
        // Tick segments are baked once per plan, so a draw pass only paints.
        val tickEndX = pixel(tickRight)
        // Block edges are rounded to whole pixels so the fill and its tick segments line up.
        val markLeft = plan.markLeft.roundToInt().toFloat()
        val markRight = plan.markRight.roundToInt().toFloat()
        // PointMode.Lines joins points in pairs, so each tick adds exactly two points: across the
        // block in Blocks, from tickEndX to barX in Hairline.
        val groupTicks = remember(plan, tickEndX, barX, markLeft, markRight) {
            List(ruler.groups) { group ->
                (ruler.groupStart(group) until ruler.groupStart(group + 1)).flatMap {
                    // Snapped to a pixel centre, e.g. 12.7 becomes 12.5, so the 1 px tick stays
                    // sharp.
                    val y = pixel(ruler.tickY(it))
                    if (blocks) listOf(Offset(markLeft, y), Offset(markRight, y))
                    else listOf(Offset(tickEndX, y), Offset(barX, y))
                }
            }
        }
        // Each line's hue made readable, or the secondary tone without one.
        val lineColors = lines.map { controller.lineHue(it.first) }
        // A line without a hue gets the secondary tone; the rest go through readable.
        val kindTones = lineColors.map { hue ->
            if (hue == null) palette.secondary else readable(hue, false)
        }
        // Block backs and their tick colors, per group.
        val dressed = controller.colors != HomeSettings.Colors.OFF
        val textArgb = palette.text.toArgb()
        val backgroundArgb = palette.background.toArgb()
        // One ARGB block colour per group from Margin.blockColor, given the line's hue (null past
        // the last line), whether colours are on and the text colour.
        val groupBacks = List(ruler.groups) {
            Margin.blockColor(it, lineColors.getOrNull(it), dressed, textArgb)
        }
        val dayColors = groupBacks.map { Color(it) }
        // Each group's tick colour is derived from its block colour against the background and
        // text colours.
        val marks = groupBacks.map { Color(Margin.tickColor(it, backgroundArgb, textArgb)) }
        // Screen x of the labels' end edge and of the names' end edge.
        val kindsEnd = plan.at(plan.kindEnd)
        val namesEnd = plan.at(plan.nameEnd)
        // The horizontal span the name rows cover, on the side away from the ruler.
        val keepBack = if (rtl) plan.rowsEnd else 0f
        // The wash span is 0 to width minus rowsEnd in LTR and rowsEnd to width in RTL, e.g. width
        // 1080 and rowsEnd 300 give 0..780 or 300..1080.
        val keepFront = width - if (rtl) 0f else plan.rowsEnd
        // Held as updated state so the gesture handler reads the current plan, tiles, freeze
        // threshold and row height.
        val geometry = rememberUpdatedState(Geometry(plan, names, px(density, FREEZE_AT), row))

        // Rebuilt when its inputs change; latestOpen passes the current one to the gesture handler
        // without it being a key.
        val openNow = remember(land, keepBack, keepFront, thumb, controller) {
            MarginOpenNow(land, keepBack, keepFront, thumb, controller)
        }
        val latestOpen = rememberUpdatedState(openNow)

    Canvas(Modifier.fillMaxSize()) {
        // Each draw pass reads the thumb's phase, focus and freeze afresh.
        val phase = thumb.phase
        // While a hand holds the ruler, the rows' span is washed over.
        if (phase != Margin.Phase.REST) {
            val (left, right) = if (rtl) keepBack to size.width else 0f to keepFront
            // Background at 94% alpha over the rows' span, so the names drawn later stand on a
            // near-solid field.
            drawRect(palette.background, Offset(left, 0f), Size(right - left, size.height), alpha = 0.94f)
        }

        // ── The ruler ────────────────────────────────────────────
        if (blocks) {
            // Per group: a block filled from its rounded top to its rounded bottom, then its tick
            // segments in that group's tick colour, 1 px wide.
            for (group in 0 until ruler.groups) {
                val top = ruler.groupTop(group).roundToInt().toFloat()
                val bottom = ruler.groupBottom(group).roundToInt().toFloat()
                drawRect(dayColors[group], Offset(markLeft, top), Size(markRight - markLeft, bottom - top))
                drawPoints(groupTicks[group], PointMode.Lines, marks[group], 1f)
            }
        } else {
            // The spine joins the first and last tick, running half a pixel past each so the end
            // ticks meet it; with a single tick there is no spine.
            if (ruler.count > 1)
                drawLine(
                    palette.secondary,
                    Offset(tickEndX, pixel(ruler.tickY(0)) - 0.5f),
                    Offset(tickEndX, pixel(ruler.tickY(ruler.count - 1)) + 0.5f),
                    strokeWidth = 1f,
                )
            // Hairline ticks take their group's kind tone, or the secondary tone when the group
            // has none.
            groupTicks.forEachIndexed { group, points ->
                drawPoints(points, PointMode.Lines, kindTones.getOrElse(group) { palette.secondary }, 1f)
            }
        }

        // The tile under the hand: the frozen row when one is chosen,
        // otherwise the focused tick.
        val currentIndex = thumb.focus
        val freeze = thumb.freeze
        val thumbRow = thumb.row
        // At rest nothing is active; frozen with a chosen row, the active tile is the freeze's
        // first index plus that row; otherwise it is the focused tick.
        val activeIndex = when (phase) {
            Margin.Phase.REST -> -1
            Margin.Phase.FROZEN ->
                if (freeze != null && thumbRow >= 0) freeze.first + thumbRow else currentIndex
            Margin.Phase.SCRUB -> currentIndex
        }
        // While a hand holds the ruler, only its group's kind is drawn.
        val activeGroup = if (activeIndex in 0 until ruler.count)
            // An index outside the ticks, as at rest, leaves activeGroup at -1 and every label is
            // drawn.
            ruler.groupAt(activeIndex) else -1

        run {
            for ((group, text) in kinds.withIndex()) {
                if (activeGroup >= 0 && group != activeGroup) continue
                val isSelected = lines[group].first == selected
                val tone = if (isSelected) palette.accent else palette.text
                // Labels end at kindsEnd in LTR and start there in RTL, each centred on its plan
                // label centre.
                val textLeft = leftOf(rtl, kindsEnd, text.size.width.toFloat())
                val textTop = labels.centers[group]
                drawText(text, tone, Offset(textLeft, textTop - text.size.height / 2f))
                if (isSelected) drawLine(
                    palette.text,
                    Offset(textLeft, textTop + text.size.height / 2f + px(density, 2.dp)),
                    Offset(textLeft + text.size.width, textTop + text.size.height / 2f + px(density, 2.dp)),
                    strokeWidth = px(density, 2.dp),
                )
            }
        }

        when (phase) {
            Margin.Phase.REST -> {}
            // Frozen: the names stand in fixed rows, and the chosen row, if any, is also marked on
            // the ruler.
            Margin.Phase.FROZEN -> {
                if (freeze != null) {
                    rows(tileNames, palette, namesEnd, rtl, density, freeze, thumbRow, -1)
                    // The chosen slot can lie past the last tick, so the ruler mark is drawn only
                    // for an index below ruler.count.
                    if (thumbRow >= 0 && freeze.first + thumbRow < ruler.count) {
                        val day = freeze.first + thumbRow
                        val y = ruler.tickY(day)
                        // Blocks get a bar across the block plus an accent stub from barX to 12 dp
                        // past markInner; Hairline gets an accent line from tickRight to 8 dp past
                        // markInner.
                        if (blocks) {
                            blockMark(ruler, marks, markLeft, markRight, density, day)
                            drawLine(
                                palette.accent,
                                Offset(barX, y),
                                Offset(plan.at(plan.markInner + px(density, 12.dp)), y),
                                strokeWidth = px(density, 2.dp),
                            )
                        } else {
                            drawLine(
                                palette.accent,
                                Offset(tickRight, y),
                                Offset(plan.at(plan.markInner + px(density, 8.dp)), y),
                                strokeWidth = px(density, 2.dp),
                            )
                        }
                    }
                }
            }
            Margin.Phase.SCRUB -> {
                val today = currentIndex
                // While scrubbing, nothing is drawn for the hand when the focus is outside the
                // ticks.
                if (today in 0 until ruler.count) {
                    if (blocks) blockMark(ruler, marks, markLeft, markRight, density, today)
                    if (!reduceMotion) {
                        // Margin.lens picks the names to show near thumb.y, each with its own y
                        // and scale, within 0 and the canvas height; widths are fetched by index
                        // from the measured names.
                        val lensed = Margin.lens(
                            ruler, thumb.y, nameHeight, 0f, size.height,
                            { tileNames[it].size.width.toFloat() }, nameRoom.toFloat(),
                        )
                        for (day in lensed)
                            // The focused name is drawn in the text colour, its neighbours in
                            // secondary.
                            drawName(namesEnd, rtl, tileNames[day.index],
                                if (day.index == today) palette.text else palette.secondary,
                                day.y, day.scale)
                        // The leader aims at the focused name's lensed y, or at the thumb's y when
                        // the lens left that name out.
                        leader(
                            blocks, barX, tickRight, ruler, plan, kinds, palette, density,
                            kindsEnd, rtl, labels,
                            today, lensed.find { it.index == today }?.y ?: thumb.y,
                        )
                    } else {
                        // No lens: the names stand in frozen rows instead.
                        val fr = Margin.freeze(today, thumb.y, ruler.count, row, 0f, size.height)
                        // Passing today highlights the focused row and dims the others; chosen is
                        // -1, so no underline is drawn.
                        rows(tileNames, palette, namesEnd, rtl, density, fr, -1, today)
                        // Here the leader aims at the vertical centre of the focused tile's row.
                        leader(
                            blocks, barX, tickRight, ruler, plan, kinds, palette, density,
                            kindsEnd, rtl, labels,
                            today, fr.rowTop(fr.slotOf(today)) + row / 2,
                        )
                    }
                }
            }
        }
    }

    // One tappable, described box per kind label.
    lines.forEachIndexed { group, (name, day) ->
        val dayNames = if (day.size == 1) "1 app" else "${day.size} apps"
        // Each box covers its label's band: kindBox wide, one label spacing tall, centred on the
        // label's centre.
        Box(
            Modifier
                .absoluteOffset {
                    // absoluteOffset ignores layout direction, which leftOf already accounts for.
                    IntOffset(
                        leftOf(rtl, plan.at(plan.bandInner), plan.kindBox).roundToInt(),
                        (labels.centers[group] - labels.spacing / 2).roundToInt(),
                    )
                }
                .size(toDp(density, plan.kindBox), toDp(density, labels.spacing))
                .semantics {
                    contentDescription = name
                    // Read out as e.g. "3 apps, showing apps" while this kind is chosen.
                    stateDescription =
                        if (selected == name) "$dayNames, showing apps" else dayNames
                }
                .tappable({ onKind(name) }, "show its apps"),
        )
    }
    // The touch box spans the plan's band; pointerInput restarts its handler when the plan, tiles,
    // row height or controller.sheet changes.
    Box(
        Modifier
            .absoluteOffset { IntOffset(plan.bandLeft.roundToInt(), plan.bandTop.roundToInt()) }
            .size(toDp(density, plan.bandWidth), toDp(density, plan.bandBottom - plan.bandTop))
            .pointerInput(plan, names, row, controller.sheet,
                block = MarginGestureHandler(columnTouch, thumb, onScrub, geometry, haptic, latestOpen)),
    )
    }
}

private fun px(density: Density, dp: Dp): Float = with(density) { dp.toPx() }
private fun toDp(density: Density, px: Float): Dp = with(density) { px.toDp() }

// Centres a one-pixel line on a pixel row.
private fun pixel(y: Float): Float = floor(y) + 0.5f

// The left edge of something `width` wide that starts at `x` when flipped
// and ends at `x` otherwise.
private fun leftOf(flip: Boolean, x: Float, width: Float): Float =
    if (flip) x else x - width

/**
 * Draws a measured name ending at x in LTR or starting there in RTL, centred on y. The transform
 * translates first and then scales about the text's top-left, and placement uses the scaled size,
 * so a 100 px name at factor 1.2 ending at x = 500 starts at 380 and still ends at 500.
 */
private fun DrawScope.drawName(
    x: Float,
    rtl: Boolean,
    result: TextLayoutResult,
    tone: Color,
    y: Float,
    factor: Float = 1f,
) {
    val left = leftOf(rtl, x, result.size.width * factor)
    val top = y - result.size.height * factor / 2
    // At factor 1 the text is drawn without a transform.
    if (factor == 1f) drawText(result, tone, Offset(left, top)) else {
        withTransform({
            translate(left, top)
            scale(factor, factor, Offset.Zero)
        }) { drawText(result, color = tone) }
    }
}

// A thin leader from the focused tick to its name, broken around the
// first kind label it would cross.
private fun DrawScope.leader(
    blocks: Boolean,
    bx: Float,
    tx: Float,
    ruler: Margin.Ruler,
    plan: Margin.Plan,
    kinds: List<TextLayoutResult>,
    palette: Palette,
    density: Density,
    kindsX: Float,
    rtl: Boolean,
    labels: Margin.Labels,
    today: Int,
    targetY: Float,
) {
    // Blocks leaders start at the bar's inner end, hairline ones at the tick's start, both at the
    // focused tick's y.
    val fromX = if (blocks) bx else tx
    val from = Offset(fromX, ruler.tickY(today))
    // The leader stops 6 dp short of the names' end edge, at the target y.
    val end = Offset(plan.at(plan.nameEnd - px(density, 6.dp)), targetY)
    val dx = end.x - from.x
    val pad = px(density, 4.dp)
    val stroke = px(density, 1.dp)
    // Only the label of the focused tick's group is tested; the others are skipped.
    for ((group, kind) in kinds.withIndex()) {
        if (group != ruler.groupAt(today)) continue
        val left = leftOf(rtl, kindsX, kind.size.width.toFloat()) - pad
        // The label's box, padded 4 dp on each side.
        val right = kind.size.width + left + 2 * pad
        // Where along the line it leaves and enters the label's box.
        val exit = ((if (rtl) right else left) - from.x) / dx
        val enter = ((if (rtl) left else right) - from.x) / dx
        val enterY = from.y + (end.y - from.y) * enter
        val exitY = from.y + (end.y - from.y) * exit
        val half = kind.size.height / 2f
        // The line is broken only if its y at the two crossings overlaps the label's height around
        // its centre.
        if (max(enterY, exitY) >= labels.centers[group] - half &&
            min(enterY, exitY) <= labels.centers[group] + half
        ) {
            drawLine(palette.text, from, Offset(from.x + dx * enter, enterY), strokeWidth = stroke)
            // The far part is drawn only when more than 8 dp of horizontal run is left past the
            // label, e.g. (1 - 0.5) * 300 = 150 px.
            if ((1f - exit) * abs(dx) > px(density, 8.dp))
                drawLine(palette.text, Offset(from.x + dx * exit, exitY), end, strokeWidth = stroke)
            return
        }
    }
    // No label in the way: one straight line.
    drawLine(palette.text, from, end, strokeWidth = stroke)
}

// A bar across the block at the given tick, in its group's tick color.
private fun DrawScope.blockMark(
    ruler: Margin.Ruler,
    tones: List<Color>,
    startX: Float,
    endX: Float,
    density: Density,
    index: Int,
) {
    val group = ruler.groupAt(index)
    val stroke = px(density, 3.dp)
    // A 3 dp bar centred on the tick with top and height rounded to whole pixels, e.g. tick y
    // 100.4 with a 6 px stroke gives top 97 and height 6.
    val top = (ruler.tickY(index) - stroke / 2).roundToInt().toFloat()
    drawRect(
        tones[group],
        Offset(startX, top),
        Size(endX - startX, stroke.roundToInt().toFloat()),
    )
}

// The frozen rows of names: the chosen slot in accent and underlined,
// the others dimmed around a focused tile.
private fun DrawScope.rows(
    names: List<TextLayoutResult>,
    palette: Palette,
    x: Float,
    rtl: Boolean,
    density: Density,
    freeze: Margin.Freeze,
    chosen: Int,
    today: Int,
) {
    for (slot in 0 until freeze.count) {
        // Slots past the last tile are skipped, so a freeze that runs beyond the tiles draws only
        // what exists.
        val name = names.getOrNull(freeze.first + slot) ?: continue
        // Each name is centred in its row.
        val y = freeze.rowTop(slot) + freeze.row / 2f
        // The chosen slot is accent; when a focused tile is given, every other slot is secondary;
        // otherwise names use the text colour.
        val tone = when {
            slot == chosen -> palette.accent
            today >= 0 && freeze.first + slot != today -> palette.secondary
            else -> palette.text
        }
        drawName(x, rtl, name, tone, y)
        if (slot == chosen) {
            // The chosen name gets a 20 dp by 2 dp accent bar 2 dp below it, aligned to the same
            // end as the name.
            val wide = px(density, 20.dp)
            val left = leftOf(rtl, x, wide)
            val below = y + name.size.height / 2f + px(density, 2.dp)
            drawRect(palette.accent, Offset(left, below), Size(wide, px(density, 2.dp)))
        }
    }
}
