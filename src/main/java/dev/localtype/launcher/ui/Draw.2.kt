package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import dev.localtype.launcher.R
import dev.localtype.launcher.core.Dollar
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.DrawingBook
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.Job

/**
 * Anything worth writing in alphabet/symbol/accent mode, used when no
 * named-app binding has drawings.
 */
private const val GLOBAL = "@global"

/** After a match's checkmark/arrow has played, how long the drawings stay before fading. */
private const val PERSIST_MS = 3000L

/** Fade-out length. */
private const val FADE_MS = 300

/** Recognition templates: key and cloud pairs for the drawn tiles in play, the chosen shapes and the starters. */
private class Templates(val all: List<Pair<String, Dollar.Cloud>>, val chosen: List<Pair<String, Dollar.Cloud>>, val starters: List<Pair<String, Dollar.Cloud>>)

/** What's on the page: the tiles, the chosen shapes by key and the starters by key. */
private class InPlay(val all: List<Tile>, val chosen: Map<String, ShapePreset>, val starters: Map<String, StarterDrawing>)

private val StarterColor = Color(0xFF6A6A6A)

/** The tiles, chosen shapes and starters in play for the current layout and drawing book. */
private fun inPlay(controller: HomeController, book: DrawingBook, starters: Map<StarterDrawing, String>): InPlay {
    /**
     * Layout keys that already have an entry in the book, plus whatever kept() yields for the
     * starter keys against the book. Both sides are sets, so a key appears once.
     */
    val kept = controller.layout.entries.map { it.key }.intersect(book.keys) + kept(starters.keys.mapTo(mutableSetOf()) { it.key }, book.keys)
    /**
     * Layout order is kept. A layout tile stays if its key is kept or the book holds drawings for
     * it.
     */
    val inLayout = controller.layout.entries.map { Tile(it.key, controller.label(it.key)) }.filter { it.key in kept || book.of(it.key).isNotEmpty() }
    val bound = inLayout.map { it.key }.toSet()
    /**
     * Kept keys outside the layout come after the layout tiles, labelled the same way.
     */
    val all = inLayout + (kept - bound)
        .map { Tile(it, controller.label(it)) }

    /** Stroke recipe for the settings tile, looked up by its label. */
    val stroked = ShapePreset.steps(controller.settingsLabel, "")?.let { StarterDrawing(ShapePreset.ROUND, controller.settingsLabel, "on", it) }
    /**
     * Only keys with a chosen shape get an entry; keys for which drawShape gives null are dropped.
     */
    val chosen = (bound + kept)
        .mapNotNull { key -> controller.drawShape(key)?.let { key to it } }
        .toMap()

    /**
     * distinctBy keeps the first entry per key, so a starter wins over the settings recipe when
     * their keys match. Only kept keys survive.
     */
    return InPlay(all, chosen, (starters.values + listOfNotNull(stroked))
        .distinctBy { it.key }
        .filter { it.key in kept }
        .associateBy { it.key })
}

/** One cloud per variant of [preset]. */
private fun cloudsOf(preset: ShapePreset): List<Dollar.Cloud> = preset.variants.mapNotNull { Dollar.cloud(ShapePreset.strokePoints(it.drawn, it.bbox)) }

/**
 * The drawing page of the home carousel: strokes are matched against the
 * drawings of the tiles in play, the chosen shapes and the starters.
 */
