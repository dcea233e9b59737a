package dev.localtype.launcher.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.PartingLists
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import java.text.Collator
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

private const val GLIDE_MS = 220
private val LEAST = 64.dp
private val LEAST_SMALL = 48.dp
private val GAP = 16.dp
private val GAP_SMALL = 12.dp
private val COUNT_GAP = 6.dp
private val ROW = 48.dp
private val HEAD = 36.dp
private const val SHARE = 0.4
private const val SHARE_NARROW = 0.44
private val ROW_ROOM = 10.dp
private val HEAD_ROOM = 14.dp
private const val SMALL = 0.86f
private const val COUNT = 0.88f
private val NARROW = 320.dp
private val MARGIN = 24.dp
private val SPLIT_END = 12.dp
private val MARK_WIDTH = 2.dp
private val MARK_INSET = 12.dp

// How far a finger must slide on the group names before it scrubs instead of tapping.
internal val SLIDE_HOLD = 8.dp

/**
 * The grouped home: the group names in a column of their own, and beside them one list of
 * every group's apps under its heading. Tapping a name glides the apps list to that group.
 */
@Composable
fun PartingHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // The chosen group, kept by name so it survives recreation.
    val chosen = rememberSaveable { mutableStateOf<String?>(null) }
    val groupsState = rememberLazyListState()
    val appsState = rememberLazyListState()
    HomeFrame(c, host, HomeSwipes.Home.PARTING) {
        val lines = c.lines
        when {
            !c.loaded -> Unit
            lines.isEmpty() -> Column(
                Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp),
            ) {
                EveryAppEmpty(c)
            }
            else -> PartingRoom(c, lines, reduceMotion, chosen, groupsState, appsState)
        }
    }
}

/**
 * The two columns: group names on the left, the apps of all groups on the right. The marked
 * group follows the apps list as it scrolls, and a chosen group glides the apps list to it.
 */
