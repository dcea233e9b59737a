package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.core.TransitMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs [computeLines] on the default dispatcher and publishes the result via [worked],
// unless [MapCache] already holds an entry for [key].
private suspend fun loadLines(
    key: List<Any>, wide: Int, wideSizes: List<TransitMap.LineSize>,
    narrow: Int, narrowSizes: List<TransitMap.LineSize>, width: Float, height: Float,
    m: TransitMap.Metrics, worked: MutableState<Drawn?>,
) {
    // On a cache hit [worked] is left untouched, so the caller must read the cached entry itself.
    if (MapCache.peek(key) != null) return // already cached
    // Only the computation leaves the caller's context; the assignment runs after withContext
    // resumes on the caller's dispatcher.
    worked.value = withContext(Dispatchers.Default) {
        computeLines(key, wide, wideSizes, narrow, narrowSizes, width, height, m)
    }
}
