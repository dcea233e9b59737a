/*
 * Builds the Draw home and the screen that teaches an item its drawing. On the home, `inPlay`
 * works out which tiles are real now, from the grid and from items with drawings filed outside it.
 * `DrawHome` turns their own drawings, chosen presets and starter presets into lazily built
 * templates, and `DrawHomeContent` shows a drawing surface whose finished ink is matched in the
 * background to open a tile. The `Ink`, the fade `alpha` and the pending `work` job are shared,
 * and `resetDrawing` always cancels the job before wiping the ink. `TeachDrawingScreen` edits up
 * to three drawings, a preset and the starter switch for one key, and `teachDrawingScreenSave`
 * hands them to `Drawings.save`.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Dollar
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.core.WindowSize
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.DrawingBook
import dev.localtype.launcher.system.DrawingState
import dev.localtype.launcher.system.Drawings
import dev.localtype.launcher.system.HomeSettings
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PAUSE_MS = 600L

@Composable
private fun rememberStarterTiles(controller: HomeController): Map<StarterDrawing, String> {
    val context = LocalContext.current
    val apps = remember { Apps(context) }
    // Pairs each visible tile key with its package name, or null for shortcut and link targets, so
    // `starterTilesOf` only sees apps. Lists compare by content, so the lookup below restarts only
    // when a key or package actually changes, not on every recomposition.
    val homeItems = controller.visibleTiles.map { tile ->
        tile.key to (tile.target as? TileTarget.App)?.packageName
    }

    // Looked up off the main thread, and again on every resume.
    return produceState<Map<StarterDrawing, String>>(
        initialValue = emptyMap(),
        controller.resumes,
        homeItems,
    ) {
        // The `Apps` lookups run on the IO dispatcher. Until the first result arrives the map is
        // empty, so starter drawings appear a moment after the first composition and again after
        // each resume.
        value = withContext(Dispatchers.IO) { starterTilesOf(homeItems, apps) }
    }.value
}

/** Tile reference to a real item that still exists today, or null if it's been
 *  uninstalled/deleted. */
private fun itemFor(controller: HomeController, key: String, book: DrawingBook): Tile? {
    // A tile already in the layout wins outright.
    controller.layout.tile(key)?.let { return it }
    // The target is resolved in order from the book, then the installed app list, then by parsing
    // the key itself. Only when all three fail is the item treated as gone.
    val target = book.targetOf(key)
        ?: controller.appList.firstOrNull { it.target.key == key }?.target
        ?: DrawingBook.targetIn(key)
        ?: return null
    // A layout entry under this key is reused only when it points at the same target. Otherwise a
    // fresh `Tile` wraps the resolved target, so a stale entry whose target changed is not brought
    // back.
    val entry = controller.layout.entry(key)?.takeIf { it.target == target }
    return entry ?: Tile(target)
}

/** Discovery/current reference for a shortcut whose app and shortcut still
 *  exist. */
private fun shortcutFor(controller: HomeController, key: String): Tile? {
    // Keys that do not parse as shortcut keys give null here, and so does a shortcut whose profile
    // serial and package no longer match a listed app.
    val (serial, packageName, shortcutId) = DrawingBook.shortcutIn(key) ?: return null
    val app = controller.appList.firstOrNull {
        it.target.profileSerial == serial && it.target.packageName == packageName
    } ?: return null
    // The shortcut must still be offered by that app under the same id. Otherwise the key counts
    // as gone.
    val shortcut = controller.shortcutsFor(app)
        .firstOrNull { it.shortcutId == shortcutId }
        ?: return null
    return Tile(shortcut)
}

/**
 * Decides whether a tile can be opened right now. An app must still resolve through the
 * controller, and a link always counts as openable.
 */
private fun opensNow(controller: HomeController, tile: Tile): Boolean =
    when (val target = tile.target) {
        is TileTarget.App -> controller.app(target) != null
        is TileTarget.Shortcut ->
            controller.appList.any {
                // A shortcut only needs its owning app with the same profile serial and package to
                // be listed; its shortcut id is not checked here.
                it.target.profileSerial == target.profileSerial &&
                    it.target.packageName == target.packageName
            }

        is TileTarget.Link -> true
    }

/** What is real at the current instant. */
private fun inPlay(
    controller: HomeController,
    book: DrawingBook,
    starterNames: Map<StarterDrawing, String>,
): InPlay {
    // Until the controller has loaded, nothing is in play, so templates, the legend and the empty
    // note all see an empty play.
    if (!controller.loaded) return InPlay.EMPTY
    val inGrid = controller.visibleTiles
    val authoredKeys = book.keys
    // Filed keys are keys the book has drawings for that are not in the layout, are not hidden and
    // do have a shape. These are items that answer to a drawing without sitting on the home.
    val filed = authoredKeys
        .filterNot { it in controller.layout || controller.isHidden(it) || !book.hasShape(it) }
    // Each filed key is resolved to a tile and kept only if it still opens. Uninstalled apps and
    // shortcuts whose app is gone drop out.
    val liveFiled = filed.mapNotNull { key ->
        itemFor(controller, key, book)
            ?.takeIf { opensNow(controller, it) }
    }
    val items = inGrid + liveFiled
    // Maps each tile key in play to its saved preset; tiles without one are left out.
    val chosen = items.mapNotNull { tile -> book.presetOf(tile.key)?.let { tile.key to it } }.toMap()
    // Starters are narrowed using the book's on/off and has-shape checks and the set of presets
    // already chosen. The result is keyed by tile key, as `shapeOf` and `DrawHomeContent` read it.
    val starters = StarterDrawing.atWork(
        starterNames,
        book::isOn,
        book::hasShape,
        chosen.values.toSet(),
    )
    return InPlay(inGrid, liveFiled, chosen, starters)
}

/** Canonical drawing of each preset, built from its first example, and the
 *  preset's point clouds. */
private val glyphs = HashMap<ShapePreset, Drawing>()
private val presetClouds = HashMap<ShapePreset, List<Dollar.Cloud>>()

private fun glyphOf(p: ShapePreset): Drawing =
    glyphs.getOrPut(p) { Drawing.of(p.examples.first())!! }

/**
 * Taken under a lock because this may be called from the templates lazy, which can first be forced
 * in the matching work on `Dispatchers.Default`. Examples that give no cloud are skipped, so a
 * preset can have fewer clouds than examples.
 */
private fun cloudsOf(p: ShapePreset): List<Dollar.Cloud> = synchronized(presetClouds) {
    presetClouds.getOrPut(p) {
        p.examples.mapNotNull { Dollar.cloud(it) }
    }
}

