package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import dev.localtype.launcher.core.Dollar
import dev.localtype.launcher.core.ShapeMatch

/** Shape name picked for the strokes, or null when they give no point cloud. */
internal fun matchStrokes(
    strokes: List<List<Dollar.Point>>,
    latestTemplates: State<Lazy<Templates>>,
): String? {
    val cloud = Dollar.cloud(strokes) ?: return null
    // Forced only after a cloud exists, so strokes that give no cloud never build the templates.
    val t = latestTemplates.value.value
    return ShapeMatch.pick(cloud, t.own, t.chosen, t.starters)
}
