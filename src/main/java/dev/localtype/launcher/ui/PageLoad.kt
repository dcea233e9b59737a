/*
 * Computes a page setting on Dispatchers.Default through workPage, which passes the work to
 * PageCache.work, then stores it in worked.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import dev.localtype.launcher.core.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Works the page off the main thread, unless the cache already holds it.
internal suspend fun loadPage(
    key: PageKey,
    tiles: List<List<Tile>>,
    resolver: FontFamily.Resolver,
    density: Density,
    direction: LayoutDirection,
    worked: MutableState<Setting?>,
) {
    // If the cache already has the key, nothing runs and worked keeps its previous value.
    if (PageCache.peek(key) == null) {
        worked.value = withContext(Dispatchers.Default) { workPage(key, tiles, resolver, density, direction) }
    }
}