/** What a tile plays as: its own drawing if it has one, else the canonical
 *  glyph of what the user said it is, else the glyph of its starter preset. */
private fun shapeOf(key: String, book: DrawingBook, play: InPlay): Drawing? =
    book.of(key).firstOrNull()
        ?: play.chosen[key]?.let { glyphOf(it) }
        ?: play.starters[key]?.let { glyphOf(it.preset) }

// Matches the finished strokes against the templates in the background, opens the matched tile or
// reports a miss, fades the ink out, and then clears it.
internal object DrawHome {
    /**
     * Launched when a drawing is finished. The job is stored in `work` so that a new stroke or a
     * reset can cancel it. The `State` parameters are read when the match finishes, not when it
     * starts, so a change to play, readiness or templates while matching is honoured.
     */
    fun drawn(
        ink: Ink,
        scope: CoroutineScope,
        c: HomeController,
        reduceMotion: Boolean,
        latestTemplates: State<Lazy<Templates>>,
        latestReady: State<Boolean>,
        latestPlay: State<InPlay>,
        latestAny: State<Boolean>,
        alpha: MutableFloatState,
        work: MutableState<Job?>,
    ) {
        // The points and the generation are captured before launching, so strokes added later
        // never change what is matched.
        val strokes = ink.points()
        val generation = ink.generation
        work.value = scope.launch {
            try {
                // Matching runs off the main thread. Forcing the templates lazy here builds the
                // clouds on the first match.
                val match = withContext(Dispatchers.Default) {
                    matchStrokes(strokes, latestTemplates)
                }
                // If `resetDrawing` cancelled the job during the match, it stops here before
                // anything opens or is announced.
                coroutineContext.ensureActive()
                // The result is acted on only if no newer stroke began, no sheet is open and
                // storage is ready. Otherwise it is dropped silently and only the finally block
                // runs.
                if (generation == ink.generation && c.sheet == null && latestReady.value) {
                    // `tile` gives null when nothing matched. Which message follows depends on
                    // whether anything could have matched at all.
                    val tile = latestPlay.value.tile(match)
                    if (tile != null) {
                        // `drawOpenedNow` is reported only when opening actually succeeded.
                        if (c.open(tile)) {
                            c.drawOpenedNow()
                        }
                    } else if (!latestAny.value) {
                        c.say("No tile has a drawing yet. Tap the three lines at the foot of the page, hold a tile and choose Teach a drawing.")
                    } else {
                        c.say("No drawing matched. Draw it again, or tap the three lines at the foot of the page.")
                    }
                    // The ink fades from full to zero over 280 ms. With reduced motion there is no
                    // fade, and the ink is cleared at once in the finally block.
                    if (!reduceMotion) {
                        animate(1f, 0f, animationSpec = tween(280)) { value, _ ->
                            alpha.floatValue = value
                        }
                    }
                }
            } finally {
                // Only reset when no newer stroke has started since this job was launched.
                if (generation == ink.generation) {
                    // The finally block also runs on cancellation or failure. Nulling `work` stops
                    // `onStroke` from resetting again, and restoring alpha means the next ink
                    // draws at full strength.
                    ink.clear()
                    alpha.floatValue = 1f
                    work.value = null
                }
            }
        }
    }
}

/**
 * The Draw home: a shape drawn anywhere is matched against the drawings of the tiles in play,
 * the shapes chosen for them and the starters, and opens the tile it matches.
 */
@Composable
fun DrawHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val context = LocalContext.current
    // Remembered once per composition; its `state` flow drives readiness, the book and the
    // recovery note.
    val drawings = remember { Drawings.of(context) }
    val scope = rememberCoroutineScope()
    val session = drawings.state.collectAsState()
    // Without a loaded book an empty one stands in, so play, templates and the `any` flag can
    // still be computed.
    val book = session.value.book ?: DrawingBook()
    val starters = rememberStarterTiles(c)
    // Play is recomputed when the book, the starter map, the layout, the app list or the loaded
    // flag changes.
    val play = remember(book, starters, c.layout, c.appList, c.loaded) { inPlay(c, book, starters) }
    // The clouds are built on the first match; a change of play or book makes a fresh lazy.
    val templates = remember(play, book) {
        lazy {
            Templates(
                play.all.flatMap { tile -> book.of(tile.key).mapNotNull { d -> Dollar.cloud(d.points())?.let { tile.key to it } } },
                play.chosen.flatMap { (key, p) -> cloudsOf(p).map { key to it } },
                play.starters.flatMap { (key, s) -> cloudsOf(s.preset).map { key to it } },
            )
        }
    }
    // Whether anything can be matched: chosen shapes, starters, or drawings of a tile in play.
    val any = play.chosen.isNotEmpty() || play.starters.isNotEmpty() || play.all.any { book.of(it.key).isNotEmpty() }
    // The ink, its fade, the pending match job and the tile list flag survive recomposition.
    // `sawLongPress` is also saved across configuration changes, so the first-use hint stays
    // hidden once seen.
    val ink = remember { Ink() }
    val alpha = remember { mutableFloatStateOf(1f) }
    val work = remember { mutableStateOf<Job?>(null) }
    val showTiles = remember { mutableStateOf(false) }
    val sawLongPress = rememberSaveable { mutableStateOf(false) }
    // A long press on the page opens the home sheet.
    LaunchedEffect(c.sheet) { if (c.sheet == Sheet.Home) sawLongPress.value = true }
    // Every resume wipes the ink and closes the tile list.
    LaunchedEffect(c.resumes) {
        showTiles.value = false
        resetDrawing(ink, work, alpha)
    }
    // Back closes the tile list only while it is showing; otherwise back is left to other
    // handlers.
    BackHandler(showTiles.value) { showTiles.value = false }
    // The drawn callback is remembered, so it reads these holders to see the current templates,
    // readiness, play and `any` flag instead of the values from when it was built.
    val latestTemplates = rememberUpdatedState(templates)
    val latestReady = rememberUpdatedState(session.value.ready)
    val latestPlay = rememberUpdatedState(play)
    val latestAny = rememberUpdatedState(any)
    // Drawings count as loaded in any phase other than `LOADING`, including a failed one. This
    // only gates the legend and the hint.
    val loaded = rememberUpdatedState(session.value.phase != DrawingState.Phase.LOADING)
    HomeFrame(c, host, swipes = HomeSwipes.of(HomeSettings.Variant.DRAW)) {
        DrawHomeContent(
            c, play, book, ink, scope, latestTemplates, latestReady, latestPlay, latestAny, reduceMotion,
            c.drawShapeKey, sawLongPress.value, session, drawings, host, showTiles, alpha, work, loaded,
        )
    }
}

