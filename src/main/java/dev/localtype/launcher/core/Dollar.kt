package dev.localtype.launcher.core

import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Point-cloud gesture recognizer. Strokes are resampled to a fixed number of
 * points, scale- and translation-normalized, and matched by greedy cloud
 * distance. There is no rotation normalization.
 */
object Dollar {

    /** Resampled points per gesture. */
    const val POINTS = 32

    const val CONFUSABLE = 8f

    private const val GRID = 64
    private const val COORDS = 1024
    /**
     * STEP is 5, giving starts 0, 5, ..., 30, or 32 / 5 + 1 = 7 bounds.
     */
    private val STEP = sqrt(POINTS.toDouble()).toInt()

    /** Accept threshold for a top match. */
    const val MATCH = 5.5f

    /** Normalized multistroke cloud plus its nearest-point lookup grid. */
    class Cloud(
        internal val x: FloatArray,
        internal val y: FloatArray,
        internal val cell: IntArray,
        internal val nearest: IntArray,
    )

    data class Point(val x: Float, val y: Float)

    /** Preprocess a glyph's [strokes]; null when no stroke has points. */
    fun cloud(strokes: List<List<Point>>): Cloud? {
        /**
         * Empty strokes are dropped so that resample can call first() and last() on every stroke.
         */
        val parts = strokes.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        val r = resample(parts)
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (p in r) {
            minX = minOf(minX, p.x); minY = minOf(minY, p.y)
            maxX = maxOf(maxX, p.x); maxY = maxOf(maxY, p.y)
        }
        // Isotropic scale, then move the centroid to the origin.
        val size = maxOf(maxX - minX, maxY - minY).takeIf { it > 1e-6f } ?: 1f
        /**
         * A zero-extent glyph keeps size 1. Coordinates fall in [0,1], and after centring they
         * fall in [-1,1], the range gridOf expects.
         */
        val xs = FloatArray(POINTS) { (r[it].x - minX) / size }
        val ys = FloatArray(POINTS) { (r[it].y - minY) / size }
        val cx = xs.average().toFloat()
        val cy = ys.average().toFloat()
        for (i in 0 until POINTS) { xs[i] -= cx; ys[i] -= cy }
        val cellX = IntArray(POINTS) { gridOf(xs[it]) }
        val cellY = IntArray(POINTS) { gridOf(ys[it]) }
        val nearest = IntArray(GRID * GRID)
        /**
         * For each cell this records the point whose cell is closest, taking the lowest index on
         * ties, so lowerBounds needs one lookup per point.
         */
        for (i in 0 until GRID) for (j in 0 until GRID) {
            var best = 0; var bestD = Int.MAX_VALUE
            for (k in 0 until POINTS) {
                val dx = cellX[k] - i; val dy = cellY[k] - j
                val d = dx * dx + dy * dy
                if (d < bestD) { bestD = d; best = k }
            }
            nearest[i * GRID + j] = best
        }
        return Cloud(xs, ys, IntArray(POINTS) { cellX[it] * GRID + cellY[it] }, nearest)
    }

    /**
     * Maps [-1,1] onto 0..1023 and then onto 64 cells, so v = 0 gives 512 / 16 = cell 32. Values
     * outside the range clamp to the edges.
     */
    private fun gridOf(v: Float): Int =
        (((v + 1f) / 2f * (COORDS - 1)).roundToInt().coerceIn(0, COORDS - 1).toFloat() / (COORDS / GRID))
            .roundToInt().coerceIn(0, GRID - 1)

    /**
     * Symmetric cloud distance; lower = closer. Below [MATCH] is a match.
     * Matching stops early once the cost reaches [bound].
     */
    fun distance(a: Cloud, b: Cloud, bound: Float = Float.POSITIVE_INFINITY): Float {
        val lbAB = lowerBounds(a, b)
        val lbBA = lowerBounds(b, a)
        var best = bound
        var j = 0
        var i = 0
        while (i < POINTS) {
            // lbAB[j] belongs to start i = j * STEP, and a start is tried only while its bound can
            // still beat best. Both directions are tried, so the result is symmetric. If nothing
            // beats bound, bound itself is returned.
            if (lbAB[j] < best) best = minOf(best, match(a, b, i, best))
            if (lbBA[j] < best) best = minOf(best, match(b, a, i, best))
            i += STEP; j++
        }
        return best
    }

    /**
     * Nearest label with its distance, or null when there are no templates.
     * Templates are (label, cloud) pairs; build them from the same [cloud].
     */
    fun <T> nearest(candidate: Cloud, templates: List<Pair<T, Cloud>>): Pair<T, Float>? {
        var best: Pair<T, Float>? = null
        for ((label, t) in templates) {
            // With the current best as bound, worse templates stop early and fail the strict test,
            // so the earlier template wins ties.
            val bound = best?.second ?: Float.POSITIVE_INFINITY
            val d = distance(candidate, t, bound)
            if (best == null || d < best.second) best = label to d
        }
        return best
    }

    /** Best label whose distance is below [MATCH], or null. */
    fun <T> recognize(candidate: Cloud, templates: List<Pair<T, Cloud>>): T? =
        nearest(candidate, templates)?.takeIf { it.second < MATCH }?.first

    /** Label chosen by [clearest], or null. */
    fun <T> recognizeClearly(
        candidate: Cloud,
        templates: List<Pair<T, Cloud>>,
        margin: Float,
        match: Float = MATCH,
    ): T? = clearest(candidate, templates, margin, match)?.first