@Composable
private fun PartingRoom(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
    chosen: MutableState<String?>,
    groupsState: LazyListState,
    appsState: LazyListState,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val scope = rememberCoroutineScope()
    val measurer = rememberTextMeasurer(cacheSize = 64)
    val split = LocalSplitHome.current

    val labeled = lines.map { (name, tiles) -> name to tiles.map { it to controller.label(it) } }
    // A–Z sorts the groups and the apps inside each by label, in the locale's order.
    val alphabetical = controller.lineOrder == HomeSettings.LineOrder.A_TO_Z
    val reel = remember(labeled, alphabetical) {
        val sortedLines = if (alphabetical)
            PartingLists.alphabetical(labeled, { it.second }, Collator.getInstance())
        else labeled
        PartingLists.reel(sortedLines) { it.first.key }
    }
    val count = reel.lines.size
    val glides = remember { Glides() }
    // The group being glided to, and where the apps list stood when the glide ended.
    val jump = remember { mutableStateOf<Jump?>(null) }
    // The group under a scrubbing finger, or -1.
    val pick = remember { mutableIntStateOf(-1) }
    // Whether the user is scrolling the group names by hand.
    val seeking = remember { mutableStateOf(false) }
    val motion = rememberUpdatedState(reduceMotion)

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(
                start = if (split) SPLIT_GUTTER else MARGIN,
                end = if (split) SPLIT_END else MARGIN,
            ),
    ) {
        val maxW = constraints.maxWidth
        val roomPx = constraints.maxHeight
        val narrow = maxWidth < NARROW
        val nameBase = Type.row.scaled(if (narrow) SMALL else 1f)
        val nameStyle = groupType(nameBase, controller.face)
        // Narrow counts use 0.86 × 0.88 ≈ 0.76 of the readout size.
        val countStyle = Type.readout.scaled(if (narrow) SMALL * 0.88f else COUNT)
        val headingStyle = Type.readout.scaled(if (narrow) SMALL else 1f)
        // Rows keep a minimum height but grow to fit the tallest of both name styles.
        val rowPx = remember(nameStyle, nameBase, density) {
            // "Hg" measures a full ascender and descender. At density 2, a 40 px line plus 20 px
            // room gives 60, so the 96 px minimum wins.
            max(
                with(density) { ROW.roundToPx() },
                max(
                    measurer.measure("Hg", nameBase, maxLines = 1).size.height,
                    measurer.measure("Hg", nameStyle, maxLines = 1).size.height,
                ) + with(density) { ROW_ROOM.roundToPx() },
            )
        }
        val headPx = remember(headingStyle, density) {
            max(
                with(density) { HEAD.roundToPx() },
                measurer.measure("Hg", headingStyle, maxLines = 1).size.height + with(density) { HEAD_ROOM.roundToPx() },
            )
        }
        val gap = if (narrow) GAP_SMALL else GAP
        // How wide the group column may be, whether counts fit, and how far the names shrink.
        val fit = remember(reel, nameStyle, countStyle, maxW, density) {
            fun wide(text: String, style: TextStyle): Double =
                measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toDouble()
            PartingLists.indexFit(
                (maxW - with(density) { gap.toPx() }).toDouble(),
                DoubleArray(count) { i -> wide(reel.lines[i].first, nameStyle) },
                DoubleArray(count) { i -> wide(reel.lines[i].second.size.toString(), countStyle) },
                with(density) { COUNT_GAP.toPx().toDouble() },
                with(density) { (if (narrow) LEAST_SMALL else LEAST).toPx().toDouble() },
                if (narrow) SHARE_NARROW else SHARE,
                1.0 / stepOf(controller.face),
            )
        }
        // The scale is capped at 1, so names only ever shrink to fit.
        val nameSize = if (fit.scale >= 1.0) 1f else fit.scale.toFloat()
        val nameShown = nameStyle.copy(fontSize = nameStyle.fontSize * nameSize)
        // The width is rounded up and given one extra pixel beyond the measured name width.
        val groupsW = ceil(fit.width).toInt() + 1
        // The apps list mixes heading and app rows, so its tops are not evenly spaced like the
        // group column's.
        val strip = remember(reel, headPx, rowPx, roomPx) { PartingLists.Strip(PartingLists.tops(reel, headPx, rowPx), roomPx) }
        // When every group row fits the height, the column doesn't scroll and scrubbing takes over
        // from scrolling.
        val indexFits = PartingLists.indexFits(count, rowPx, roomPx)
        // The group column's rows are all the same height.
        val evenStrip = remember(count, rowPx, roomPx) {
            PartingLists.Strip(
                PartingLists.evenTops(count, rowPx), roomPx,
                PartingLists.indexPadding(count, rowPx, roomPx),
            )
        }
        val stripState = rememberUpdatedState(strip)
        val evenState = rememberUpdatedState(evenStrip)
        val reelState = rememberUpdatedState(reel)
        val indexFitsState = rememberUpdatedState(indexFits)
        val rowPxState = rememberUpdatedState(rowPx)

        // Scroll positions in the strips' pixel space.
        val appsPos = remember { derivedStateOf { stripState.value.position(appsState.firstVisibleItemIndex, appsState.firstVisibleItemScrollOffset) } }
        val groupsPos = remember { derivedStateOf { evenState.value.position(groupsState.firstVisibleItemIndex, groupsState.firstVisibleItemScrollOffset) } }
        val lineIdx = remember { derivedStateOf { PartingLists.indexLine(groupsPos.value.toDouble(), rowPxState.value, reelState.value.lines.size) } }
        val current = remember {
            derivedStateOf {
                val curr = jump.value
                when {
                    // While gliding, or still where the glide left the list, the chosen group wins.
                    curr != null && (curr.moving || abs(appsPos.value - curr.landed) <= 1) -> curr.line
                    // Nothing to scroll: the group chosen by name.
                    stripState.value.max <= 0 -> reelState.value.lines.indexOfFirst { it.first == chosen.value }.coerceAtLeast(0)
                    else -> PartingLists.current(
                        reelState.value,
                        stripState.value,
                        appsPos.value.toDouble(),
                        rowPxState.value / 2.0,
                    )
                }
            }
        }
        // A finger scrubbing the names wins, then a hand scrolling the column, then the group the
        // apps list is at.
        val showing = (when {
            pick.intValue >= 0 -> pick.intValue
            seeking.value && !indexFits -> lineIdx.value
            else -> current.value
        }).coerceIn(0, max(0, count - 1))

        // Remembers group [k] by name and glides the apps list to it.
        fun choose(k: Int) {
            // Indices outside the reel are ignored, including any index when the reel is empty.
            if (k in reelState.value.lines.indices) {
                chosen.value = reelState.value.lines[k].first
                val st = stripState.value
                // Everything fits, so there is nothing to glide. Clearing the jump lets current
                // fall back to the chosen name.
                if (st.max <= 0) {
                    glides.apps?.cancel()
                    jump.value = null
                } else {
                    val to = PartingLists.jumpTo(reelState.value, st, k)
                    // Each jump gets a new serial, and the finally block below compares against
                    // it.
                    val serial = ++glides.serial
                    jump.value = Jump(serial, k, moving = true, landed = 0)
                    // The old glide is cancelled only after jump holds the new serial, so its
                    // finally block sees a mismatch and leaves the new jump alone.
                    glides.apps?.cancel()
                    glides.apps = scope.launch {
                        // Record where the list came to rest even if the glide is cancelled,
                        // unless a newer jump has already replaced this one.
                        try {
                            appsState.glide(st, to, motion.value)
                        } finally {
                            jump.value?.let { mine ->
                                if (mine.serial == serial) {
                                    // Records where the list actually rested, which may differ
                                    // from the target if the glide was cut short.
                                    jump.value = Jump(serial, k, moving = false, landed = st.position(appsState.firstVisibleItemIndex, appsState.firstVisibleItemScrollOffset))
                                }
                            }
                        }
                    }
                }
            }
        }
        // choose reads every changing value through State holders, so the reference kept from the
        // first composition stays current. The collectors below call it through chooser.
        val chooser = rememberUpdatedState(
            remember(reelState, chosen, stripState, glides, scope, appsState, motion) { ::choose }
        )

        // A new reel makes the jump's and the pick's indices stale.
        LaunchedEffect(reel) {
            // Cancelling the glide here also drops its landing record, because jump is cleared
            // first and its serial no longer matches.
            PartingRoomCancel(glides, jump, pick).run()
        }
        LaunchedEffect(groupsState, appsState, touch) { ScrollWatcher(groupsState, appsState, touch).run() }
        LaunchedEffect(groupsState) {
            // Only a drag starts seeking. It stays on through any fling until scrolling stops.
            groupsState.interactionSource.interactions.collect { if (it is DragInteraction.Start) seeking.value = true }
        }
        LaunchedEffect(groupsState) {
            snapshotFlow { groupsState.isScrollInProgress }.collect { if (!it) seeking.value = false }
        }
        // A hand on the apps list ends any glide.
        LaunchedEffect(appsState) { appsState.interactionSource.interactions.collect { launch { jump.value = null; glides.apps?.cancel() } } }
        // Scrolling the group names ticks per group and chooses where it stops.
        LaunchedEffect(Unit) {
            var last = -1
            // The flow yields -1 whenever the group column isn't being scrolled by hand, which
            // marks the end of a seek.
            snapshotFlow { if (seeking.value && !indexFitsState.value) lineIdx.value else -1 }.collect { line ->
                if (line >= 0) {
                    // Ticks only when the group changes, not for the first group reached.
                    if (last >= 0 && line != last) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    last = line
                } else {
                    // When a seek ends on a group that isn't already current, that group is chosen
                    // and the apps list glides to it.
                    if (last >= 0 && last != current.value) chooser.value(last)
                    last = -1
                }
            }
        }
        // A scrolling group column follows the current group when nobody is handling it.
        LaunchedEffect(Unit) {
            // collectLatest cancels a glide still running when current changes again, so the
            // column chases only the newest group.
            snapshotFlow { current.value }.collectLatest { line ->
                if (indexFitsState.value || seeking.value || pick.intValue >= 0) return@collectLatest
                // Group rows are evenly spaced, so a row's top is its index times the row height.
                // With rowPx 96, group 3 sits at 288.
                val target = line * rowPxState.value
                if (target != groupsPos.value) groupsState.glide(evenState.value, target.toDouble(), motion.value)
            }
        }

        val colors = reel.lines.map { (name, _) -> controller.lineHue(name)?.let { readable(it, false) } }
        val markHeight = nameMarkHeight(nameBase)

        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            val railMod = if (indexFits) {
                // When every group fits, sliding along the names scrubs to the group under the finger.
                val railInput = remember(rowPx, count, chooser, haptic) {
                    PartingSlideHandler(rowPx, count, haptic, pick, chooser)
                }
                // The gesture handler restarts when the reel, row height, handler or open sheet
                // changes.
                Modifier.pointerInput(reel, rowPx, controller.sheet, block = railInput)
            } else Modifier
            Box(Modifier.width(with(density) { groupsW.toDp() }).fillMaxHeight().then(railMod)) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = groupsState,
                    // Lets the last group scroll up to the top.
                    contentPadding = PaddingValues(bottom = with(density) { evenStrip.padding.toDp() }),
                    flingBehavior = rememberSnapFlingBehavior(groupsState, SnapPosition.Start),
                    userScrollEnabled = !indexFits,
                ) {
                    // The "g:" prefix keeps group keys apart from the apps list's keys.
                    items(reel.lines.size, key = { i -> "g:" + reel.lines[i].first }) { i ->
                        GroupRow(
                            controller, reel.lines[i].first, reel.lines[i].second.size, fit.counts,
                            i == showing, rowPx, nameShown, countStyle,
                        ) { choose(i) }
                    }
                }
            }
            // The gutter: a hairline, and a mark in the group's color beside the shown group.
            Box(
                Modifier.width(gap).fillMaxHeight().drawBehind {
                    // The centre is rounded to a whole pixel, and the 1 px hairline starts there.
                    // The mark is centred on that pixel's middle, at cx + 0.5.
                    val cx = (size.width / 2f).roundToInt().toFloat()
                    drawRect(palette.hairline, Offset(cx, 0f), Size(1f, size.height))
                    // The index is clamped into the even strip's rows, so a stale index cannot
                    // read past its tops.
                    val rowTop = evenStrip.tops[showing.coerceAtMost(evenStrip.rows - 1).coerceAtLeast(0)].toFloat()
                    val rowY = rowTop - groupsPos.value
                    val inset = MARK_INSET.toPx()
                    val markW = MARK_WIDTH.toPx()
                    // The mark is drawn only while its row is at least partly visible. It is rowPx
                    // less twice the inset tall.
                    if (count > 0 && rowY + rowPx > 0f && rowY < size.height) drawRect(
                        color = colors.getOrNull(showing) ?: palette.accent,
                        topLeft = Offset(cx + 0.5f - markW / 2f, rowY + inset),
                        size = Size(markW, rowPx.toFloat() - 2f * inset),
                    )
                }
            )
            LazyColumn(
                Modifier.weight(1f).fillMaxHeight().semantics {
                    contentDescription = "Apps by group"
                    stateDescription = "Current group: " + reel.lines[showing].first
                },
                state = appsState,
            ) {
                items(
                    reel.rows.size,
                    key = { i -> reel.rows[i].let { r -> if (r.heading) "h:" + reel.lines[r.line].first else "a:" + reel.lines[r.line].second[r.app].first.key } },
                    contentType = { i -> if (reel.rows[i].heading) 0 else 1 },
                ) { i ->
                    val row = reel.rows[i]
                    if (row.heading) {
                        GroupHeading(reel.lines[row.line].first, row.line == 0, headPx, headingStyle)
                    } else {
                        val (tile, label) = reel.lines[row.line].second[row.app]
                        AppRow(controller, tile, label, reel.lines[row.line].first, rowPx, nameBase, markHeight)
                    }
                }
            }
        }
    }
}