// Body of the home frame: picks between the recovery note, the empty note, the tile list
// and the drawing surface, and shows the mark that toggles the tile list.
@Composable
internal fun BoxScope.DrawHomeContent(
    controller: HomeController,
    play: InPlay,
    book: DrawingBook,
    ink: Ink,
    scope: CoroutineScope,
    latestTemplates: State<Lazy<Templates>>,
    latestReady: State<Boolean>,
    latestPlay: State<InPlay>,
    latestAny: State<Boolean>,
    reduceMotion: Boolean,
    showLegend: Boolean,
    sawLongPress: Boolean,
    session: State<DrawingState>,
    drawings: Drawings,
    host: HomeHost,
    showTiles: MutableState<Boolean>,
    alpha: MutableFloatState,
    work: MutableState<Job?>,
    drawingLoaded: State<Boolean>,
) {
    // Branch order matters. Unreadable storage shows recovery ahead of everything, an empty home
    // shows the starter note, and the tile list replaces the drawing surface while it is open.
    when {
        !session.value.ready -> {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                DrawingRecovery(drawings, session.value)
                Note("All apps and Settings are still available.")
            }
        }
        // Checked only after the controller has loaded, so the empty note does not flash before
        // the app list is read.
        controller.loaded && play.all.isEmpty() -> {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            ) {
                Note(
                    "Nothing here yet. Start with a set of apps, or open All apps " +
                        "and hold an app to add it.",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                StarterActions(controller, host)
            }
        }
        showTiles.value -> {
            TileList(
                controller = controller,
                play = play,
                book = book,
                modifier = Modifier.fillMaxSize().padding(bottom = 48.dp),
                onOpen = { tile ->
                    showTiles.value = false
                    controller.open(tile)
                },
            )
        }
        else -> {
            val drawingDescription = "Drawing area. Draw a shape you gave a tile to open it."
            val canvasModifier = Modifier.fillMaxSize().semantics(mergeDescendants = false) {
                contentDescription = drawingDescription
            }
            // The callback is rebuilt only when one of these keys changes. `alpha` and `work` are
            // not keys, but they are remembered holders that keep the same identity.
            val callback = remember(
                ink, scope, latestTemplates, controller, latestReady, latestPlay,
                latestAny, reduceMotion,
            ) {
                DrawHomeDrawn(
                    ink, scope, controller, reduceMotion, latestTemplates, latestReady,
                    latestPlay, latestAny, alpha, work,
                )
            }
            // If a match or fade job is still pending when a new stroke gets going, `onStroke`
            // cancels it and wipes the old ink, so an earlier drawing cannot open something after
            // the user started again.
            DrawingSurface(
                ink = ink,
                modifier = canvasModifier,
                alpha = { alpha.floatValue },
                onStroke = { if (work.value != null) resetDrawing(ink, work, alpha) },
                onDrawn = callback,
            )
            // The legend needs both the controller and the drawings loaded, `showLegend` on, and
            // at least one starter. It lists only home tiles that have a starter, in home order.
            if (controller.loaded && drawingLoaded.value && showLegend && play.starters.isNotEmpty()) {
                val legend = play.onHome.mapNotNull { tile ->
                    play.starters[tile.key]?.let { tile to it }
                }
                Legend(
                    c = controller,
                    rows = legend,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .padding(start = 24.dp, end = 24.dp, bottom = 56.dp),
                )
            } else if (controller.loaded && drawingLoaded.value && !sawLongPress) {
                Note(
                    "Draw here to open a tile. To give a tile its shape, tap the three lines " +
                        "at the foot of the page, hold the tile and choose Teach a drawing.",
                    modifier = Modifier.align(Alignment.Center).widthIn(max = 420.dp).padding(horizontal = 32.dp),
                )
            }
        }
    }
    // Drawn outside the `when`, so the mark also stays visible over the tile list. Toggling first
    // resets the ink, which cancels any pending match.
    if (session.value.ready && play.all.isNotEmpty()) {
        ShowTilesMark(
            showing = showTiles.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            onClick = {
                resetDrawing(ink, work, alpha)
                showTiles.value = !showTiles.value
            },
        )
    }
}

// The list of starter drawings, each row a thumbnail of its shape and the tile it opens.
// The whole list is read out as one description.
@Composable
private fun Legend(c: HomeController, rows: List<Pair<Tile, StarterDrawing>>, modifier: Modifier) {
    val palette = LocalPalette.current
    val style = Type.note.copy(color = palette.secondary, textAlign = c.align.textAlign)
    // `clearAndSetSemantics` replaces the rows' own semantics with one description. For example,
    // two rows read as "Starter drawings. A: draw X. B: draw Y", where A and B are tile labels and
    // X and Y are shapes.
    Column(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "Starter drawings. " + rows.joinToString(". ") { (tile, drawing) ->
                "${c.label(tile)}: draw ${drawing.shape}"
            }
        },
        horizontalAlignment = c.align.horizontal,
    ) {
        OneLine("Draw one to open it", style, Modifier.padding(bottom = 4.dp))
        for ((tile, drawing) in rows) {
            Row(
                modifier = Modifier.heightIn(min = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(glyphOf(drawing.preset), 32.dp, palette.secondary)
                OneLine(c.label(tile), style, Modifier.padding(start = 8.dp))
            }
        }
    }
}

// A three-line mark that toggles whether tiles are shown.
@Composable
private fun ShowTilesMark(showing: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    Box(
        modifier = modifier
            .size(48.dp)
            .semantics {
                contentDescription = "Show tiles"
                selected = showing
                stateDescription = if (showing) "Shown" else "Hidden"
            }
            .tappable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Worked example: with an 11 dp tall canvas and a 1 dp stroke, the lines sit at 0.5, 5.5
        // and 10.5 dp, so the outer lines touch the edges without being clipped.
        Canvas(Modifier.size(16.dp, 11.dp)) {
            val color = if (showing) palette.accent else palette.secondary
            val stroke = 1.dp.toPx()
            // Top, middle and bottom lines, kept inside the canvas by half a stroke.
            for (i in 0 until 3) {
                val y = stroke / 2 + i * (size.height - stroke) / 2
                drawLine(color, Offset(0f, y), Offset(size.width, y), stroke)
            }
        }
    }
}

