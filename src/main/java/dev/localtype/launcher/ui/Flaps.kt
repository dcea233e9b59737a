/*
 * Shows a launcher home where each app group is one row with a flip-style plate naming one of its
 * apps, and a tap on the group name swaps the rows for that group's full list. FlapsHome holds two
 * pieces of saved state: the open group, and a map from group name to the key of the tile its
 * plate shows. It prunes both whenever the loaded lines change. FlapRows measures text once to
 * size the name column, decides whether rows stack, and runs one FlipClock shared by every row.
 * Each FlapRow hands its remembered FlipState new text after every composition, and FlapWord draws
 * that state's face, turned by its angle.
 */
package dev.localtype.launcher.ui

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Flaps
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile

/** Saves the shown map as a flat list of alternating group names and tile keys. */
private val ShownSaver: Saver<SnapshotStateMap<String, String>, Any> = listSaver(
    save = { map -> map.entries.flatMap { listOf(it.key, it.value) } },
    restore = { flat ->
        mutableStateMapOf<String, String>().apply {
            // save always writes key and value as a pair, so every chunk holds two entries; for
            // example ["Work", "a", "Play", "b"] restores as Work→a and Play→b.
            flat.chunked(2).forEach { (k, v) -> put(k, v) }
        }
    },
)

/** Home that shows each group as a flap row; picking a group lists its apps. */
@Composable
fun FlapsHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val lines = controller.lines
    // Name of the group whose app list is showing; null shows the flap rows instead.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // Which tile each group shows, by group name.
    val shown = rememberSaveable(saver = ShownSaver) { mutableStateMapOf<String, String>() }

    // Nothing is checked until the controller has loaded, so saved state is only compared against
    // real groups.
    LaunchedEffect(lines, controller.loaded) {
        if (!controller.loaded) return@LaunchedEffect
        // The open group is replaced by whatever Flaps.keptList returns for the current group
        // names.
        open = Flaps.keptList(open, lines.map { it.first })
        // goneShown gets each group's tile keys, and every group name it returns loses its entry
        // in shown.
        Flaps.goneShown(shown, lines.associate { (name, tiles) -> name to tiles.map { it.key } })
            .forEach { shown.remove(it) }
    }

    // Back is only taken here while a list is open, and then it returns to the flap rows.
    BackHandler(open != null) { open = null }

    HomeFrame(controller, host, HomeSwipes.Home.FLAPS) {
        // Copied into a local because the delegated var cannot be smart-cast to non-null in the
        // branch below.
        val current = open
        when {
            !controller.loaded -> Unit
            lines.isEmpty() -> Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp)) {
                EveryAppEmpty(controller)
            }
            // The lambda clears open, so leaving the list goes back to the flap rows.
            current != null -> LinesList(controller, lines, null, current, { open = null }, true)
            else -> FlapRows(
                controller = controller,
                lines = lines,
                shown = shown,
                reduceMotion = reduceMotion,
                onList = { open = it },
            )
        }
    }
}

