package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Dollar

/** The name matched by the first shown drawing whose nearest match lies closer than 8; null if none does. */
internal suspend fun nearestTeachName(shown: List<List<List<Dollar.Point>>>, others: Lazy<List<Pair<String, Dollar.Cloud>>>): String? {
    // Drawings whose cloud is null are skipped, and others is only computed once some cloud
    // exists.
    for (strokes in shown) Dollar.cloud(strokes)?.let { cloud ->
        Dollar.nearest(cloud, others.value)?.let { (name, distance) -> if (distance < 8f) return name }
    }
    return null
}