// Scrolling column of the tiles on the home, followed by a headed list of those not on it.
@Composable
private fun TileList(
    controller: HomeController, play: InPlay, book: DrawingBook,
    modifier: Modifier, onOpen: (Tile) -> Unit,
) {
    val palette = LocalPalette.current
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .verticalScroll(scroll, enabled = scroll.maxValue > 0)
            .padding(horizontal = 24.dp, vertical = 4.dp),
        horizontalAlignment = controller.align.horizontal,
    ) {
        // Home tiles carry no note. A tap opens the tile, and a long press opens the tile's sheet,
        // the same as on the home.
        for (tile in play.onHome) {
            ShapeRow(
                controller, tile, shapeOf(tile.key, book, play), null,
                modifier = Modifier
                    .semantics { customActions = tileActions(controller, tile, true) }
                    .tappable(
                        onClick = { onOpen(tile) },
                        clickLabel = "open",
                        onLongClick = { controller.sheet = Sheet.ForTile(tile) },
                        longClickLabel = "more actions",
                    ),
            )
        }
        if (play.offHome.isNotEmpty()) {
            BasicText(
                "Not on the home",
                style = Type.title.copy(color = palette.text, textAlign = controller.align.textAlign),
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 4.dp)
                    .semantics { heading() },
            )
            // Tiles off the home show their kind as a note. A long press goes straight to the
            // teach screen, and the accessibility actions offer teaching or pinning to the home.
            for (tile in play.offHome) {
                ShapeRow(
                    controller, tile, shapeOf(tile.key, book, play), controller.kind(tile),
                    modifier = Modifier
                        .semantics {
                            customActions = listOf(
                                CustomAccessibilityAction("Teach a drawing") {
                                    controller.screen = Screen.TeachDrawing(tile.key)
                                    true
                                },
                                CustomAccessibilityAction("Add to home") {
                                    controller.pin(tile.target)
                                    true
                                },
                            )
                        }
                        .tappable(
                            onClick = { onOpen(tile) },
                            clickLabel = "open",
                            onLongClick = { controller.screen = Screen.TeachDrawing(tile.key) },
                            longClickLabel = "teach a drawing",
                        ),
                )
            }
        }
    }
}

// One shape row: the aligned name, an optional note line under it and an
// optional thumbnail of the drawing at the end.
@Composable
private fun ShapeRow(
    controller: HomeController,
    tile: Tile,
    drawing: Drawing?,
    note: String?,
    modifier: Modifier = Modifier
) {
    val palette = LocalPalette.current
    val rowStyle = Type.row.copy(color = palette.text, textAlign = controller.align.textAlign)
    // The mark height is derived from the row style and is shared by the name marks and the note
    // indent.
    val mark = nameMarkHeight(rowStyle)
    // With START alignment the note is indented by the width of the list marks,
    // so it lines up with the name.
    val indent = if (controller.align == HomeSettings.Align.START) {
        controller.listMarksWidth(mark)
    } else 0.dp
    // The caller's modifier comes before the vertical padding, so its tap and semantics area
    // covers the whole padded row of at least 56 dp.
    Row(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            MarkedName(
                c = controller,
                tile = tile,
                line = controller.lineOf(tile),
                text = controller.label(tile),
                style = rowStyle,
                height = mark,
                align = controller.align
            )
            if (note != null) {
                BasicText(
                    text = note,
                    modifier = Modifier.fillMaxWidth().padding(start = indent),
                    style = Type.note.copy(color = palette.secondary, textAlign = controller.align.textAlign)
                )
            }
        }
        if (drawing != null) {
            Thumbnail(drawing, size = 40.dp, color = palette.secondary, modifier = Modifier.padding(start = 12.dp))
        }
    }
}

// Live ink: every press-drag-release adds a stroke to the ink. `onStroke` fires
// once a stroke has travelled far enough, `onDrawn` after the stroke ends.
// The ink is drawn with the text colour, faded by `alpha`.
@Composable
private fun DrawingSurface(
    ink: Ink,
    modifier: Modifier = Modifier,
    alpha: () -> Float = { 1f },
    onStroke: () -> Unit = {},
    onDrawn: () -> Unit
) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // `pointerInput(Unit)` never restarts, so the callbacks are read through updated states to
    // reach the latest lambdas.
    val started = rememberUpdatedState(onStroke)
    val ended = rememberUpdatedState(onDrawn)
    Canvas(
        modifier
            .clipToBounds()
            .pointerInput(Unit) {
                // Minimum spacing between two recorded points.
                val step = 1.5f.dp.toPx()
                // Travel after which the stroke counts as started.
                val tap = 12.dp.toPx()
                // Each loop handles one press-drag-release gesture; points closer than `step` are
                // not recorded, and `tap` is the travel before `onStroke` fires.
                awaitEachGesture { drawStroke(ink, step, scope, started, tap, ended) }
            }
    ) {
        val fade = alpha()
        // When fully faded nothing is drawn, which saves building paths during the last frame of a
        // fade.
        if (fade <= 0f) return@Canvas
        // The fade multiplies the palette's own alpha instead of replacing it, so a translucent
        // text colour stays proportionally faint.
        val color = palette.text.copy(alpha = palette.text.alpha * fade)
        val strokeWidth = 3.dp.toPx()
        for (stroke in ink.strokes) {
            drawInk(stroke, color, strokeWidth)
        }
        // The stroke in progress is drawn after the finished ones, so it sits on top.
        drawInk(ink.current, color, strokeWidth)
    }
}