/** Flap rows for every group, with the name column sized to the widest group name. */
@Composable
private fun FlapRows(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    shown: SnapshotStateMap<String, String>,
    reduceMotion: Boolean,
    onList: (String) -> Unit,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val scroll = rememberScrollState()
    // Scroll distance of one row, handed to pastEnds together with the controller's swipe handler.
    val perLine = with(density) { 96.dp.toPx() }
    val contentResolver = LocalContext.current.contentResolver
    // The clock is rebuilt only when the content resolver changes, and it reads the system
    // animator duration scale through this lambda; a failed read counts as 1.
    val clock = remember(contentResolver) {
        FlipClock {
            runCatching { Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) }
                .getOrDefault(1f)
        }
    }
    // clock.run() lives as long as FlapRows stays in composition and is cancelled when it leaves.
    LaunchedEffect(clock) { clock.run() }
    val nameStyle = Type.heading
    val openStyle = Type.label
    val names = lines.map { it.first }
    // Leave room for the group colour mark and its gap before the group name.
    val markSpace = if (controller.listColors) with(density) { (GROUP_MARK + GROUP_MARK_GAP).roundToPx() } else 0
    // Widest single-line group name in px, 0 with no groups; names of 180 px and 240 px with
    // colours give 240 + 22 = 262.
    val nameWidth = remember(names, nameStyle, measurer) {
        names.maxOfOrNull { measurer.measure(it, nameStyle, softWrap = false, maxLines = 1).size.width } ?: 0
    } + markSpace
    // Measured once per style so the open column can fit the word at the current text size.
    val openWidth = remember(openStyle, measurer) {
        measurer.measure("open", openStyle, softWrap = false, maxLines = 1).size.width
    }

    BoxWithConstraints(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).pastEnds(scroll, perLine, controller::swipe),
    ) {
        // Flaps.groupColumn takes the name width, the heading font size and the available width,
        // all in px, and the result is turned back into dp.
        val columnWidth = Flaps.groupColumn(
            nameWidth.toFloat(),
            with(density) { nameStyle.fontSize.toPx() },
            with(density) { maxWidth.toPx() },
        )
        // Never narrower than 48 dp, so the open target keeps a usable touch size.
        val openDp = maxOf(48.dp, with(density) { openWidth.toDp() })
        val columnDp = with(density) { columnWidth.toDp() }
        // When this is true, each row puts its name on a line of its own above the plate.
        val stacked = Flaps.stacks(maxWidth.value, columnDp.value, openDp.value)
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(scroll, enabled = scroll.maxValue > 0)
                .padding(top = 4.dp, bottom = 16.dp),
        ) {
            // Groups without tiles get no row.
            lines.forEachIndexed { index, (group, tiles) ->
                if (tiles.isEmpty()) return@forEachIndexed
                // Keying by group name keeps each row's remembered plate with its group when
                // groups are added, removed or reordered.
                key(group) {
                    if (index > 0) Hairline()
                    FlapRow(
                        controller = controller,
                        group = group,
                        tiles = tiles,
                        shownKey = shown[group],
                        onShow = { shown[group] = it },
                        onList = { onList(group) },
                        clock = clock,
                        animate = !reduceMotion,
                        column = columnDp,
                        open = openDp,
                        stacked = stacked,
                    )
                }
            }
        }
    }
}

// Width of the group colour mark and the gap after it.
private val GROUP_MARK = 3.dp
private val GROUP_MARK_GAP = 8.dp

/**
 * Lays out one group as its name, a plate that flips through the group's apps, and an open button
 * for the app the plate currently shows.
 */
