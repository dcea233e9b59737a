package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Accordion
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.delay

/**
 * Every app, as a register: groups listed down the screen, the open group's
 * apps indented under its head, the closed groups previewing their app names.
 */

/** Share of the head's room a compressed group name may take. */
private const val NAME_SHARE = 0.6f

/** Duration of a band's open/close resize, in milliseconds. */
private const val OPEN_MS = 180

/** Horizontal gutter beside the register. */
private val GUTTER = 24.dp

/** Indent of a group's app rows under the head. */
private val INDENT = 12.dp

/** Gap between a compressed head's name and its app labels. */
private val INLINE_GAP = 12.dp

@Composable
fun AccordionHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val lines = c.lines

    // At most one group open (Accordion.toggle). The group key rides process
    // death.
    val open = rememberSaveable { mutableStateOf<String?>(null) }
    val reduceMotionState = rememberUpdatedState(reduceMotion)

    // A vanished group must not leave the disclosure dangling. The pass runs
    // again once [loaded] flips, so the key is checked against loaded groups.
    val names = lines.map { it.first }
    // Keyed on names, the open key and loaded. A key restored from saved state therefore survives
    // until the groups have loaded, and is only then checked against them.
    LaunchedEffect(names, open.value, c.loaded) {
        if (!c.loaded) return@LaunchedEffect
        val kept = Accordion.kept(open.value, names)
        // The state is written only when the kept key differs, so an unchanged key causes no
        // recomposition.
        if (kept != open.value) open.value = kept
    }
    // System back closes the open group first, like any disclosure; only when
    // none is open does back fall through to whatever sits below.
    if (open.value != null) {
        // The handler exists only while a group is open. With none open, back goes to whatever
        // handles it underneath.
        BackHandler { open.value = null }
    }

    HomeFrame(c, host, HomeSwipes.Home.ACCORDION) {
        // Nothing is drawn until the groups have loaded, so the empty state cannot flash before
        // they arrive.
        if (!c.loaded) return@HomeFrame
        if (lines.isEmpty()) {
            // Empty state, anchored at the bottom.
            Column(
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(horizontal = GUTTER, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                EveryAppEmpty(c)
            }
            return@HomeFrame
        }
        // Accordion.toggle works out the next open key from the current key and the tapped name.
        Register(c, lines, open.value, reduceMotionState.value) { tag ->
            open.value = Accordion.toggle(open.value, tag)
        }
    }
}

