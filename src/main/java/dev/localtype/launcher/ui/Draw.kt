package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dev.localtype.launcher.core.Dollar
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.DrawingBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.HashMap

private const val PAUSE_MS = 600L

@Composable
private fun rememberStarterTiles(controller: HomeController): Map<StarterDrawing, String> {
    val context = LocalContext.current
    val apps = remember { Apps(context) }
    // These pairs are a produceState key, so a change in visible tiles restarts the lookup.
    val homeItems = controller.visibleTiles.map { tile ->
        tile.key to (tile.target as? TileTarget.App)?.packageName
    }

    // Looked up off the main thread, and again on every resume.
    return produceState(
        initialValue = emptyMap(),
        controller.resumes,
        homeItems,
    ) {
        value = withContext(Dispatchers.IO) { starterTilesOf(homeItems, apps) }
    }
}

/** Tile reference to a real item that still exists today, or null if it's been
 *  uninstalled/deleted. */
private fun itemFor(controller: HomeController, key: String, book: DrawingBook): Tile? {
    controller.layout.tile(key)?.let { return it }
    val target = book.targetOf(key)
        ?: controller.appList.firstOrNull { it.target.key == key }?.target
        ?: DrawingBook.targetIn(key)
        ?: return null
    // A saved entry is reused only while it still points at the same target; otherwise a fresh
    // Tile keeps stale settings from attaching to a different item.
    val entry = controller.layout.entry(key)?.takeIf { it.target == target }
    return entry ?: Tile(target)
}

/** Discovery/current reference for a shortcut whose app and shortcut still
 *  exist. */
private fun shortcutFor(controller: HomeController, key: String): Tile? {
    val (serial, packageName, shortcutId) = DrawingBook.shortcutIn(key) ?: return null
    val app = controller.appList.firstOrNull {
        // Matching the profile serial too keeps the same package in another profile from counting.
        it.target.profileSerial == serial && it.target.packageName == packageName
    } ?: return null
    val shortcut = controller.shortcutsFor(app)
        .firstOrNull { it.shortcutId == shortcutId }
        ?: return null
    return Tile(shortcut)
}

private fun opensNow(controller: HomeController, tile: Tile): Boolean =
    when (val target = tile.target) {
        is TileTarget.App -> controller.app(target) != null
        is TileTarget.Shortcut ->
            controller.appList.any {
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
    // Before loading finishes, nothing is in play, so nothing is treated as gone.
    if (!controller.loaded) return InPlay.EMPTY
    val inGrid = controller.visibleTiles
    val authoredKeys = book.keys
    val filed = authoredKeys
        .filterNot { it in controller.layout || controller.isHidden(it) || !book.hasShape(it) }
    val liveFiled = filed.mapNotNull { key ->
        itemFor(controller, key, book)
            ?.takeIf { opensNow(controller, it) }
    }
    val items = inGrid + liveFiled
    val chosen = items.mapNotNull { tile -> book.presetOf(tile.key)?.let { tile.key to it } }.toMap()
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
 * Built under a lock so concurrent callers build each preset's clouds only once.
 */
private fun cloudsOf(p: ShapePreset): List<Dollar.Cloud> = synchronized(presetClouds) {
    presetClouds.getOrPut(p) {
        // Examples that Dollar.cloud rejects are dropped, so this list can be shorter than
        // examples, or empty.
        p.examples.mapNotNull { Dollar.cloud(it) }
    }
}

/** What a tile plays as: its own drawing if it has one, else the canonical
 *  glyph of what the user said it is, else the glyph of its starter preset. */
private fun shapeOf(key: String, book: DrawingBook, play: InPlay): Drawing? =
    book.of(key).firstOrNull()
        ?: play.chosen[key]?.let { glyphOf(it) }
        ?: play.starters[key]?.let { glyphOf(it.preset) }