/** One group name in the group column, with its app count after it when the room allows. */
@Composable
private fun GroupRow(
    controller: HomeController,
    name: String,
    apps: Int,
    showCount: Boolean,
    marked: Boolean,
    height: Int,
    nameStyle: TextStyle,
    countStyle: TextStyle,
    onPick: () -> Unit,
) {
    val palette = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .exactHeight(height)
            .semantics { selected = marked }
            .groupTappable(controller, name, onPick, "show its apps"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            name,
            Modifier.weight(1f, fill = false),
            nameStyle.copy(color = if (marked) palette.accent else palette.text),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (showCount) BasicText(
            apps.toString(),
            Modifier.padding(start = COUNT_GAP).semantics {
                contentDescription = if (apps == 1) "1 app" else "$apps apps"
            },
            countStyle.copy(color = palette.secondary),
            maxLines = 1,
        )
    }
}

/** A group's heading in the apps list, with a hairline above every group but the first. */
@Composable
private fun GroupHeading(name: String, first: Boolean, height: Int, style: TextStyle) {
    val palette = LocalPalette.current
    Box(
        Modifier
            .fillMaxWidth()
            .exactHeight(height)
            .drawBehind {
                if (!first) drawRect(palette.hairline, Offset.Zero, Size(size.width, 1f))
            }
            .semantics { heading() }
            .padding(bottom = 4.dp),
        contentAlignment = Alignment.BottomStart,
    ) { OneLine(name, style.copy(color = palette.secondary)) }
}