// The register: a stack of bands between hairlines, filling the viewport from
// the bottom. Each band hugs its content - a closed group is its head, an open
// one is its head plus its app rows. Long sets scroll; swipes past the ends
// go to the controller (pastEnds).
@Composable
private fun Register(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    open: String?,
    reduceMotion: Boolean,
    onHead: (String) -> Unit,
) {
    val scroll = rememberScrollState()
    // pastEnds takes its distance in pixels, so 96dp is converted with the current density.
    val toPx = with(LocalDensity.current) { 96.dp.toPx() }
    // The start side may use the split-home gutter; the end side always uses GUTTER.
    val gutter = if (LocalSplitHome.current) SPLIT_GUTTER else GUTTER
    // Each group's BringIntoViewRequester, by name; sticky per name.
    val requesters = remember { HashMap<String, BringIntoViewRequester>() }
    // TRUE while the column's foot (the bottom rule) should stay in view.
    val footed = remember { mutableStateOf(true) } // closed band fits: the bottom rule is in view
    // The resume effect reads the latest open key through this, so it restarts only on a new
    // resume, not on every open or close.
    val openNow = rememberUpdatedState(open)
    // On every resume the foot is followed again only when no group is open.
    LaunchedEffect(controller.resumes) { footed.value = openNow.value == null }
    // An opening stops following the foot.
    LaunchedEffect(open) { if (open != null) footed.value = false }
    // Keyed on the scroll state, this collects for as long as the register is composed.
    LaunchedEffect(scroll) {
        scroll.interactionSource.interactions.collect { interaction ->
            // The user taking hold of the scroll stops following the foot.
            if (interaction is DragInteraction.Start) footed.value = false
        }
    }
    // While the foot is followed, keep the scroll at its end as the content
    // grows or shrinks.
    LaunchedEffect(footed.value) {
        if (!footed.value) return@LaunchedEffect
        // snapshotFlow emits each change of maxValue, so every growth or shrink re-pins the scroll
        // to the end. The collection ends when footed turns false, because this effect is keyed on
        // it.
        snapshotFlow { scroll.maxValue }.collect { max ->
            scroll.scrollTo(max)
        }
    }
    // Bring the opened band into view once its resize has settled.
    LaunchedEffect(open) {
        val owed = open ?: return@LaunchedEffect
        // Waiting out the resize (OPEN_MS plus 40 ms) lets bringIntoView measure the band at its
        // final height rather than mid-animation. With reduced motion there is no resize, so there
        // is no wait. A new open key cancels a pending request, and a name with no requester yet
        // is skipped.
        if (!reduceMotion) delay(OPEN_MS.toLong() + 40L) // the reveal stops resizing over these
        requesters[owed]?.bringIntoView()
    }

    // Measures the viewport so the bands can fill it from the bottom.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().pastEnds(scroll, toPx, controller::swipe)) {
        // The column budget is always taken with GUTTER, even when the start gutter is
        // SPLIT_GUTTER.
        val budget = Accordion.columns(
            maxWidth.value.toDouble(), maxHeight.value.toDouble(), GUTTER.value.toDouble(),
        )
        // The room left between the start gutter and the end GUTTER. Head pads by the same two
        // values, so its text width equals this.
        val room = maxWidth - gutter - GUTTER

        // The inner column is at least the viewport tall and bottom-anchored,
        // so a short register rests on the bottom; a long one scrolls.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(scroll, enabled = scroll.maxValue > 0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
            ) {
                // The leading rule is drawn here and each band draws the rule beneath it, so n
                // groups give n + 1 rules.
                Hairline()
                for ((name, tiles) in lines) {
                    // The group name keys the band's composition, the open key and its requester.
                    key(name) {
                        val requester = requesters.getOrPut(name) { BringIntoViewRequester() }
                        Band(
                            controller = controller,
                            name = name,
                            tiles = tiles,
                            isOpen = name == open,
                            compressed = open != null && name != open,
                            columns = budget,
                            room = room,
                            start = gutter,
                            reduceMotion = reduceMotion,
                            // Lets the opening effect above bring this band into view.
                            modifier = Modifier.bringIntoViewRequester(requester),
                            onHead = { onHead(name) },
                        )
                        Hairline()
                    }
                }
            }
        }
    }
}

