/*
 * Draws the checker home: a board of square cells, one per app group, that opens a tapped group
 * into a page of its apps, plus the settings rows that choose the board's grid and pattern.
 * CheckerHome holds which group is open and a zoom Animatable running from 0 (board) to 1 (open
 * page). CardBoxBackend measures text and the free width, asks Checker for columns, placement and
 * cell sizes, and composes the group board and, once a group is open, the app page that travels
 * out of that group's square. Cells places one child per grid cell and draws the rules, Square
 * paints each cell, and rememberFit picks the largest name size that fits. The measured width is
 * written back to controller.checker.room, which checkerGridNote reads to explain what the grid
 * setting will really show.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.WindowSize
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.HomeSettings.Face
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val GROW_MS = 280
private const val LEAST_NAME = 11f
private const val SHRINK_MS = 220

/**
 * Pairs each grid choice with its label in display order; checkerSummary finds labels here with
 * first(), so an Across value without an entry would throw NoSuchElementException.
 */
val checkerAcrossNames = listOf(
    Checker.Across.THREE to "3 by 3",
    Checker.Across.FOUR to "4 by 4",
    Checker.Across.FIVE to "5 by 5",
    Checker.Across.FIT to "Fit",
)

/**
 * Pattern choices and labels, in the order the settings show them; checkerSummary looks them up
 * the same way as the grid names.
 */
val checkerPatternNames = listOf(
    Checker.Pattern.CHECKER to "Checker",
    Checker.Pattern.INK to "Ink",
    Checker.Pattern.GROUPS to "Groups",
)

/** Runs of whitespace between words. */
private val SPACES = Regex("\\s+")

/**
 * Largest side given to the mark column before an app's name on an open page.
 */
private val APP_MARK = 24.dp
/** The gap between a square's small labels and its name. */
private val GAP = 2.dp
/**
 * Space between the bottom of the board area and the reading line's text; added to the small text
 * height to reserve room for that line.
 */
private val LINE_GAP = 4.dp
/**
 * Least square side, passed to Checker.least together with the 48 dp minimum.
 */
private val LEAST = 80.dp
/**
 * Widest the board may grow; a wider window keeps the board at this width and places it by the
 * alignment fraction.
 */
private val WIDEST = 480.dp
/**
 * A window shorter than this gets an onFast value of 2 in CheckerHome.
 */
private val TALL = 760.dp

/** Smallest text size for each face. */
private val FLOORS = mapOf(
    HomeSettings.Face.SERIF to 16f,
    HomeSettings.Face.SANS to 13f,
    HomeSettings.Face.MONO to 12f,
)

private val BOARD = CubicBezierEasing(0.3f, 0.7f, 0.2f, 1f)

/** Names an n-by-n grid, e.g. "4 by 4". */
private fun gridName(n: Int) = "$n by $n"

/**
 * What the chosen grid will show, or null if there is nothing to say.
 *
 * Squares never fall below 48 dp, so a grid may step down to fewer columns. When it steps, the
 * sentence names the grid the screen will show, and it names both when the asked grid was Fit.
 *
 * `room` is 0 until it has been measured; then only Fit gets a general note.
 */
fun checkerGridNote(c: HomeController): String? {
    // room is the width in dp that CardBoxBackend last wrote, after the side margins and the
    // WIDEST cap.
    val room = c.checker.room
    val groups = c.lines.size
    // n is true only when the chosen grid is Fit.
    val n = c.checker.across == Checker.Across.FIT
    // Before the first layout there is no width to test, so only Fit, whose result depends on the
    // group count, gets a note.
    if (room <= 0f) return if (n) "Fit: the smallest grid that holds every group." else null
    // This is the same call CardBoxBackend makes with the same room, so the note describes the
    // grid the board actually lays out.
    val grid = Checker.columns(c.checker.across, groups, room.toDouble())
    val says = if (groups == 1) "1 group" else "$groups groups"
    // Order matters: a stepped-down Fit is caught first so it names both grids, and a fixed grid
    // that did not step down returns null.
    return when {
        grid.steppedDown && n ->
            "Fit would be ${gridName(grid.wanted)} for $says. Squares stay at least 48 dp, so this screen shows ${gridName(grid.shown)}."
        grid.steppedDown ->
            "Squares stay at least 48 dp, so this screen shows ${gridName(grid.shown)}."
        n -> "Fit shows ${gridName(grid.shown)} for $says."
        else -> null
    }
}

/**
 * The settings-sheet form; CheckerLines below shows the same two choices as compact lines without
 * the groups sentence.
 */
@Composable
fun CheckerSettings(c: HomeController) {
    // One row names the grid, its own line says what it will really show, and the pattern gets its
    // own short explanation.
    ChoiceRow("Grid", checkerAcrossNames, c.checker.across, c.checker::chooseAcross)
    // The note appears only when checkerGridNote has something to say.
    checkerGridNote(c)?.let { Note(it, Modifier.padding(vertical = 8.dp)) }
    ChoiceRow("Pattern", checkerPatternNames, c.checker.pattern, c.checker::choosePattern)
    // Only the groups pattern gets an explanation.
    if (c.checker.pattern == Checker.Pattern.GROUPS) {
        Note(
            "Each group's square and its apps in the group's color; names stay in words.",
            Modifier.padding(vertical = 8.dp),
        )
    }
}