private fun DrawScope.drawInk(points: List<Offset>, color: Color, width: Float) {
    if (points.isEmpty()) return
    // A single point is drawn as a dot the width of the stroke.
    if (points.size == 1) {
        drawCircle(color, radius = width / 2f, center = points[0])
        return
    }
    // Points are joined as a polyline; round caps and joins keep sharp turns and stroke ends
    // smooth.
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    drawPath(
        path,
        color,
        style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

@Composable
private fun Thumbnail(
    glyph: Drawing,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Unpack the drawing once per drawing rather than on every frame.
    val strokes = remember(glyph) { glyph.points() }
    val glyphWidth = remember(glyph) { glyph.width }
    val glyphHeight = remember(glyph) { glyph.height }

    Canvas(modifier.size(size)) {
        val padding = 5.dp.toPx()
        // Points are scaled by `box`, the smaller side minus 5 dp of padding on each side, and the
        // scaled glyph is centred. Example: a 40 dp thumbnail gives a 30 dp box, so a glyph of
        // width 0.5 spans 15 dp and starts 12.5 dp from the left.
        val box = this.size.minDimension - padding * 2f
        val originX = (this.size.width - glyphWidth * box) / 2f
        val originY = (this.size.height - glyphHeight * box) / 2f

        for (stroke in strokes) {
            drawInk(
                stroke.map { Offset(it.x * box + originX, it.y * box + originY) },
                color,
                1.5.dp.toPx(),
            )
        }
    }
}

@Composable
private fun StarterRow(
    drawing: StarterDrawing,
    enabled: Boolean,
    limitedBy: String?,
    recognisedAs: String?,
    onToggle: () -> Unit,
) {
    val palette = LocalPalette.current
    Row(
        Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumbnail(
            glyph = glyphOf(drawing.preset),
            size = 40.dp,
            color = if (enabled && limitedBy == null && recognisedAs == null) {
                palette.text
            } else {
                palette.hairline
            },
        )

        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Note(
                when {
                    limitedBy != null ->
                        "$limitedBy its starter drawing, ${drawing.shape}."
                    !enabled -> "Its starter drawing, ${drawing.shape}, is off."
                    recognisedAs != null ->
                        "Its starter drawing, ${drawing.shape}, is in use by $recognisedAs."
                    else -> "Its starter drawing is ${drawing.shape}. Draw your own to replace it."
                },
            )
        }

        // The switch is only offered while nothing else replaces the starter drawing.
        if (limitedBy == null) {
            QuietAction(
                if (enabled) "Turn off" else "Turn on",
                Modifier.semantics {
                    contentDescription =
                        if (enabled) "Turn off the starter drawing" else "Turn on the starter drawing"
                },
                onToggle,
            )
        }
    }
}

/**
 * The draw screen: the drawings an item answers to, its drawing preset, and
 * where you draw.
 */
@Composable
fun TeachDrawingScreen(controller: HomeController, tileKey: String) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val drawings = remember { Drawings.of(context) }
    val state = drawings.state.collectAsState()

    // The book is taken once storage is ready; after that the live book is
    // used whenever there is one.
    var initialBook by remember(tileKey) { mutableStateOf<DrawingBook?>(null) }
    LaunchedEffect(state.value) {
        if (state.value.ready && initialBook == null) initialBook = state.value.book
    }

    // The live book is preferred; the captured one stands in while the session has none, so the
    // editor keeps working during a reload.
    val book = initialBook?.let { state.value.book ?: it }
    // Before any ready book has been seen, only the recovery or loading view and Cancel are
    // offered.
    if (book == null) {
        Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
            Heading("Teach a drawing")
            DrawingRecovery(drawings, state.value)
            QuietAction("Cancel") { controller.screen = Screen.Home }
        }
        return
    }
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }

    val layout = controller.layout
    val appList = controller.appList
    // Resolved as a filed or current item first, then as a shortcut. If neither exists, the screen
    // goes home from an effect and renders nothing meanwhile.
    val tile = remember(layout, appList, tileKey) { itemFor(controller, tileKey, book) ?: shortcutFor(controller, tileKey) }
        ?: run {
            // The item is gone: go back to the home screen.
            LaunchedEffect(Unit) { controller.screen = Screen.Home }
            return
        }

    val tileLabel = controller.label(tile)

    // The kept drawings and the preset are copied into local state per key. Edits stay local until
    // Save and are dropped on Cancel.
    val list = remember(tileKey) { book.of(tileKey).toMutableStateList() }
    val selected = remember(tileKey) { mutableStateOf<ShapePreset?>(book.presetOf(tileKey)) }
    val pickerShown = remember { mutableStateOf(false) }
    val ink = remember { Ink() }
    val starterTiles = rememberStarterTiles(controller)

    val play = remember(book, starterTiles, layout, appList) { inPlay(controller, book, starterTiles) }
    // The starter drawing this item is bound to, if any.
    val starter = starterTiles.entries.firstOrNull { (_, id) -> id == tileKey }?.key
    // The starter switch starts on when there is no starter or the book has it on.
    val keepState = remember(starter, tileKey) { mutableStateOf(starter == null || book.isOn(starter)) }

    // Presets held by other items, with the name of their holder.
    val taken = remember(play, tileKey) {
        // Holders exclude this key. Each held preset maps to the holder's label, or "another item"
        // when that tile is not in play, and to whether it is held as a starter.
        ShapePreset.holders(play.chosen - tileKey, play.starters - tileKey).mapValues {
            Taken(play.tile(it.value.item)?.let { other -> controller.label(other) } ?: "another item", it.value.starter)
        }
    }
    val preset = selected.value
    // The other items' drawings and preset examples as point sets; turned into
    // clouds only when first needed.
    val others = remember(play, tileKey, preset) {
        // For every other tile in play, this gathers its own drawings plus the examples of its
        // chosen and starter presets, each paired with that tile's label. The preset selected here
        // is excluded, since choosing it takes it over.
        val samples = play.all.filter { it.key != tileKey }.flatMap { other ->
            val presets = listOfNotNull(play.chosen[other.key], play.starters[other.key]?.preset)
                .filter { it != selected.value }
            book.of(other.key).map { controller.label(other) to it.points() } +
                presets.flatMap { it.examples }.map { controller.label(other) to it }
        }
        // The samples are kept as raw points; the clouds are built only when the look-alike check
        // first asks for them.
        lazy { samples.mapNotNull { (name, points) -> Dollar.cloud(points)?.let { name to it } } }
    }
    val lookalike = remember { mutableStateOf<String?>(null) }
    // What this item would answer to: its kept drawings plus the examples of its selected preset.
    // The effect below restarts when this content or `others` changes.
    val shown = list.map { it.points() } + (preset?.examples ?: emptyList())
    // The look-alike check runs off the main thread.
    LaunchedEffect(shown, others) {
        // Runs on `Dispatchers.Default`. A restart cancels a check still running, so only the
        // latest result lands.
        lookalike.value = withContext(Dispatchers.Default) { nearestTeachName(shown, others) }
    }

    val hasMany = list.size >= 3

    // While saving, only a polite live note shows, so a second Save cannot be pressed and the save
    // result is announced.
    if (saving.value) {
        Column(Modifier.padding(24.dp)) {
            Heading("Teach a drawing")
            Note("Saving your drawing…", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        return
    }

    // Storage is not ready: offer recovery instead of the draw surface.
    if (!state.value.ready) {
        Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
            Heading("Teach a drawing")
            DrawingRecovery(drawings, state.value)
            Note("Your unsaved changes are still here.")
            QuietAction("Cancel") { controller.screen = Screen.Home }
        }
        return
    }

    // Back closes the picker while it is open.
    BackHandler(enabled = pickerShown.value) { pickerShown.value = false }

    if (pickerShown.value) {
        // The starter's preset is passed to the picker only while the starter switch is on, so the
        // picker labels it as the starter drawing.
        val keep = starter?.takeIf { keepState.value }?.preset
        // Picking a free preset, or confirming a taken one, goes through `teachPickPreset`, which
        // discards kept drawings and ink and closes the picker.
        PresetPicker(tileLabel, selected.value, keep, taken, list.isNotEmpty(),
            onPick = { picked -> teachPickPreset(list, ink, selected, pickerShown, picked) },
            onBack = { pickerShown.value = false })
        return
    }

    // The pad, header and body are built as slots so that `TeachDrawingContent` can place them
    // side by side or stacked.
    val preview: @Composable (Modifier) -> Unit = { previewMod ->
        TeachDrawingPad(palette, hasMany, ink, tileLabel, list, selected, previewMod)
    }
    val caption: @Composable () -> Unit = { TeachDrawingHeader(tileLabel, palette) }
    val editor: @Composable () -> Unit = {
        TeachDrawingScreenBody(starter, list, taken, keepState, palette, selected, lookalike, state, ink, scope, drawings,
            tileKey, tile, controller, tileLabel, saving, pickerShown)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        TeachDrawingContent(preview, caption, editor)
    }
}

