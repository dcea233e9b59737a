package dev.localtype.launcher.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import dev.localtype.launcher.core.Tile

// The heavy half of a page load, handed to the page cache.
internal suspend fun workPage(
    key: PageKey,
    tiles: List<List<Tile>>,
    resolver: FontFamily.Resolver,
    density: Density,
    direction: LayoutDirection,
): Setting {
    // loadPage calls this inside Dispatchers.Default, so this work runs off the main thread.
    return PageCache.work(key, tiles, resolver, density, direction)
}
