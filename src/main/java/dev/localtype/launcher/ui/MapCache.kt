package dev.localtype.launcher.ui

import dev.localtype.launcher.core.TransitMap
import kotlin.Pair

/**
 * Memoized transit-map layouts, keyed by content; only the four most recently used are kept.
 */
internal object MapCache {
    /**
     * With access order on, a get makes an entry the newest. Adding a fifth entry evicts the least
     * recently used.
     */
    private val maps = object : LinkedHashMap<Any, Drawn>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, Drawn>): Boolean =
            size > 4
    }

    /**
     * Locked because an access-ordered get reorders the map.
     */
    @Synchronized
    fun peek(key: Any): Drawn? = maps[key]

    /** Computes a layout if needed, using [wide] only when it comes out radial and [narrow] otherwise. */
    fun work(
        key: Any,
        wide: Pair<Int, List<TransitMap.LineSize>>,
        narrow: Pair<Int, List<TransitMap.LineSize>>,
        width: Float,
        height: Float,
        m: TransitMap.Metrics,
    ): Drawn = peek(key) ?: run {
        // The wide arrangement is only tried for a few lines, and only when it differs from the narrow one.
        val compromise = wide.second.size <= 4 && wide.second != narrow.second
        // Layout runs outside the lock, so concurrent callers with one key may both compute it,
        // and the last write wins.
        val shared = if (compromise) TransitMap.layout(wide.second, width, height, m) else null
        val drawn = if (shared != null && shared.kind == TransitMap.Kind.RADIAL) {
            Drawn(key, wide.first, shared)
        } else {
            Drawn(key, narrow.first, TransitMap.layout(narrow.second, width, height, m))
        }
        drawn.also { synchronized(this) { maps[key] = it } }
    }
}
