package dev.localtype.launcher.ui

import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.system.Apps

/** Assigns the starter drawings to the tiles, using the apps that answer each drawing's jobs.
 *  Any failure gives an empty map. */
private suspend fun assignStarterTiles(
    tiles: List<Pair<String, String>>,
    apps: Apps,
): Map<StarterDrawing, String> = runCatching {
    // Each drawing's candidates are the apps answering each of its jobs, in job order, duplicates
    // kept.
    StarterDrawing.assign(tiles) { drawing -> drawing.jobs.flatMap { apps.answering(it) } }
}.getOrElse { emptyMap() }