    /**
     * Like [recognizeClearly] but exposes the matched label + distance.
     * The top label must be below [match] and at least [margin] closer than
     * every other label; else null.
     */
    fun <T> clearest(
        candidate: Cloud,
        templates: List<Pair<T, Cloud>>,
        margin: Float,
        match: Float = MATCH,
    ): Pair<T, Float>? {
        // Per-label best across its templates (first-best wins ties).
        val best = HashMap<T, Float>()
        for ((label, t) in templates) {
            val cur = best[label] ?: Float.POSITIVE_INFINITY
            // Capping at match + margin is enough, because a label costing that much already
            // trails any top below match by at least margin.
            val d = distance(candidate, t, minOf(cur, match + margin))
            if (d < cur) best[label] = d
        }
        val top = best.minByOrNull { it.value } ?: return null
        if (top.value >= match) return null
        // With a single label the runner-up is infinite, so the margin always holds.
        val runnerUp = best.filter { it.key != top.key }.values.minOrNull() ?: Float.POSITIVE_INFINITY
        return if (runnerUp - top.value >= margin) top.key to top.value else null
    }

    // ── internals ──────────────────────────────────────────────────────

    /** Resample all strokes to [POINTS] points along their joined path. */
    private fun resample(strokes: List<List<Point>>): List<Point> {
        var length = 0.0
        for (s in strokes) for (i in 1 until s.size)
            length += hypot((s[i].x - s[i - 1].x).toDouble(), (s[i].y - s[i - 1].y).toDouble()).toFloat()
        if (length < 1e-6) {
            // Dot: flatten and sample evenly so the cloud is well-defined.
            val flat = strokes.flatten()
            // With 3 points, samples 0..10 take point 0, samples 11..21 take point 1, and samples
            // 22..31 take point 2.
            return List(POINTS) { flat[it * flat.size / POINTS] }
        }
        val interval = length / (POINTS - 1)
        val out = ArrayList<Point>(POINTS).apply { add(strokes.first().first()) }
        var accumulated = 0.0
        for (s in strokes) {
            var prev = s.first()
            for (i in 1 until s.size) {
                val cur = s[i]
                var seg = hypot((cur.x - prev.x).toDouble(), (cur.y - prev.y).toDouble()).toFloat()
                // accumulated carries across points and strokes, so samples are spaced along the
                // joined path, and the jump between strokes adds no length. seg > 0 avoids
                // dividing by zero.
                while (seg > 0.0 && accumulated + seg >= interval && out.size < POINTS) {
                    val t = ((interval - accumulated) / seg).toFloat()
                    val split = Point(prev.x + t * (cur.x - prev.x), prev.y + t * (cur.y - prev.y))
                    out.add(split); prev = split; accumulated = 0.0
                    seg = hypot((cur.x - prev.x).toDouble(), (cur.y - prev.y).toDouble()).toFloat()
                }
                accumulated += seg
                prev = cur
            }
        }
        val endAll = strokes.last().last()
        // Float rounding can leave the path end unsampled.
        while (out.size < POINTS) out.add(endAll) // rounding guard
        return out
    }

    /**
     * Lower bounds on the weighted match cost from [a] to [b] for each start
     * index that is a multiple of [STEP], built from prefix sums of the
     * squared distances to each point's nearest grid neighbour.
     */
    private fun lowerBounds(a: Cloud, b: Cloud): FloatArray {
        val sums = FloatArray(POINTS / STEP + 1)
        val d = FloatArray(POINTS)
        var total = 0f
        for (i in 0 until POINTS) {
            // The grid neighbour stands in for the closest point of b and ignores the one-to-one
            // rule that match enforces.
            val nn = b.nearest[a.cell[i]]
            val dx = a.x[i] - b.x[nn]; val dy = a.y[i] - b.y[nn]
            val dist = dx * dx + dy * dy
            d[i] = if (i == 0) dist else d[i - 1] + dist
            total += (POINTS - i) * dist
        }
        sums[0] = total
        var j = 1
        var i = STEP
        // Moving the start to i raises the weight of points i..31 by i and lowers points 0..i-1 by
        // 32 - i, which gives total + i*all - 32*prefix(i-1).
        while (i < POINTS) { sums[j++] = total + i * d[POINTS - 1] - POINTS * d[i - 1]; i += STEP }
        return sums
    }

    /** Greedy nearest-neighbor match of [a] (from [start]) against [b], early-abandoning past [bound]. */
    private fun match(a: Cloud, b: Cloud, start: Int, bound: Float): Float {
        // Each b point is used at most once, and a has exactly POINTS points, so bestIdx is never
        // -1.
        val matched = BooleanArray(POINTS)
        var sum = 0f
        var i = start
        var weight = POINTS
        do {
            var bestIdx = -1; var bestD = Float.POSITIVE_INFINITY
            for (j in 0 until POINTS) if (!matched[j]) {
                val dx = a.x[i] - b.x[j]; val dy = a.y[i] - b.y[j]
                val d = dx * dx + dy * dy
                if (d < bestD) { bestD = d; bestIdx = j }
            }
            matched[bestIdx] = true
            // Weights fall from 32 to 1, so the points right after start count most.
            sum += weight * bestD
            if (sum >= bound) return sum
            weight--
            i = (i + 1) % POINTS
        } while (i != start)
        return sum
    }
}
