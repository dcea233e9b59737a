package dev.localtype.launcher.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Dollar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job

// Strokes drawn on the canvas: the finished strokes and the one being drawn.
internal class Ink {
    val strokes = mutableStateListOf<List<Offset>>()
    val current = mutableStateListOf<Offset>()

    // Bumped on every clear, so one ink can be told apart from the one it replaced.
    var generation: Long = 0
        private set

    // Work started for this ink. Clearing cancels it.
    var pending: Job? = null

    val isEmpty get() = strokes.isEmpty() && current.isEmpty()

    fun clear() {
        // Bumped before anything is cleared, so work that captured the old generation can tell its
        // ink was replaced.
        generation++
        pending?.cancel()
        pending = null
        strokes.clear()
        current.clear()
    }

    // Unpack the finished strokes into points for the recognizer.
    fun points(): List<List<Dollar.Point>> = strokes.map { stroke ->
        stroke.map { point ->
            val bits = point.packedValue
            // Offset packs x into the high 32 bits and y into the low 32 bits as raw float bits.
            Dollar.Point(
                Float.fromBits((bits shr 32).toInt()),
                Float.fromBits(bits.toInt()),
            )
        }
    }

    // The larger side of the bounding box of the finished strokes; 0 when there are none.
    fun extent(): Float {
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (stroke in strokes) for (point in stroke) {
            val x = point.x
            val y = point.y
            minX = min(minX, x); minY = min(minY, y)
            maxX = max(maxX, x); maxY = max(maxY, y)
        }
        // The bounds start at infinity, so minX > maxX only when no point was seen.
        return if (minX > maxX) 0f else max(maxX - minX, maxY - minY)
    }
}