@Composable
private fun Band(
    controller: HomeController,
    name: String,
    tiles: List<Tile>,
    isOpen: Boolean,
    /** Another group is open: this head keeps to one tighter line. */
    compressed: Boolean,
    columns: Int,
    room: Dp,
    start: Dp,
    reduceMotion: Boolean,
    modifier: Modifier,
    onHead: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth().then(
            // The band eases to its new size as it opens or closes.
            if (reduceMotion) Modifier
            else Modifier.animateContentSize(animationSpec = tween(OPEN_MS)),
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Head(controller, name, tiles, isOpen, compressed, columns, room, start, onHead)
        // A closed band is just its head.
        if (!isOpen) return@Column

        // The open group's apps, one indented row each.
        val markHeight = nameMarkHeight(Type.row) // computed once, consumed per row
        for (tile in tiles) {
            // Keying by tile keeps each row's state with its app when the list changes order.
            key(tile.key) {
                AppRow(controller, tile, name, start, markHeight)
            }
        }
        // An open group with no apps shows a note instead of rows.
        if (tiles.isEmpty()) {
            Note(
                "No apps in this group.",
                modifier = Modifier.padding(start = start + INDENT, end = GUTTER, bottom = 12.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

// One group's head: the whole head is one tap target that opens or closes the
// group. Open, the name stands alone; compressed, name and app labels share
// one line; otherwise the name sits over a preview of its apps.
@Composable
private fun Head(
    controller: HomeController,
    name: String,
    tiles: List<Tile>,
    isOpen: Boolean,
    compressed: Boolean,
    columns: Int,
    room: Dp,
    start: Dp,
    onHead: () -> Unit,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    // The list is rebuilt on every composition. List equality is structural, though, so an equal
    // list does not invalidate rememberFit.
    val labels = tiles.map { controller.label(it) }
    val persona = Type.heading.copy(color = p.text)
    val mark = Type.label.copy(color = p.secondary)
    // Style of the "more" suffix on a fitted label line.
    val more = Type.readout.toSpanStyle().copy(color = p.secondary)

    // The cache of 64 is shared by the name measure and the label fit probes.
    val measurer = rememberTextMeasurer(cacheSize = 64)
    val roomPx = with(density) { room.toPx() }
    val accent = p.accent

    // A closed group carries its hue, if it has one, as an edge bar; the open
    // group draws its accent instead.
    val lineTint = if (isOpen) null else lineHue(controller, name)?.let { readable(it, false) }

    // drawBehind, semantics and the tap handler come before padding, so the edge bar and the touch
    // target cover the whole padded head.
    val band = Modifier.fillMaxWidth().heightIn(min = 48.dp).drawBehind {
        val edge = when {
            isOpen -> accent
            else -> lineTint
        } ?: return@drawBehind
        val w = 3.dp.toPx()
        // In right-to-left layouts the bar sits on the right edge.
        val x = if (layoutDirection == LayoutDirection.Rtl) size.width - w else 0f
        // The bar is inset 10dp at top and bottom. On a 48dp head it is 28dp tall, starting 10dp
        // down.
        drawRect(edge, Offset(x, 10.dp.toPx()), Size(w, size.height - 20.dp.toPx()))
    }
        .semantics {
            stateDescription = Accordion.state(isOpen)
            heading()
        }
        .groupTappable(controller, name, onHead, if (isOpen) "close" else "open")
        .padding(
            start = start, top = if (compressed) 6.dp else 10.dp,
            end = GUTTER, bottom = if (compressed) 6.dp else 11.dp,
        )
    Box(
        modifier = band,
        contentAlignment = Alignment.CenterStart,
    ) {
        if (isOpen) {
            Lines(name, persona, Modifier.fillMaxWidth())
        } else if (compressed) {
            // One line: the name takes its own width up to NAME_SHARE of the
            // room, and the app labels fit into what is left after one gap.
            val nameCap = roomPx * NAME_SHARE
            // Re-measured only when the name, its style, the cap or the density changes.
            val nameAt = remember(name, persona, nameCap, density) {
                measurer.measure(name, persona, softWrap = false, maxLines = 1)
                    .size.width.toFloat().coerceAtMost(nameCap)
            }
            // The labels get whatever the name leaves after one gap. For example, with a 300px
            // room, a 120px name and a 36px gap, the labels have 144px.
            val (runs, hit) = rememberFit(
                labels, mark, more, roomPx - nameAt - with(density) { INLINE_GAP.toPx() },
                compressed = true, measurer = measurer,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Lines(
                    name, persona,
                    Modifier.alignByBaseline().widthIn(max = with(density) { nameCap.toDp() }),
                )
                // No labels when the fit marks them hidden or the group is empty.
                if (!hit.hidden && labels.isNotEmpty()) {
                    Spacer(Modifier.width(INLINE_GAP))
                    // weight(1f) gives the labels exactly the width left after the name and gap;
                    // anything past it is clipped.
                    BasicText(runs, Modifier.alignByBaseline().weight(1f), mark,
                        overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Lines(name, persona, Modifier.fillMaxWidth())
                Spacer(Modifier.height(2.dp))
                when {
                    labels.isEmpty() -> BasicText(
                        "No apps",
                        style = Type.readout.copy(color = p.secondary),
                    )
                    // Wide: a multi-column preview grid.
                    columns > 1 -> PreviewGrid(labels, columns, mark, Type.readout.copy(color = p.secondary))
                    // Narrow: one fitted line, or up to three wrapped lines
                    // when the fit says so.
                    else -> run {
                        val (runs, hit) = rememberFit(labels, mark, more, roomPx, false, measurer)
                        when {
                            hit.wrap -> BasicText(runs, style = mark.copy(
                                    lineBreak = LineBreak.Heading,
                                    hyphens = Hyphens.None), // a tile label never breaks mid-word
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3)
                            else -> BasicText(runs, style = mark, overflow = TextOverflow.Clip,
                                softWrap = false, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

// The fitted label line plus Accordion.fit's verdict on it: the line shows
// [shown] labels, and the caller reads [wrap] and [hidden] from the verdict.
@Composable
private fun rememberFit(
    labels: List<String>,
    style: TextStyle,
    more: SpanStyle,
    roomPx: Float,
    compressed: Boolean,
    measurer: TextMeasurer,
): Pair<AnnotatedString, Accordion.Preview> {
    // Re-measured whenever the inputs or the density change.
    val density = LocalDensity.current
    return remember(labels, style, more, roomPx, compressed, density) {
        // Accordion.fit probes label counts with this test. The test measures the line including
        // its "more" suffix, so a count only passes if labels plus suffix fit on one line within
        // roomPx.
        val hit = Accordion.fit(labels.size, compressed) { k ->
            measurer.measure(fitLine(labels, more, k), style, softWrap = false, maxLines = 1)
                .size.width <= roomPx
        }
        // The line for the chosen count is rebuilt here so the caller draws exactly what passed
        // the test.
        fitLine(labels, more, hit.shown) to hit
    }
}

private fun fitLine(labels: List<String>, more: SpanStyle, shown: Int) = buildAnnotatedString {
    append(Accordion.joined(labels, shown))
    // With no suffix from Accordion.more, the line is just the joined labels.
    Accordion.more(labels.size, shown)?.let { withStyle(more) { append(it) } }
}

// Multi-column preview: names fill the cells of Accordion.grid row by row in
// equal-width columns, with "N more" in the cell after the last name.
@Composable
private fun PreviewGrid(labels: List<String>, columns: Int, name: TextStyle, more: TextStyle) {
    val grid = Accordion.grid(labels.size, columns)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (r in 0 until grid.rows) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = if (r > 0) 2.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (c in 0 until grid.columns) {
                    // Cells are numbered row by row. For example, with 3 columns, row 1, column 2
                    // is label 5.
                    val at = grid.columns * r + c
                    Box(
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        when {
                            at < grid.names ->
                                Lines(labels[at], name, Modifier.fillMaxWidth())
                            // The "N more" count goes in the first cell after the last name.
                            at == grid.names && grid.more > 0 ->
                                BasicText("${grid.more} more", style = more)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One app when its group is open: a 48dp row that opens the app on tap and
 * shows its action sheet on long press, with the name marks then the label.
 */
@Composable
private fun AppRow(
    controller: HomeController,
    tile: Tile,
    group: String,
    start: Dp,
    markHeight: Dp,
) {
    val p = LocalPalette.current
    // TalkBack custom actions for the tile.
    val band = Modifier
        .fillMaxWidth().heightIn(min = 48.dp)
        .semantics(mergeDescendants = false) { customActions = tileActions(controller, tile, false) }
        .tappable(
            { controller.open(tile) }, "open",
            { controller.sheet = Sheet.ForTile(tile) }, "more actions",
        )
    Row(
        // Indented relative to the head above.
        modifier = band.padding(start = INDENT + start, top = 6.dp, end = GUTTER, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            NameMarks(controller, tile, group, markHeight)
            Lines(controller.label(tile), Type.row.copy(color = p.text), Modifier.fillMaxWidth())
        }
    }
}