@Composable
private fun FlapRow(
    controller: HomeController,
    group: String,
    tiles: List<Tile>,
    shownKey: String?,
    onShow: (String) -> Unit,
    onList: () -> Unit,
    clock: FlipClock,
    animate: Boolean,
    column: Dp,
    open: Dp,
    stacked: Boolean,
) {
    val pal = LocalPalette.current
    val feedback = LocalHapticFeedback.current
    val keys = tiles.map { it.key }
    // Groups without tiles never reach this row, so tiles[at] has at least one tile to index.
    val at = Flaps.shownIndex(keys, shownKey)
    val shown = tiles[at]
    val shownLabel = controller.label(shown)
    val count = tiles.size
    val flap = Flaps.flapText(shownLabel)

    // The plate keeps its state across recompositions and is handed the current text after each one.
    val plate = remember { FlipState(flap, shown.key) }
    // Runs after every successful composition, passing the current text, motion setting and shared
    // clock.
    SideEffect { plate.give(flap, shown.key, animate, clock) }

    // The tile whose name the plate currently shows.
    val faceTile = tiles.firstOrNull { it.key == plate.faceKey } ?: shown
    val faceLabel = controller.label(faceTile)
    val colored = controller.listColors
    val background = lineHue(controller, group)
    val tint = background?.let { readable(it, false) }

    @Composable
    fun Name(modifier: Modifier, wide: Boolean) {
        val nameStyle = Type.heading.copy(color = pal.text, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)
        val groupStyle = Type.label.copy(color = pal.secondary)
        val markHeight = nameMarkHeight(nameStyle)
        @Composable
        fun GroupName(modifier: Modifier) {
            if (!colored) {
                // Text semantics are cleared because the enclosing tappable area already carries
                // the group's description.
                BasicText(group, modifier.clearAndSetSemantics {}, nameStyle)
                return
            }
            Row(modifier) {
                Box(
                    Modifier.width(GROUP_MARK).height(markHeight)
                        .then(if (tint != null) Modifier.background(tint) else Modifier),
                )
                Spacer(Modifier.width(GROUP_MARK_GAP))
                BasicText(group, Modifier.clearAndSetSemantics {}, nameStyle)
            }
        }
        // A 48 dp minimum height keeps the group name a usable touch target.
        val listed = modifier.heightIn(min = 48.dp).groupTappable(controller, group, onList, "list its apps")
            .semantics { contentDescription = Flaps.allLabel(group, count) }
            .padding(vertical = 2.dp)
        // Wide rows put the app count to the right of the name, on its baseline side; narrow rows
        // put it underneath, indented past the colour mark so it lines up with the name.
        if (wide) {
            Row(listed, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
                // fill = false lets a long name shrink inside the row without pushing the count
                // out.
                GroupName(Modifier.weight(1f, fill = false))
                BasicText(Flaps.allWord(count), Modifier.padding(bottom = 3.dp).clearAndSetSemantics {}, groupStyle)
            }
        } else {
            Column(listed, verticalArrangement = Arrangement.Center) {
                GroupName(Modifier)
                BasicText(
                    Flaps.allWord(count),
                    Modifier.padding(start = if (colored) GROUP_MARK + GROUP_MARK_GAP else 0.dp).clearAndSetSemantics {},
                    groupStyle,
                )
            }
        }
    }

    @Composable
    fun Plate(modifier: Modifier) {
        // With a single app there is nothing to flip to, so a tap only says so.
        val turns = Flaps.turns(count)
        val action = {
            if (turns) {
                // When nextKey returns null, shown stays as it is, but the tick still plays.
                Flaps.nextKey(keys, shown.key)?.let(onShow)
                feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
            } else {
                controller.say("$shownLabel is the only app in $group.")
            }
        }
        Box(
            modifier
                .heightIn(min = 48.dp)
                .semantics {
                    contentDescription = Flaps.nextLabel(group, count)
                    // Reports which app is showing out of count, so screen readers hear the
                    // plate's position.
                    stateDescription = Flaps.showing(shownLabel, at, count)
                }
                .tappable(action, if (turns) "show the next app" else null, onList, "list its apps")
                .padding(vertical = 5.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                Modifier.fillMaxWidth().border(1.dp, pal.hairline).padding(vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The plate's own text is hidden from accessibility; the surrounding Box describes
                // it.
                FlapWord(
                    state = plate,
                    style = Type.row.copy(color = pal.text),
                    modifier = Modifier.clearAndSetSemantics {},
                )
            }
        }
    }

    @Composable
    fun Open() {
        val outlines = LocalOutlines.current
        Box(
            Modifier.heightIn(min = 48.dp).widthIn(min = open)
                .then(
                    if (outlines) {
                        Modifier.border(1.dp, pal.hairline)
                    } else {
                        Modifier
                    },
                )
                .semantics { contentDescription = Flaps.openLabel(faceLabel); customActions = tileActions(controller, faceTile, false) }
                .tappable({ controller.open(faceTile) }, "open", { controller.sheet = Sheet.ForTile(faceTile) }, "more actions")
                .padding(horizontal = if (outlines) 10.dp else 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            BasicText("open", Modifier.clearAndSetSemantics {}, Type.label.copy(color = pal.text))
        }
    }

    // Stacked rows trade the fixed name column for a full-width name above the plate.
    if (stacked) {
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Name(Modifier.fillMaxWidth(), wide = true)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Plate(Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Open()
            }
        }
    } else {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Name(Modifier.width(column), wide = false)
            Spacer(Modifier.width(12.dp))
            Plate(Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Open()
        }
    }
}

/**
 * The plate's current face, ruled with a hairline through each text line and
 * rotated about the x axis by [state]'s angle.
 */
@Composable
private fun FlapWord(state: FlipState, style: TextStyle, modifier: Modifier = Modifier) {
    val pal = LocalPalette.current
    // Camera distance is scaled by density so the turn's perspective looks alike across screens.
    val camera = LocalDensity.current.density
    // Holds the last text layout; before the first layout arrives, only the plain text is drawn.
    val painted = remember { LayoutRef() }
    val frame = 8.dp
    BasicText(
        text = state.face,
        modifier = modifier.fillMaxWidth().graphicsLayer { rotationX = state.angle; cameraDistance = 12f * camera }.drawWithContent {
            val words = painted.value
            if (words != null) {
                // Drawing covers the padded area while the layout sits inside the padding, so the
                // outline is shifted right by the frame.
                val pad = frame.toPx()
                for (row in 0 until words.lineCount) {
                    val mid = (words.getLineTop(row) + words.getLineBottom(row)) / 2f
                    // Each hairline crosses the full width, frame included, at the middle of its
                    // text line.
                    drawLine(pal.hairline, Offset(0f, mid), Offset(size.width, mid), strokeWidth = 1.dp.toPx())
                }
                // Outline each glyph in the background colour so the text stands clear of the hairlines.
                drawText(words, pal.background, Offset(pad, 0f), drawStyle = Stroke(style.fontSize.toPx() * 0.22f, join = StrokeJoin.Round))
            }
            // The text is drawn last, so it sits over both the hairlines and its own outline.
            drawContent()
        }.padding(horizontal = frame),
        style = style.copy(lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
        onTextLayout = { painted.value = it },
    )
}