/** One app in the apps list: tap opens it, long press opens its sheet. */
@Composable
private fun AppRow(
    controller: HomeController,
    tile: Tile,
    label: String,
    line: String,
    height: Int,
    nameStyle: TextStyle,
    capHeight: Dp,
) {
    val palette = LocalPalette.current
    Box(
        Modifier
            .fillMaxWidth()
            .exactHeight(height)
            .semantics { customActions = tileActions(controller, tile, true) }
            .tappable({ controller.open(tile) }, "open", { controller.sheet = Sheet.ForTile(tile) }, "more actions"),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ListMarks(controller, tile, line, capHeight)
            OneLine(label, nameStyle.copy(color = palette.text), Modifier.fillMaxWidth())
        }
    }
}

/** Measures the content at exactly [px] high, keeping the incoming width constraints. */
private fun Modifier.exactHeight(px: Int): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(Constraints(constraints.minWidth, constraints.maxWidth, px, px))
    layout(p.width, px) { p.place(0, 0) }
}

/** The group names' style: the row style stepped up for the face, with its tracking and weight. */
private fun groupType(row: TextStyle, face: HomeSettings.Face): TextStyle {
    // For example, 16 sp rows become 18.88 sp names in serif or mono.
    val base = row.copy(fontSize = row.fontSize * stepOf(face))
    return when (face) {
        HomeSettings.Face.SERIF -> base.copy(letterSpacing = (-0.01).em)
        HomeSettings.Face.SANS -> base.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.02).em)
        HomeSettings.Face.MONO -> base
    }
}