/** The checker's grid and pattern choices as lines. */
@Composable
fun CheckerLines(c: HomeController) {
    // Same controls and grid note as CheckerSettings, with the note padded only below.
    ChoiceLine("Grid", checkerAcrossNames, c.checker.across, c.checker::chooseAcross)
    checkerGridNote(c)?.let { Note(it, Modifier.padding(bottom = 8.dp)) }
    ChoiceLine("Pattern", checkerPatternNames, c.checker.pattern, c.checker::choosePattern)
}

/** What is currently on, for the settings row's value — grid, then pattern when it isn't the plain checker. */
fun checkerSummary(c: HomeController): String = buildList {
    // Labels are lowercased: Fit with Ink reads "fit, ink", while a plain checker at four columns
    // reads just "4 by 4".
    add(checkerAcrossNames.first { it.first == c.checker.across }.second.lowercase())
    if (c.checker.pattern != Checker.Pattern.CHECKER) {
        add(checkerPatternNames.first { it.first == c.checker.pattern }.second.lowercase())
    }
}.joinToString(", ")

/**
 * Home screen for the checker face. openKind names the open group by its kind string rather than
 * its index, so the open page follows its group if lines are reordered. moving holds the running
 * zoom job, so each open or close cancels the previous one before starting its own.
 */