/**
 * The body of the teach-drawing screen: the kept drawings, the chosen shape, the starter offer,
 * and the actions.
 */
@Composable
private fun TeachDrawingScreenBody(starter: StarterDrawing?, list: SnapshotStateList<Drawing>, taken: Map<ShapePreset, Taken>, starterChosen: MutableState<Boolean>, palette: Palette, selected: MutableState<ShapePreset?>, lookalike: MutableState<String?>, session: State<DrawingState>, ink: Ink, scope: CoroutineScope, drawings: Drawings, tileKey: String, tile: Tile, controller: HomeController, tileLabel: String, saving: MutableState<Boolean>, pickerShown: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 12.dp)) {
        // Removing by index shifts later drawings down, and their numbers in the descriptions
        // follow.
        for ((index, drawing) in list.withIndex()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Thumbnail(drawing, 56.dp, palette.text, Modifier.border(1.dp, palette.hairline).semantics {
                    contentDescription = "Drawing " + (index + 1)
                })
                QuietAction("Remove", Modifier.semantics {
                    contentDescription = "Remove drawing " + (index + 1)
                }, onClick = {
                    list.removeAt(index)
                })
            }
        }
    }
    // The preset row shows only while a preset is selected. A kept drawing clears the selection,
    // so the row and drawings do not both appear after a drawing is kept.
    val chosen = selectedShape(selected)
    if (chosen != null) {
        Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val glyph = glyphOf(chosen)
            Thumbnail(glyph, 56.dp, palette.text, Modifier.border(1.dp, palette.hairline).semantics {
                contentDescription = "Shape: " + chosen.shape
            })
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Note("Its shape is " + chosen.shape + ". A drawing of your own replaces it.")
            }
            QuietAction("Remove", Modifier.semantics {
                contentDescription = "Remove the shape, " + chosen.shape
            }, onClick = {
                setShape(selected, null)
            }
            )
        }
    }
    if (starter != null) {
        // The starter switch state is held in `starterChosen`; toggling it only changes local
        // state until Save.
        val enabled = isExpanded(starterChosen)
        // Kept drawings replace the starter, and so does a selected preset, named by its sentence
        // start. Null means the starter is in effect, and only then does `StarterRow` show its
        // switch.
        val override: String? = if (list.isNotEmpty()) {
            "Your drawings replace"
        } else {
            val shape = selectedShape(selected)
            shape?.let {
                it.sentenceStart + " replaces"
            }
        }
        // A preset taken by a starter does not count as taken.
        val takenName = taken[starter.preset]?.takeIf { !it.starter }?.name
        StarterRow(starter, enabled, override, takenName, onToggle = {
            setExpanded(starterChosen, !isExpanded(starterChosen))
        })
    } else if (list.isEmpty() && selectedShape(selected) == null) {
        Note("No shape yet.", Modifier.padding(vertical = 8.dp))
    }
    // The name comes from the background look-alike check and is null when nothing is close
    // enough.
    val similar = lookalikeName(lookalike)
    if (similar != null) {
        Note("This looks like the shape for " + similar + ", so the home could take one for the other. A different shape works better.", Modifier.padding(vertical = 8.dp))
    }
    Spacer(Modifier.height(8.dp))
    Actions {
        TextAction("Save", onClick = {
            teachDrawingScreenSave(ink, list, scope, saving, session, selected, taken, starterChosen, drawings, tileKey, tile, starter, controller, tileLabel)
        })
        // Ink still on the pad is kept first, if there is room. `keepTeachDrawing` clears the ink
        // either way, so with three drawings already kept it is dropped.
        QuietAction("Use a shape", onClick = {
            if (ink.strokes.isNotEmpty()) {
                keepTeachDrawing(ink, list, selected)
            }
            setUsed(pickerShown, true)
        })
        // Clears the ink, kept drawings and chosen shape together. The starter row's on/off
        // state and the look-alike note are left as they were.
        QuietAction("Clear", onClick = {
            ink.clear()
            list.clear()
            setShape(selected, null)
        })
        QuietAction("Cancel", onClick = {
            controller.screen = Screen.Home
        })
    }
}