/** How much larger the group names are set than the rows, per face. */
private fun stepOf(face: HomeSettings.Face) = when (face) {
    HomeSettings.Face.SANS -> 1.10f
    HomeSettings.Face.SERIF, HomeSettings.Face.MONO -> 1.18f
}

/**
 * Scrolls to [to] in [strip]'s pixel space. Unless motion is reduced, it first jumps to a
 * nearby start and eases the rest of the way; it always ends exactly on the target.
 */
private suspend fun LazyListState.glide(strip: PartingLists.Strip, to: Double, reduceMotion: Boolean) {
    // The target is clamped to the scrollable range; a target past strip.max lands on the last
    // reachable position.
    val dest = to.coerceIn(0.0, strip.max.toDouble())
    val (idx, off) = strip.item(dest)
    // Stops any fling or earlier glide first, so the jump and animation below don't fight a scroll
    // already in flight.
    stopScroll(MutatePriority.UserInput)
    if (!reduceMotion) {
        val start = strip.position(firstVisibleItemIndex, firstVisibleItemScrollOffset).toDouble()
        val eased = PartingLists.glideFrom(start, dest, strip.viewport.toDouble())
        // If glideFrom returns the start unchanged, the list is already close enough and the jump
        // is skipped.
        if (eased != start) {
            val (fi, fo) = strip.item(eased)
            scrollToItem(fi, fo)
        }
        scroll(MutatePriority.UserInput) {
            var sent = 0f
            animate(0f, (dest - eased).toFloat(), animationSpec = tween(durationMillis = GLIDE_MS, easing = FastOutSlowInEasing)) { value, _ ->
                sent += scrollBy(value - sent) // carry the unspent remainder forward, don't drop it
            }
        }
    }
    // This always runs last. With reduced motion it is the whole move, and otherwise it corrects
    // whatever the eased scroll fell short of, so the list ends exactly on the item and offset for
    // dest.
    scrollToItem(idx, off)
}
