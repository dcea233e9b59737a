package dev.localtype.launcher.ui

import dev.localtype.launcher.core.TransitMap

// Computes the drawn lines for this geometry through [MapCache]; meant to run off the main thread.
internal suspend fun computeLines(
    key: List<Any>, wide: Int, wideSizes: List<TransitMap.LineSize>,
    narrow: Int, narrowSizes: List<TransitMap.LineSize>, width: Float, height: Float,
    m: TransitMap.Metrics,
): Drawn = MapCache.work(
    key,
    wide to wideSizes, narrow to narrowSizes,
    width, height, m,
)