@Composable
fun CheckerHome(
    controller: HomeController,
    host: HomeHost,
    reduceMotion: Boolean,
) {
    val lines = controller.lines
    var openKind by remember { mutableStateOf<String?>(null) }
    val zoom = remember { Animatable(0f) }
    val linesScroll = rememberScrollState()
    val appsScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    var moving by remember { mutableStateOf<Job?>(null) }

    // Closing clears openKind first, which at once hides the app list and lets the board compose
    // again, then runs the zoom back to 0; instant snaps, as on resume or when the group
    // disappears.
    fun close(instant: Boolean = false) {
        scope.launch {
            moving?.cancel()
            openKind = null
            appsScroll.scrollTo(0)    // the open app list always starts reading at its top
            // Started as a child of the outer coroutine and stored so a later open or close can
            // cancel it mid-flight.
            moving = launch {
                if (instant) {
                    zoom.snapTo(0f)
                } else {
                    // The spring is ten times medium-low stiffness unless reduceMotion asks for
                    // the slower one.
                    zoom.animateTo(0f, spring(
                        stiffness = if (reduceMotion) Spring.StiffnessMediumLow
                                    else Spring.StiffnessMediumLow * 10f,
                        dampingRatio = if (reduceMotion) Spring.DampingRatioNoBouncy
                                       else Spring.DampingRatioNoBouncy,
                    ))
                }
            }
        }
    }
    // index is a position in lines whose kind string becomes openKind; with reduceMotion the page
    // appears at once instead of zooming.
    fun open(index: Int) {
        scope.launch {
            moving?.cancel()
            // Throws IndexOutOfBoundsException outside lines; board taps only come from cells
            // below groups.size.
            openKind = lines[index].first
            moving = launch {
                if (reduceMotion) zoom.snapTo(1f)
                else zoom.animateTo(1f, spring(stiffness = Spring.StiffnessMediumLow * 10f, dampingRatio = Spring.DampingRatioNoBouncy))
            }
        }
    }
    // Coming back to home closes an open panel at once.
    val resumes = controller.resumes
    // Each new resumes value restarts the effect and snaps the panel shut without animation.
    LaunchedEffect(resumes) { close(true) }
    // An open kind that is no longer among the lines closes its panel.
    val openIndex = lines.indexOfFirst { it.first == openKind }
    // Keyed on both, so a rename or removal that moves or drops the open kind is seen; openIndex
    // is -1 when no line has that kind.
    LaunchedEffect(openIndex, openKind) {
        when {
            openKind == null -> Unit
            openIndex < 0   -> close(true)
            else            -> {}
        }
    }
    // Back is taken over only while a group is open; otherwise it is left to handlers further out.
    if (openKind != null) {
        BackHandler { close() }
    }

    // The open app list is shown once the zoom has settled fully open.
    val showList = openKind != null && !zoom.isRunning && zoom.targetValue == 1f

    // Windows shorter than TALL.
    val fitsRows = with(LocalDensity.current) {
        // containerSize is in pixels, so it is converted to dp before comparing with TALL.
        LocalWindowInfo.current.containerSize.height.toDp()
    } < TALL

    // Passes onFast as 2 for short windows and null otherwise.
    HomeFrame(
        controller = controller,
        host = host,
        face = HomeSwipes.Home.CHECKER,
        onFast = if (fitsRows) 2 else null,
        fillsScreen = true,
    ) {
        // BoxWithConstraints supplies the pixel and dp bounds CardBoxBackend sizes the board from.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // showList goes in as dummy: once the zoom has settled open, the board leaves
            // composition and the app page becomes scrollable, readable and tappable.
            CardBoxBackend(
                controller, lines, controller.checker.across, openIndex, controller.checker.pattern, showList,
                linesScroll, zoom, appsScroll, onOpenGroup = { open(it) }, onBack = { close() },
            )
        }
    }
}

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
    // constraints are in pixels, so areaW and areaH are pixel sizes; maxWidth and maxHeight below
    // are the same bounds in dp.
    val areaW = constraints.maxWidth.toDouble()
    val areaH = constraints.maxHeight.toDouble()
    // Horizontal alignment as a fraction of the free width.
    val fx = when (controller.align) {
        HomeSettings.Align.START -> 0.0
        HomeSettings.Align.CENTER -> 0.5
        HomeSettings.Align.END -> 1.0
    }
    // When WindowSize reports a short window the side margin is 8 dp instead of 24 dp.
    val hairline = if (WindowSize(maxWidth.value, maxHeight.value).short) 8.dp else 24.dp
    val look = rememberSquareLook(controller)
    // ruleStyle is the name style at the floor size; its line height sets how tall a square must
    // be, and boardRow hands it on to the app preview.
    val ruleStyle = look.name.copy(fontSize = look.floor.sp)
    val measurer = rememberTextMeasurer(cacheSize = 16)
    // One line of "Hg" covers both ascender and descender.
    val glyph = measurer.measure("Hg", ruleStyle, maxLines = 1).size.height.toDouble()
    // A square is at least 48dp and tall enough for two title lines plus a gap.
    val floor = maxOf(boardPx(density, 48.dp), glyph * 2 + boardPx(density, 8.dp))
    // Both side margins come off the width.
    val contentW = areaW - 2 * boardPx(density, hairline)
    // Width available to the columns, capped at the widest board, in dp.
    val areaDp = with(density) { minOf(contentW, boardPx(density, WIDEST)).toFloat().coerceAtLeast(0f).toDp() }
    // Recomputed only when the choice, group count or room change.
    val columns = remember(across, groups.size, areaDp) { Checker.columns(across, groups.size, areaDp.value.toDouble()) }
    // Written back after each applied composition, so checkerGridNote explains the grid for the
    // same room.
    SideEffect { controller.checker.room = areaDp.value }
    // The least grid side a group square may take.
    val side = Checker.least(columns.shown, boardPx(density, LEAST), boardPx(density, 48.dp))
    val sizes = groups.map { it.second.size }
    val floorPx = floor
    // Height reserved below the board for the reading line: the gap plus one line of small text.
    val reading = boardPx(density, LINE_GAP) + look.smallHeight
    val shownColumns = columns.shown
    // Keyed on every value the placement reads; side is covered because it follows only from
    // shownColumns and density.
    val placed = remember(sizes, areaW, areaH, density, fx, hairline, reading, shownColumns, floorPx) {
        // placed carries the grid of cells, the board's box (area), whether the board scrolls and
        // the reading line's height (line), all used below.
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
    // The side comes from the placed grid rather than from side, so text is fitted to the cells
    // actually drawn.
    val sidePx = grid.side.toFloat()
    val cardDp = with(density) { sidePx.toDp() }
    // Checker.setting is chosen from the side in dp; rememberFit reads its floor and inset, and
    // Square pads by its inset.
    val setting = Checker.setting(cardDp.value.toDouble())
    val names = groups.map { it.first }
    // Group names may take up to two lines and a foot count, starting from the look's largest
    // size.
    val cardIcons = rememberFit(names, look, sidePx, setting, true, 2, look.largest)
    // selected is -1 when nothing is open, which getOrNull turns into null.
    val openGroup = groups.getOrNull(selected)
    val appList = openGroup?.second ?: emptyList()
    // hued means icons or colour bars go before app names.
    val hued = controller.listIcons || controller.listColors
    // Room for the app mark beside the name, capped at APP_MARK.
    val nameDp = if (hued) minOf(APP_MARK, with(density) { (0.3f * sidePx).toDp() }) else 0.dp
    // The part of the mark taller than one small-text line is taken from an app name's room: a 24
    // dp mark at density 2 with 30 px small text takes 48 − 30 = 18 px.
    val nameReach = if (hued) (boardPx(density, nameDp) - look.smallHeight).toFloat().coerceAtLeast(0f) else 0f
    val labels = appList.map { controller.label(it) }
    // paneCeil is the group names' chosen size, so app names never start larger than their group's
    // name; they may use three lines and no foot.
    val appIcons = rememberFit(labels, look, sidePx, setting, false, 3, cardIcons.size, nameReach)
    // Group hues only for the groups pattern.
    val colors = if (pattern == Checker.Pattern.GROUPS) groups.map { controller.groupHue(it.first) } else emptyList()
    // The board is left out of composition once the open page has settled over it.
    if (!dummy) {
        Box(
            modifier = Modifier.at(box).then(if (placed.scrolls) Modifier.verticalScroll(groupScroll) else Modifier)
                .then(if (openGroup != null) Modifier.clearAndSetSemantics { } else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Checker.ruled decides between full rule lines and per-cell rims.
            Cells(grid, look, Checker.ruled(pattern)) {
                // The group hues go in as counts, the open group as held and floorPx as the
                // preview band height.
                boardRow(placed, groups, look, setting, colors, pattern, density, controller, openGroup, onOpenGroup, sidePx, cardIcons, ruleStyle, floorPx)
            }
        }
    }
    // The grid of the open group, if any.
    val opened = if (openGroup != null) {
        // Checker.opened lays the open group's apps out from the placement and whether the
        // selected cell has ink.
        remember(appList.size, placed, selected) { Checker.opened(appList.size, placed, grid.ink(selected)) }
    } else {
        null
    }
    if (opened != null) {
        // Each layout pass, boardZoom sizes and places this box from the zoom value, so its bounds
        // move as the zoom runs; clipToBounds hides any page outside them.
        val renderFx = Modifier
            .layout { measurable, constraints ->
                boardZoom(placed, selected, groupScroll, box, openTravel, this, measurable, constraints)
            }
            .clipToBounds()
            .then(if (!dummy) Modifier.clearAndSetSemantics { } else Modifier)
            .drawWithContent {
                drawContent()
                // Outline the page while it travels.
                val travel = openTravel.value
                // Only while the zoom is strictly between closed and open.
                if (travel > 0f && travel < 1f) {
                    // A stroke is centred on its path, so insetting by half its width keeps the 1
                    // dp outline inside the clip.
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
            // The page keeps the board area's size while its outer box changes, so cells don't
            // reflow during the zoom.
            Box(
                modifier = Modifier
                    .layout { measurable, constraints ->
                        // The page is measured at the board area's size and fills the incoming bounds.
                        val placeable = measurable.measure(box.fixed())
                        // Reports the incoming bounds and places the page at their corner;
                        // whatever overflows is clipped by the outer box.
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeable.place(0, 0)
                        }
                    }
                    .verticalScroll(appsScroll, enabled = dummy),
                contentAlignment = Alignment.TopStart,
            ) {
                // The open grid uses the same rule style as the board.
                Cells(
                    opened,
                    look,
                    Checker.ruled(pattern),
                ) {
                    // dummy goes in as every, so taps on the page act only once it has settled;
                    // onBack is what tapping the group's own square runs.
                    boardCells(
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
        // The app grid scrolls by the rule that reserved the line, with its half-pixel margin, not
        // by its padded height. The app line needs dummy because the page only scrolls when dummy, matching the enabled
        // flag on its verticalScroll.
        if (dummy && Checker.scrolls(appList.size, placed)) {
            // The app line passes the app count and 1; the groups' line below passes the group
            // count and 0.
            ReadingLine(look, box, placed.line, opened, appList.size, 1, appsScroll, "app")
        }
    } else if (placed.scrolls) {
        // Only while the board itself scrolls; a board that fits shows no line.
        ReadingLine(look, box, placed.line, placed.grid, groups.size, 0, groupScroll, "group")
    }
}

/**
 * A cell's shade comes from the pattern, whether that cell has ink, the group hue if any and the
 * palette's paints.
 */
private fun boardShade(pattern: Checker.Pattern, look: SquareLook, grid: Checker.Grid, at: Int, count: Int?): Checker.Shade = Checker.shade(pattern, grid.ink(at), count, look.paints)

/**
 * Converts dp to pixels at the current density, as a Double for the Checker arithmetic.
 */
private fun boardPx(density: Density, value: Dp): Double {
    return density.run { value.toPx() }.toDouble()
}

/**
 * A group's square: the number comes from its index, the foot shows the app count only when the
 * fit left room for it, and the spoken description is set before the caller's modifier.
 */
@Composable
private fun boardKindSquare(groups: List<Pair<String, List<Tile>>>, look: SquareLook, setting: Checker.Setting, fit: Fit, at: Int, shade: Checker.Shade, modifier: Modifier) {
    val (label, members) = groups[at]

    Square(
        look = look,
        shade = shade,
        setting = setting,
        modifier = Modifier.semantics { contentDescription = Checker.spoken(label, members.size) }.then(modifier),
        number = Checker.number(at),
        name = label,
        foot = if (fit.foot) Checker.count(members.size) else null,
        fit = fit,
    )
}

/**
 * Emits exactly grid.cells children in cell order, as Cells expects: cells past the last group are
 * plain squares, and each group cell is a column holding its square, px tall, above a preview of
 * its first app. Taps act only while held is null, so the board ignores them while a group is
 * opening or open.
 */
@Composable
private fun boardRow(place: Checker.Place, groups: List<Pair<String, List<Tile>>>, look: SquareLook, setting: Checker.Setting, counts: List<Int?>, pattern: Checker.Pattern, density: Density, controller: HomeController, held: Pair<*, *>?, renaming: (Int) -> Unit, px: Float, fit: Fit, peek: TextStyle, scale: Double) {
    for (consumption in 0 until place.grid.cells) {
        when {
            consumption >= groups.size -> Square(look, boardShade(pattern, look, place.grid, consumption, null), setting)
            else -> {
                val shade = boardShade(pattern, look, place.grid, consumption, counts.getOrNull(consumption))
                Column(
                    modifier = Modifier.background(Color(shade.fill)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    boardKindSquare(
                        groups, look, setting, fit, consumption, shade,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(with(density) { px.toDp() })
                            .groupTappable(
                                c = controller,
                                name = groups[consumption].first,
                                onClick = remember(held, renaming, groups, consumption) { { if (held == null) renaming(consumption) } },
                                onClickLabel = "show apps",
                                holds = held == null,
                            ),
                    )
                    // A group with no apps gets no preview; band is the floor height passed in as
                    // scale.
                    groups[consumption].second.firstOrNull()?.let { PreviewApp(controller, it, shade, peek, setting, px, scale, held == null) }
                }
            }
        }
    }
}

/**
 * Sizes the child to the box Checker.zoom gives for the current zoom value and places it at that
 * box's corner; the board's scroll offset goes to Checker.heading so the page starts from where
 * the square sits on screen.
 */
private fun boardZoom(place: Checker.Place, at: Int, scroll: ScrollState, b: Checker.Box, press: Animatable<Float, AnimationVector1D>, scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    val box = Checker.zoom(Checker.heading(place, at, scroll.value.toDouble()), b, press.value.toDouble())
    return scope.placeAt(measurable.measure(box.fixed()), box, constraints)
}

/**
 * Emits one child per cell of the open grid: cell 0 is the group's own square, which closes the
 * page, cells 1 onward hold the members in order, and any cells left over are plain squares. If
 * five apps filled a 3 by 3 grid, cells 1 to 5 would be apps and 6 to 8 plain. Every tap and long
 * press checks every, so nothing fires while the page is travelling.
 */
@Composable
private fun boardCells(counts: List<Int?>, at: Int, grid: Checker.Grid, members: List<Tile>, every: Boolean, everything: () -> Unit, controller: HomeController, showApps: Boolean, look: SquareLook, setting: Checker.Setting, fit: Fit, pattern: Checker.Pattern, allGroups: List<Pair<String, List<Tile>>>, shortFit: Fit, held: Pair<*, *>?, px: Dp) {
    // heading is the group's hue under the groups pattern, otherwise null.
    val heading = counts.getOrNull(at)
    val cells = grid.cells

    for (consumption in 0..<cells) {
        // The first cell holds the group itself; the rest hold its apps.
        val appIndex = consumption - 1
        val member = members.getOrNull(appIndex)
        when {
            appIndex == -1 -> {
                val shade = boardShade(pattern, look, grid, consumption, heading)
                boardKindSquare(
                    groups = allGroups,
                    look = look,
                    setting = setting,
                    fit = shortFit,
                    at = at,
                    shade = shade,
                    modifier = Modifier.tappable(
                        onClick = remember(every, everything) { { if (every) everything() } },
                        clickLabel = "show every group",
                    ),
                )
            }
            // Cells past the last app.
            member == null -> Square(look, boardShade(pattern, look, grid, consumption, null), setting)
            else -> {
                val caption = controller.label(member)
                val shade = boardShade(pattern, look, grid, consumption, heading)
                Square(
                    look = look,
                    shade = shade,
                    setting = setting,
                    modifier = Modifier
                        .semantics {
                            // Spoken as the label, then the kind when it is not null.
                            contentDescription = listOfNotNull(caption, controller.kind(member)).joinToString(", ")
                            customActions = tileActions(controller, member, true)
                        }
                        .tappable(
                            onClick = remember(every, controller, member) { { if (every) controller.open(member) } },
                            clickLabel = "open",
                            onLongClick = remember(every, controller, member) { { onTileTapped(every, controller, member) } },
                            longClickLabel = "more actions",
                        ),
                    name = caption,
                    fit = fit,
                    lead = if (showApps) (@Composable { SquareMarks(controller, member, allGroups[at].first, px, Color(shade.fill)) }) else null,
                )
            }
        }
    }
}

/**
 * Draws a 2 dp ring, inset 4 dp, in the shade's name colour over the content while state is true;
 * PreviewApp feeds it its focus state.
 */
private fun Modifier.drawShade(
    shade: Checker.Shade,
    state: MutableState<Boolean>,
): Modifier = drawWithContent {
    drawContent()
    if (!state.value) return@drawWithContent
    val o = 4.dp.toPx()
    drawRect(
        color = Color(shade.name),
        topLeft = Offset(o, o),
        size = Size(size.width - o * 2, size.height - o * 2),
        style = Stroke(width = 2.dp.toPx()),
    )
}

/**
 * A group's first app under its square, in the preview band [band] px tall: a tap opens it while
 * [enabled]; the focused preview is ringed in the name colour.
 */
@Composable
private fun PreviewApp(
    controller: HomeController,
    tile: Tile,
    shade: Checker.Shade,
    style: TextStyle,
    setting: Checker.Setting,
    side: Float,
    band: Double,
    enabled: Boolean,
) {
    // Focus state is kept per preview so only the focused one is ringed.
    val focused = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    BasicText(
        text = controller.label(tile),
        modifier = Modifier
            .width(with(density) { side.toDp() })
            .height(with(density) { band.toFloat().toDp() })
            .drawShade(shade, focused)
            .onFocusChanged { focused.value = it.isFocused }
            .tappable(onClick = { if (enabled) controller.open(tile) }, clickLabel = "open")
            .padding(horizontal = setting.inset.dp),
        style = style.copy(color = Color(shade.faint)),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A long press on an app opens its tile sheet, only when previewing; the caller passes the page's
 * settled flag.
 */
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
    // A height of zero or less means the placement reserved no line, so nothing is drawn.
    if (linger <= 0.0) return
    // derivedStateOf reads scroll.value inside, so the text follows the scroll without rebuilding
    // the remembered state.
    val reading by remember(box.height, grid, startKey, durationMs) {
        derivedStateOf { readingFor(grid, startKey, durationMs, box, scroll) }
    }
    val style = look.small.copy(color = look.paperFaint, letterSpacing = 0.em)
    val measurer = rememberTextMeasurer()
    val candidates = Checker.readingLines(reading, text)
    // Remeasured only when the candidates, style or width change.
    val line = remember(candidates, style, box.width) {
        candidates.firstOrNull {
            // Both widths are in pixels; soft wrap is off so each candidate is measured as a
            // single line.
            measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= box.width
        } ?: candidates.last()
    }
    BasicText(
        text = line,
        modifier = Modifier
            .at(Checker.Box(box.left, box.bottom + linger - look.smallHeight, box.width, look.smallHeight.toDouble()))
            .clearAndSetSemantics { contentDescription = candidates.first() },
        style = style,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Checker.reading gets the grid, both keys, the box height and the current scroll offset in
 * pixels.
 */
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
    scroll.value.toDouble(),
)

/**
 * Each edge is rounded on its own and sizes are the differences, so cells sharing an edge meet
 * without gaps: left 10.4 and right 20.6 give 21 − 10 = 11 px; a negative size clamps to 0.
 */
private fun Checker.Box.fixed(): Constraints {
    val left = left.roundToInt()
    val top = top.roundToInt()
    return Constraints.fixed(
        (right.roundToInt() - left).coerceAtLeast(0),
        (bottom.roundToInt() - top).coerceAtLeast(0),
    )
}

/**
 * Takes the whole incoming maximum size and places the child at the box's rounded corner relative
 * to it.
 */
private fun MeasureScope.placeAt(
    placeable: Placeable,
    box: Checker.Box,
    constraints: Constraints,
): MeasureResult = layout(constraints.maxWidth, constraints.maxHeight) {
    placeable.place(box.left.roundToInt(), box.top.roundToInt())
}

/**
 * Measures the child to the box's size and places it at the box's position inside the parent's
 * bounds.
 */
private fun Modifier.at(box: Checker.Box): Modifier = layout { measurable, constraints ->
    placeAt(measurable.measure(box.fixed()), box, constraints)
}

/**
 * The board: one child per cell of [grid], each measured to its cell and placed
 * at its top-left corner. Rules are drawn over the content: as full lines between
 * rows and columns when [ruled], otherwise cell by cell along the edges each
 * cell's rim asks for, skipping cells that have ink.
 */
@Composable
private fun Cells(
    grid: Checker.Grid,
    look: SquareLook,
    ruled: Boolean,
    content: @Composable () -> Unit,
) {
    // When ruled, the rules are full lines; the outer ones sit flush inside the
    // board's edge, the inner ones are centred on the boundary between cells.
    val drawn = remember<ContentDrawScope.() -> Unit>(ruled, grid, look) {
        {
            // Content first, so rules paint over the squares.
            drawContent()
            // Every rule is 1 dp thick.
            val hairline = 1.dp.toPx()

            // Position of the rule before a column, flush at both outer edges.
            fun at(hairline: Float, side: Float, column: Int, columns: Int, width: Float): Float =
                when (column) {
                    // With side 100 px, a 1 px hairline and three columns 300 px wide, columns 0
                    // to 3 give x = 0, 99.5, 199.5 and 299.
                    columns -> width - hairline
                    0 -> 0f
                    else -> column * side - hairline / 2
                }

            fun rule(x: Float, y: Float, width: Float, height: Float) {
                drawRect(look.edge, Offset(x, y), Size(width, height))
            }

            // Full rules run across the whole grid regardless of ink.
            if (ruled) {
                // The range is inclusive, so rows + 1 lines are drawn, counting both outer edges.
                for (row in 0..grid.rows) {
                    val y = when (row) {
                        grid.rows -> grid.height.toFloat() - hairline  // bottom: a full edge
                        0 -> 0f            // top: a full edge
                        else -> row * grid.rowHeight.toFloat() - hairline / 2 // between rows
                    }
                    drawRect(look.edge, Offset(0f, y), Size(grid.width.toFloat(), hairline))
                }
                // Columns are spaced by the square side; rows use rowHeight.
                for (column in 0..grid.columns) {
                    drawRect(
                        look.edge,
                        Offset(at(hairline, grid.side.toFloat(), column, grid.columns, grid.width.toFloat()), 0f),
                        Size(hairline, grid.height.toFloat()),
                    )
                }
            } else for (cell in 0 until grid.cells) {
                // A cell with ink gets no rules.
                if (grid.ink(cell)) continue
                // Each cell's edges are drawn inside its own box, so neighbours don't overlap
                // their rules.
                val box = grid.cell(cell)
                val rim = grid.rim(cell)
                // Draw only the edges the rim asks for, inside the cell's box.
                val x = box.left.toFloat()
                val y = box.top.toFloat()
                val width = box.right.toFloat() - x
                val height = box.bottom.toFloat() - y
                // Each edge is a hairline-thick rect laid along the inside of that side of the
                // box.
                if (rim.top) rule(x, y, width, hairline)
                if (rim.bottom) rule(x, box.bottom.toFloat() - hairline, width, hairline)
                if (rim.left) rule(x, y, hairline, height)
                if (rim.right) rule(box.right.toFloat() - hairline, y, hairline, height)
            }
        }
    }
    // Each child is measured to the fixed size of its cell and placed at the
    // cell's top-left corner; the board takes the grid's size.
    val policy = remember(grid) { MeasurePolicy { measurables, _ ->
        val placeables = measurables.mapIndexed { cellIndex, measurable ->
            measurable.measure(grid.cell(cellIndex).fixed())
        }
        // The board reports the grid's rounded size, whatever the incoming constraints.
        layout(grid.width.roundToInt(), grid.height.roundToInt()) {
            // Child order is cell order; the composable passed as content must emit exactly one
            // child per cell.
            placeables.forEachIndexed { cellIndex, placeable ->
                val box = grid.cell(cellIndex)
                placeable.place(box.left.roundToInt(), box.top.roundToInt())
            }
        }
    } }
    Layout(
        content = content,
        modifier = Modifier.drawWithContent(drawn),
        measurePolicy = policy,
    )
}

// One square: the colored fill plus the cell content (number, name, foot).
@Composable
private fun Square(
    look: SquareLook,
    shade: Checker.Shade,
    setting: Checker.Setting,
    modifier: Modifier = Modifier,
    number: String = "",
    name: String? = null,
    foot: String? = null,
    fit: Fit? = null,
    lead: (@Composable () -> Unit)? = null,
) {
    val fill = Color(shade.fill)
    // Filler cells pass neither name nor fit, so they get only the fill.
    if (name == null || fit == null) {
        // Plain square: just the colored fill, no content.
        Box(Modifier.background(fill))
        return
    }
    val nameColor = Color(shade.name)
    val faint = Color(shade.faint)
    // Tracks focus so the ring shows and the square is raised above its neighbours.
    var focused by remember { mutableStateOf(false) }
    val squareCellModifier = Modifier
        // The focused square paints above its neighbours.
        .zIndex(if (focused) 1f else 0f)
        .background(fill)
        // Focused square: an inset ring in the name color around the content.
        .drawWithContent {
            drawContent()
            if (!focused) return@drawWithContent
            // The ring is inset 4 dp and 2 dp wide.
            val outer = 4.dp.toPx()
            val inner = 2.dp.toPx()
            drawRect(
                nameColor,
                topLeft = Offset(outer, outer),
                size = Size(size.width - outer * 2, size.height - outer * 2),
                style = Stroke(width = inner),
            )
        }
        .onFocusChanged { focused = it.isFocused }
        .then(modifier)
        .padding(setting.inset.dp)
    // The caller's modifier comes after onFocusChanged, so focus from a focusable modifier in it
    // reaches the ring, and padding comes last so the fill and ring cover the whole cell.
    Column(squareCellModifier, verticalArrangement = Arrangement.Top) {
        // Number, or a custom lead.
        if (lead != null) {
            lead()
        } else {
            // The number is cleared from semantics; the spoken description comes from the caller's
            // modifier.
            BasicText(
                text = number,
                style = look.small.copy(color = faint),
                modifier = Modifier.clearAndSetSemantics { },
                maxLines = 1,
            )
        }
        // GAP separates the small line from the name, as rememberFit assumes when it sizes the
        // name.
        Spacer(Modifier.height(GAP))
        // Name, styled and line-limited by the fit.
        BasicText(
            text = name,
            style = fit.style.copy(color = nameColor),
            maxLines = fit.lines,
            overflow = TextOverflow.Ellipsis,
        )
        // The foot appears only when the fit found room for it.
        if (foot != null) {
            // The weighted spacer pushes the foot to the bottom of the square.
            Spacer(Modifier.weight(1f))
            BasicText(
                text = foot,
                style = look.small.copy(color = faint, letterSpacing = 0.em),
                modifier = Modifier.clearAndSetSemantics { },
                maxLines = 1,
            )
        }
    }
}


/**
 * Builds the square's text styles and colours from the palette, type scale, face and size,
 * recomputed only when one of them changes. floor is capped at largest: base 16 sp gives largest
 * 20.8, and a serif floor of 16 × max(1, 1.5) = 24 is capped to 20.8.
 */
@Composable
private fun rememberSquareLook(controller: HomeController): SquareLook {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val outlines = LocalOutlines.current
    val label = Type.label
    val base = Type.tile
    val measurer = rememberTextMeasurer(cacheSize = 8)

    return remember(p, outlines, label, base, controller.face, controller.size, density) {
        val s = controller.size.scale
        // Checker.shade works from these ARGB paints.
        val paints = Checker.Paints(p.background.toArgb(), p.text.toArgb(), p.secondary.toArgb())
        // The faint colour is the secondary colour adjusted by Hues.readable against the
        // background.
        val secondary = Color(Hues.readable(p.secondary.toArgb(), p.background.toArgb()))
        // Serif feet are 80% of the label size, others 86%; lining tabular figures keep counts
        // evenly wide.
        val foot = label.copy(
            fontSize = label.fontSize * (if (controller.face == Face.SERIF) .80f else .86f),
            fontFeatureSettings = "lnum, tnum",
            letterSpacing = 0.08f.em,
            lineHeight = TextUnit.Unspecified,
        )
        val name = when (controller.face) {
            Face.SANS -> base.copy(
                fontWeight = FontWeight.Medium,
                letterSpacing = (-0.02f).em,
                lineHeight = 1.10f.em,
            )
            Face.SERIF -> base.copy(lineHeight = 1.05f.em)
            Face.MONO -> base.copy(lineHeight = 1.15f.em)
        }.copy(lineBreak = LineBreak.Heading, hyphens = Hyphens.None)

        SquareLook(
            paints = paints,
            ink = p.text,
            paperFaint = secondary,
            edge = if (outlines) p.text else p.hairline,
            small = foot,
            smallHeight = measurer.measure("01", foot, maxLines = 1).size.height.toFloat(),
            name = name,
            largest = base.fontSize.value * 1.30f,
            floor = minOf(base.fontSize.value * 1.30f, FLOORS.getValue(controller.face) * maxOf(1f, s)),
        )
    }
}

/** The name size that fits a square of the given side, and whether the foot fits below it. */
@Composable
private fun rememberFit(
    clusters: List<String>,
    look: SquareLook,
    width: Float,
    setting: Checker.Setting,
    withFoot: Boolean,
    maxLines: Int,
    paneCeil: Float,
    extraOverhead: Float = 0f,
): Fit {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 64)
    return remember(clusters, look, width, setting, withFoot, maxLines, paneCeil, density, extraOverhead) {
        // The starting size is the look's largest, lowered to the ceiling the caller passes.
        val base = minOf(look.largest, paneCeil)
        // A setting floor below 1 shrinks the floor by that factor but not under 11: a look floor
        // of 16 with factor 0.5 gives max(11, 8) = 11.
        val floorCap = if (setting.floor < 1.0) maxOf(11f, look.floor * setting.floor.toFloat()) else look.floor
        // The floor never exceeds the starting size.
        val floor = minOf(floorCap, base)
        val nameStyle = look.name.copy(fontSize = base.sp)
        // Every word of every name, measured on one line at the largest size.
        val widths = clusters.map { c ->
            c.trim().split(SPACES).filter { it.isNotEmpty() }
                .map { w -> measurer.measure(w, nameStyle, softWrap = false, maxLines = 1).size.width.toDouble() }
        }
        // One space's width is the difference between "a b" and "ab", so the letters' own widths
        // cancel.
        val spaceWidth = measurer.measure("a b", nameStyle, softWrap = false, maxLines = 1).size.width.toDouble() -
            measurer.measure("ab", nameStyle, softWrap = false, maxLines = 1).size.width.toDouble()
        // Line height of one "Hg" line at the starting size.
        val lineHeight = measurer.measure("Hg", nameStyle, softWrap = false, maxLines = 1).size.height.toDouble()

        val inset = with(density) { setting.inset.dp.toPx() }
        val gap = with(density) { GAP.toPx() }
        // Inner side of the square; squares are square, so it serves as both width and height.
        val side = width - 2f * inset
        // The name may take 97% of the inner width.
        val textWidth = side * 0.97
        // floor × lineHeight / base scales the line height down to the floor size for the foot
        // check.
        val foot = withFoot && Checker.footFits(width.toDouble(), inset.toDouble(), look.smallHeight.toDouble(), gap.toDouble(), floor * lineHeight / base)
        // Height left for the name: the side, less the number line, any mark overhang, the gap,
        // and the foot with its gap when it fits; side 200, small text 30, gap 4 and a foot leave
        // 200 − 30 − 0 − 4 − 34 = 132.
        val textHeight = side - look.smallHeight - extraOverhead - gap - if (foot) look.smallHeight + gap else 0f

        // nameSize gives null when no size fits; the floor is used then.
        val g = Checker.nameSize(
            widths, spaceWidth, lineHeight, base.toDouble(), floor.toDouble(),
            textWidth, textHeight.toDouble(), maxLines,
        ) ?: floor.toDouble()

        // Lines allowed at the chosen size are kept at least 1, so maxLines is always valid.
        Fit(
            style = nameStyle.copy(fontSize = g.sp),
            size = g.toFloat(),
            lines = Checker.allowed(g, base.toDouble(), lineHeight, textHeight.toDouble(), maxLines).coerceAtLeast(1),
            foot = foot,
        )
    }
}

/** Colour bar and icon shown before a tile's name, hidden from accessibility. */
@Composable
private fun SquareMarks(controller: HomeController, tile: Tile, name: String, square: Dp, ink: Color) {
    // Marks are drawn only when icons or list colours are on.
    val icons = controller.listIcons
    // The tile's look is loaded only when its icon or app colours are needed.
    val look = if (icons || controller.colors == HomeSettings.Colors.APPS) rememberLook(controller, tile, square) else null
    val hue = if (controller.listColors) controller.hueOf(name, look) else null
    Row(Modifier.height(square).clearAndSetSemantics {}, verticalAlignment = Alignment.CenterVertically) {
        if (hue != null) {
            // The 3 dp bar's hue is passed through Hues.readable against the square's fill.
            Box(Modifier.width(3.dp).fillMaxHeight().background(Color(Hues.readable(hue, ink.toArgb(), 3.0))))
            Spacer(Modifier.width(6.dp))
        }
        // Keyed on the icon, so the bitmap conversion runs again only when the icon changes.
        val bitmap = remember(look?.icon) { look?.icon?.asImageBitmap() }
        if (icons && bitmap != null) {
            Image(bitmap, null, Modifier.size(square))
        }
    }
}