@Composable
fun DrawHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val context = LocalContext.current
    // Created once for the life of this composition.
    val drawings = remember { Drawings.of(context) }
    val scope = rememberCoroutineScope()
    val storage by drawings.state.collectAsState()
    // Until storage has loaded a book, an empty one stands in, so nothing matches.
    val book = storage.book ?: DrawingBook()
    val typedTrail = c.drawShapeKey
    val starters = rememberStarterTiles(c)
    /** Recomputed when the book, the starters or the layout change. */
    val play = remember(book, starters, c.layout, c.appList, c.loaded) { inPlay(c, book, starters) }
    /** The recognizer templates, built lazily on first use and cached while the play and the book are unchanged. */
    val templates = remember(play, book) {
        // The clouds are only built when a stroke is matched (the value read in keepPage). A
        // change of play or book makes a fresh lazy, which drops the old clouds.
        lazy {
            Templates(
                play.all.flatMap { tile ->
                    book.of(tile.key).mapNotNull { drawing -> Dollar.cloud(drawing.points())?.let { cloud -> tile.key to cloud } }
                },
                play.chosen.flatMap { (key, p) -> cloudsOf(p).map { key to it } },
                play.starters.flatMap { (key, s) -> cloudsOf(s.preset).map { key to it } }
            )
        }
    }
    /** Whether anything can be matched: chosen shapes, starters, or drawings of a tile in play. */
    val bindPage = play.chosen.isNotEmpty() || play.starters.isNotEmpty() || play.all.any { book.of(it.key).isNotEmpty() }
    // One Ink for the life of the page, kept across recompositions.
    val ink = remember { Ink() }
    val empty by remember { derivedStateOf { ink.isEmpty } }
    /** The ink's alpha; 1 is full-bright. */
    var alpha by remember { mutableFloatStateOf(1f) }
    var showing by remember { mutableStateOf(false) }
    var work by remember { mutableStateOf<Job?>(null) }

    /** Cancels any running match work, clears the ink and restores full alpha. */
    fun reset() {
        // Stop the match work first, so it cannot act on the ink after the ink has been cleared.
        work?.cancel()
        work = null
        ink.clear()
        alpha = 1f
    }

    // Current values, read by the in-flight match work so it can bail rather
    // than persist or reveal against a page that changed under it.
    val currentTemplates by rememberUpdatedState(templates)
    val currentPlay by rememberUpdatedState(play)
    val currentBindable by rememberUpdatedState(bindPage)
    val currentReady by rememberUpdatedState(storage.ready)

    // Also runs on first composition. Every resume or home reset closes help and wipes the ink.
    LaunchedEffect(c.resumes, c.homeResets) {
        showing = false
        reset()
    }

    // Runs whenever ready changes, but only a drop to not-ready clears the page.
    LaunchedEffect(storage.ready) {
        if (!storage.ready) {
            showing = false
            reset()
        }
    }

    // Disabled while a sheet is open, so back goes to the sheet's own handling.
    BackHandler(c.sheet == null) {
        showing = false
        reset()
    }

    /** Recognizes the shape drawn as input against the templates in play. */
    HomeFrame(controller = c, host = host, focus = HomeSwipes.Home.DRAW) {
        val menu = LocalContext.current.asMainActivity().consumeNewShape()
        val note = remember { mutableStateOf<String?>(null) }
        /** The seam after the draw page: draw within it files; keypad swipes and logo taps return home. */
        val widened: (Int) -> Unit = { dir ->
            when (dir) {
                DRAW_DIR -> {
                    showing = false
                    note.value = c.launchNote?.let(find)
                }

                // Returns to page 0 of the carousel.
                HOME_DIR -> c.go(0, HOME_DIR)
            }
        }

        fun saveDrawing(t: String, points: List<Dollar.Stroke>) = Drawing(t, launch(c, t), build(points), c.drawnCodes).apply {
            drawings.saveShape(this)
        }

        CompositionLocalProvider(LocalSeam provides widened, LocalHelpOpen provides showing) {
            DrawerFrame(
                reduceMotion = reduceMotion,
                menu = menu,
                rail = c.rail.map({ it }, { it }, { it.ban?.let(Tile::key) }, c::addToRail, c::overwriteRail, c::removeFromRail),
                note = note.value?.let {
                    DrawAt(book, it, {
                        ink.restore(it)
                        c.keep(it)
                    }) { t, points ->
                        reset()
                        note.value = files.saveShape(saveDrawing(t, points))
                        c.drawCaptured()
                        files.drop(it)
                    }
                },
                menuHelp = Help(R.string.help_drawer, R.string.help_drawer_body, R.string.help_help, R.string.help_help_body, R.string.help_shape, R.string.help_shape_body),
                menuPeek = DRAW_PEEK,
                menuDir = DRAW_DIR,
                menuAccent = false,
                menuTintBand = 0.1f,
                releaseMenu = c::release,
                siblings = siblings(c, PRESET_DIR),
                levelUp = levelExit(c, PRESET_DIR),
                levelDown = null,
                bindable = bindPage,
                help = showing,
                showHelp = { showing = true },
                dismissHelp = { showing = false },
                keepPage = keepPage@{ _, _, points, codes ->
                    if (c.mark != null) return@keepPage c.accept(points, codes) == Step.ACCEPTED
                    // Codes with none of these characters and no digit skip template matching and
                    // go straight to the controller.
                    if (codes.none { it in "DOCNLTM" || it.any(Char::isDigit) }) {
                        return@keepPage Step.ACCEPTED == c.accept(points, codes)
                    }
                    // Reading value builds the templates on the first match.
                    val t = currentTemplates.value
                    // With nothing to match against, the controller alone decides.
                    if (!currentBindable) return@keepPage Step.ACCEPTED == c.accept(points, codes)
                    drawings.bindShape(Drawing(c.draft, launch(c, c.draft), points, codes, ShapePreset.MAX_VARIANTS), t, currentPlay.starters, std).let {
                        if (it.outcome == Step.ACCEPTED) {
                            // An accepted bind with no drawn-tile templates shows a toast instead
                            // of turning the page.
                            if (t.all.isEmpty()) toast(R.string.toast_state_lost).show()
                            else c.drawPage(true)
                        }
                        it.outcome == Step.ACCEPTED
                    }
                },
                onDiscard = {
                    if (omitPage) c.discardMark()
                    c.drawPage()
                },
                onDecide = { ok, accept, launch ->
                    if (c.discardPage(ok, accept, launch)) c.drawPage()
                },
                onUse = { used -> used?.let(ink::protect) ?: reset() },
                onHelp = { showing = !showing },
                freshDraft = { note.value = files.key()?.let(file) },
                onCaptured = c::drawCapture
            )
        }

        if (showing) {
            // Registered after the outer handler, so while help is showing this one takes back
            // first.
            BackHandler {
                showing = false
                reset()
            }
        }
    }
}