// Teaching drawing layout: splits into two panes when the window is wide enough,
// otherwise stacks the instructions, the canvas and the actions in one column.
@Composable
private fun BoxWithConstraintsScope.TeachDrawingContent(
    canvas: @Composable (Modifier) -> Unit,
    instructions: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // The window's size in dp decides the layout. In the split view, the header and actions share
    // a scrolling 45% column and the pad takes the other 55%.
    if (WindowSize(maxWidth.value, maxHeight.value).split) {
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp)) {
            Column(Modifier.weight(0.45f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                instructions()
                actions()
            }
            Spacer(Modifier.width(16.dp))
            canvas(Modifier.weight(0.55f).fillMaxHeight())
        }
    } else {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(16.dp))
            instructions()
            Spacer(Modifier.height(8.dp))
            // Stacked, the pad takes whatever height is left between the header and the actions.
            canvas(Modifier.weight(1f).fillMaxWidth())
            actions()
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Recovery message shown when saved drawings cannot be read.
@Composable
private fun DrawingRecovery(drawings: Drawings, state: DrawingState) {
    val scope = rememberCoroutineScope()
    // Set on tap so the buttons vanish and the loading note shows until the phase leaves `FAILED`.
    // It is cleared again only if the retry or restore reports failure.
    var retrying by remember { mutableStateOf(false) }
    val recoveryMessage =
        "Your saved drawings couldn't be read or checked. Draw is paused, and the files are kept for recovery."
    val loadingMessage = "Reading your drawings…"
    Note(
        text = if (retrying || state.phase != DrawingState.Phase.FAILED) loadingMessage else recoveryMessage,
        modifier = Modifier
            .padding(vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
    // Actions are offered only in the failed phase; while loading or retrying only the note shows.
    if (retrying || state.phase != DrawingState.Phase.FAILED) return
    TextAction(
        "Retry reading drawings",
        onClick = {
            retrying = true
            scope.launch { if (!drawings.retry().isSuccess) retrying = false }
        },
    )
    // Restore is offered only when the state says a checked previous copy exists.
    if (state.canRestorePrevious) {
        Note(
        "A checked previous copy is available. Restoring it may leave out recent changes; the current file will be kept."
        )
        TextAction(
                "Restore previous drawings",
                onClick = {
                    retrying = true
                    scope.launch { if (!drawings.restorePrevious().isSuccess) retrying = false }
                },
            )
    }
}

@Composable
private fun PresetPicker(
    label: String,
    chosen: ShapePreset?,
    starter: ShapePreset?,
    holders: Map<ShapePreset, Taken>,
    /** Choosing anything replaces the slot's drawings. */
    replacing: Boolean,
    onPick: (ShapePreset) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalPalette.current
    // Holds the taken preset waiting for confirmation; only one prompt is open at a time.
    var confirming by remember { mutableStateOf<ShapePreset?>(null) }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Use a shape", Modifier.weight(1f))
            QuietAction("Back", onClick = { onBack() })
        }
        Note(
            "For $label. Draw it on the home to open it." +
                if (replacing) " Choosing one replaces your drawings." else "",
            Modifier.padding(vertical = 4.dp),
        )
        Spacer(Modifier.height(4.dp))
        Hairline()

        ShapePreset.entries.forEach { preset ->
            val taken: Taken? = holders[preset]
            // Note precedence: the current choice first, then a holder, then this item's own
            // starter preset.
            val note =
                when {
                    preset == chosen -> "Chosen"
                    taken != null ->
                        "Opens ${taken.name} now" +
                            if (taken.starter) ", as its starter drawing" else ""
                    preset == starter -> "Its starter drawing"
                    else -> null
                }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .semantics {
                        // The row's note is read out together with the shape name.
                        contentDescription =
                            preset.shape + note?.let { ", $it" }.orEmpty()
                        selected = preset == chosen
                    }
                    .tappable(
                        {
                            // A preset held by another tile asks first; a free one is picked at once.
                            if (preset == chosen) {
                                onBack()
                            } else if (taken != null) {
                                // A taken preset is not picked yet; its row opens the prompt below
                                // instead.
                                confirming = preset
                            } else {
                                onPick(preset)
                            }
                        },
                        "use it",
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(
                    glyphOf(preset),
                    40.dp,
                    if (taken != null) palette.secondary else palette.text,
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    BasicText(preset.sentenceStart, style = Type.row.copy(color = palette.text))
                    note?.let { Note(it) }
                }
            }
            // A taken preset asks for confirmation beneath its own row.
            // The prompt shows only while holders still lists this preset as held.
            if (confirming === preset && taken != null) {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // Starter holds get softer wording, because the other item only loses the
                    // shape while this one has it.
                    val asStarter = taken.starter
                    Note(
                        "${preset.sentenceStart} opens ${taken.name} now" +
                            (if (asStarter) ", as its starter drawing" else "") +
                            ". Use it for $label instead? ${taken.name} stops opening with it" +
                            (if (asStarter) " while $label has it." else "."),
                        // Announced politely when it appears.
                        Modifier.semantics {
                            liveRegion =
                                LiveRegionMode.Polite
                        },
                    )
                    Actions {
                        QuietAction(
                            "Use it",
                            Modifier.semantics { contentDescription = "Use it for $label instead" },
                        ) {
                            // The prompt closes before the pick, so it does not linger if the
                            // picker stays open.
                            confirming = null
                            onPick(preset)
                        }
                        // Keeping the other holder only closes the prompt; nothing is picked.
                        QuietAction("Keep ${taken.name}") { confirming = null }
                    }
                }
            }
            Hairline()
        }
        Spacer(Modifier.height(24.dp))
    }
}

private fun currentPreset(current: MutableState<ShapePreset?>) = current.value

// A preset taken by another key is held in [current] until the clash is settled.
private fun chooseOnClick(
  clicked: ShapePreset,
  chosen: ShapePreset,
  onSame: () -> Unit,
  taken: Taken?,
  onPick: (ShapePreset) -> Unit,
  current: MutableState<ShapePreset?>,
) {
  // Clicking the current choice runs `onSame`; a taken preset is parked in `current` for
  // confirmation; a free one is picked at once.
  when {
    clicked == chosen -> onSame()
    taken != null -> current.value = clicked
    else -> onPick(clicked)
  }
}

/** The two ways past a collision: reassign the shape to this key, or step aside. */
@Composable
private fun presetPickerActions(
  keyName: String,
  onPick: (ShapePreset) -> Unit,
  shape: ShapePreset,
  taken: Taken,
  current: MutableState<ShapePreset?>,
) {
  // Remembered on `onPick` and `shape`, so the lambda changes only when either does. It clears the
  // pending clash, then reassigns the shape.
  TextAction("Use it for $keyName", onClick =
    remember(onPick, shape) { { current.value = null; onPick(shape) } })
  // Stepping aside only clears the pending clash.
  QuietAction("Keep it with ${taken.name}", onClick =
    remember { { current.value = null } })
}

// The starter drawing each home app answers, by tile key: each drawing gets the first tile whose
// package does one of its jobs.
private fun starterTilesOf(homeItems: List<Pair<String, String?>>, apps: Apps): Map<StarterDrawing, String> =
    StarterDrawing.assign(
        homeItems.mapNotNull { (key, pkg) -> pkg?.let { key to it } },
        { drawing -> drawing.jobs.flatMap(apps::answering) },
    )

