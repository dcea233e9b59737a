/*
 * Gathers mote points into one flat x,y array per size bucket and draws each non-empty bucket with
 * a single native drawPoints call. The call order is clear, then add per mote, then draw. Draw
 * leaves the counts as they are.
 */
package dev.localtype.launcher.ui

import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import dev.localtype.launcher.core.Dust

/**
 * Draws motes as native drawPoints batches, one batch per size bucket, each
 * with round caps and the bucket's alpha.
 */
internal class MoteInk {
    /**
     * Each bucket has room for 480 x,y pairs.
     */
    private val points = Array(Dust.SIZES_DP.size) { FloatArray(480 * 2) }
    private val counts = IntArray(Dust.SIZES_DP.size)
    private val paint = Paint().apply {
        isAntiAlias = true; strokeCap = Paint.Cap.ROUND; style = Paint.Style.STROKE
    }

    /** Empties every size bucket. */
    fun clear() { counts.fill(0) }

    fun add(size: Int, x: Float, y: Float) {
        val n = counts[size]
        points[size][n] = x; points[size][n + 1] = y
        // Counts hold floats used, not points: three adds give 6, which drawPoints takes as its
        // count.
        counts[size] = n + 2
    }

    fun draw(scope: DrawScope, color: Color) {
        val canvas = scope.drawContext.canvas
        counts.forEachIndexed { bucket, n ->
            if (n > 0) {
                // A color alpha of 0.8 with a bucket factor of 0.5 draws at 0.4.
                paint.color = color.copy(alpha = color.alpha * Dust.ALPHAS[bucket]).toArgb()
                // The round cap with this width makes each point a dot of the bucket's dp size.
                paint.strokeWidth = Dust.SIZES_DP[bucket] * scope.density
                canvas.nativeCanvas.drawPoints(points[bucket], 0, n, paint)
            }
        }
    }
}