// Stops the match work, wipes the ink and brings it back to full strength.
private fun resetDrawing(ink: Ink, work: MutableState<Job?>, alpha: MutableFloatState) {
    // Stopped first, so the work cannot act on the ink after it has been cleared.
    work.value?.cancel()
    // Nulling the job stops `onStroke` from calling this again for the same ink.
    work.value = null
    ink.clear()
    // A match cancelled mid-fade would otherwise leave the next ink faint.
    alpha.floatValue = 1f
}

private fun drawingBook(state: MutableState<DrawingBook>): DrawingBook = state.value

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun pickedPreset(state: MutableState<ShapePreset?>): ShapePreset? = state.value

private fun isPresetsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPresetsOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isStarterChosen(state: MutableState<Boolean>): Boolean = state.value

private fun setStarterChosen(state: MutableState<Boolean>, chosen: Boolean) {
    state.value = chosen
}

private fun teachText(state: MutableState<String>): String = state.value

private fun setPickedPreset(state: MutableState<ShapePreset?>, preset: ShapePreset?) {
    state.value = preset
}

private fun drawingState(state: State<DrawingState>): DrawingState = state.value

private fun selectedShape(state: MutableState<ShapePreset?>): ShapePreset? = state.value

private fun setShape(state: MutableState<ShapePreset?>, preset: ShapePreset?) = setPickedPreset(state, preset)

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun lookalikeName(state: MutableState<String?>): String? = state.value

private fun setUsed(state: MutableState<Boolean>, used: Boolean) = setPresetsOpen(state, used)

// Turns the ink into a drawing and keeps it, up to three; a kept drawing replaces any picked preset.
internal fun keepTeachDrawing(
    ink: Ink,
    kept: SnapshotStateList<Drawing>,
    picked: MutableState<ShapePreset?>,
) {
    // `Drawing.of` can return null, and then nothing is kept. The ink is cleared in every case,
    // including when three drawings are already kept.
    val drawing = Drawing.of(ink.points())
    ink.clear()
    if (drawing != null && kept.size < 3) {
        kept.add(drawing)
        // A kept drawing clears the picked preset, since drawings of the user's own override a
        // preset.
        setPickedPreset(picked, null)
    }
}

// Keeps any unfinished ink, then saves in the background and reports the outcome.
private fun teachDrawingScreenSave(
    ink: Ink,
    kept: SnapshotStateList<Drawing>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    state: State<DrawingState>,
    picked: MutableState<ShapePreset?>,
    holders: Map<ShapePreset, Taken>,
    starterChosen: MutableState<Boolean>,
    store: Drawings,
    tileKey: String,
    tile: Tile,
    starter: StarterDrawing?,
    c: HomeController,
    label: String,
) {
    // Ignored while a save is running or storage is not ready, so one press cannot start two
    // saves.
    if (isSaving(saving) || !drawingState(state).ready) return
    if (ink.strokes.isNotEmpty()) {
        // Unfinished ink is kept first, so what is on the pad is saved too, if there is room.
        keepTeachDrawing(ink, kept, picked)
    }
    // A preset only counts when no drawing of the user's own was kept.
    val preset = pickedPreset(picked).takeIf { kept.isEmpty() }
    // The previous holder is named only when it held the preset by choice; a starter hold is not
    // reported as lost.
    val from = preset?.let { holders[it] }?.takeUnless { it.starter }?.name
    // A copy, so edits made while the save runs do not change what is saved.
    val toSave = kept.toList()
    val chosenStarter = isStarterChosen(starterChosen)
    setSaving(saving, true)
    scope.launch {
        val result = store.save(tileKey, toSave, preset, tile.target, starter, chosenStarter)
        if (result.isSuccess) {
            // Another item that chose this starter's preset outright; while one exists, the
            // starter message is not used.
            val holder = starter?.let { holders[it.preset] }?.takeUnless { it.starter }
            // Message precedence: drawings, then a preset, then an active starter, otherwise no
            // shape. For example, saving with no drawings and a preset X taken from B reads
            // "Saved. Draw X on the home to open A. B no longer opens with it."
            val message = when {
                toSave.isNotEmpty() -> "Saved. Draw it on the home to open $label."
                preset != null -> "Saved. Draw ${preset.shape} on the home to open $label." +
                    (from?.let { " $it no longer opens with it." } ?: "")
                starter != null && chosenStarter && holder == null ->
                    "$label opens with its starter drawing, ${starter.shape}."
                else -> "$label has no shape now."
            }
            c.say(message)
            c.screen = Screen.Home
        } else {
            // On failure the screen stays and the local drawings, preset and switch are kept, so
            // the user can recover storage and save again.
            c.say("The drawing couldn't be checked. Your changes are still here. Retry reading your saved drawings before saving again.")
        }
        // Cleared after both outcomes. On success the screen has already switched home, so this
        // only matters if the screen stays.
        setSaving(saving, false)
    }
}

private fun teachPickPreset(
    kept: SnapshotStateList<Drawing>,
    ink: Ink,
    picked: MutableState<ShapePreset?>,
    presetsOpen: MutableState<Boolean>,
    preset: ShapePreset,
) {
    // Choosing a preset discards kept drawings and ink, matching the picker's warning that
    // choosing replaces the drawings.
    setPickedPreset(picked, preset)
    kept.clear()
    ink.clear()
    setPresetsOpen(presetsOpen, false)
}

@Composable
private fun TeachDrawingPad(
    palette: Palette,
    full: Boolean,
    ink: Ink,
    label: String,
    kept: SnapshotStateList<Drawing>,
    picked: MutableState<ShapePreset?>,
    modifier: Modifier,
) {
    Box(modifier.border(1.dp, palette.hairline)) {
        // With three drawings kept, the pad is replaced by a note, so no more ink can be kept
        // until one is removed.
        if (full) {
            Note(
                "Three drawings. Remove one to draw it again.",
                Modifier.align(Alignment.Center).padding(24.dp),
            )
        } else {
            // Each time the surface reports the drawing finished, the ink is kept as a drawing at
            // once; there is no separate button to keep a drawing.
            DrawingSurface(
                ink,
                Modifier.fillMaxSize().semantics { contentDescription = "Drawing pad for $label" },
            ) { keepTeachDrawing(ink, kept, picked) }
        }
    }
}

@Composable
private fun TeachDrawingHeader(label: String, palette: Palette) {
    // The heading, the item's label and a short how-to sit above the pad; in the split view they
    // share the scrolling column with the actions.
    Heading("Teach a drawing")
    Lines(label, Type.tile.copy(color = palette.text), Modifier.padding(top = 4.dp))
    Note(
        "Draw it up to three times; each one helps. Or use a ready-made shape.",
        Modifier.padding(vertical = 4.dp),
    )
}
