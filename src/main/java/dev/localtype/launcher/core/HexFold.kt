package dev.localtype.launcher.core

import java.util.PriorityQueue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Unfolds the cells around a hexagonal cell into an ordered sequence of free cells, and
 * helps lay that sequence out on screen.
 */
object HexFold {

    /**
     * Up to [count] free cells around [kind], in order of path cost from it. Ties go to cells
     * further out along the direction from [middle] to [kind], then further to one side, then
     * by coordinates. Each cell comes with the cell it was reached from and its ring number;
     * a new ring starts whenever the path cost grows.
     */
    fun unfold(kind: Axial, count: Int, taken: Set<Axial>, middle: Axial = Axial.CENTER):
            Fold {
        if (count <= 0) return Fold(emptyList(), emptyList(), emptyList())
        val (x, y) = Axial.toPixel(kind, 1.0)
        val (mx, my) = Axial.toPixel(middle, 1.0)
        val dx = x - mx; val dy = y - my
        val dist = sqrt(dx * dx + dy * dy)
        // When kind is middle the direction is zero, so outer and turn are both 0 and ties fall to
        // q, then r.
        val ux = if (dist > 0) dx / dist else 0.0
        val uy = if (dist > 0) dy / dist else 0.0

        class Step(val cell: Axial, val cost: Int, val from: Axial?, val outer: Long, val turn: Long)

        val queue = PriorityQueue<Step>(
            compareBy<Step> { it.cost }.thenByDescending { it.outer }
                .thenByDescending { it.turn }
                .thenBy { it.cell.q }.thenBy { it.cell.r },
        )
        fun stepTo(cell: Axial, cost: Int, from: Axial?): Step {
            val (px, py) = Axial.toPixel(cell, 1.0)
            val sx = px - x; val sy = py - y
            // offset along the outward direction and across it, in fixed point so the
            // queue's tie-breaks are exact
            val outer = (ux * sx + uy * sy).let { (it * 1_000_000).roundToLong() }
            val turn = (ux * sy - uy * sx).let { (it * 1_000_000).roundToLong() }
            return Step(cell, cost, from, outer, turn)
        }

        val cost = HashMap<Axial, Int>()
        val done = HashSet<Axial>()
        val out = ArrayList<Axial>(count)
        val parents = ArrayList<Axial>(count)
        val rings = ArrayList<Int>(count)
        var ring = 0
        var prev = 0
        cost[kind] = 0
        queue.add(stepTo(kind, 0, null))

        while (out.size < count) {
            val step = queue.poll() ?: break
            // A cell can sit in the queue several times after its cost drops; only its first,
            // cheapest poll counts.
            if (!done.add(step.cell)) continue
            if (step.cell != kind && step.cell !in taken) {
                // a higher path cost starts the next ring
                if (step.cost != prev) { ring++; prev = step.cost }
                // from is null only for kind, which is never output, so the !! holds.
                out.add(step.cell); parents.add(step.from!!); rings.add(ring)
            }
            for (n in step.cell.neighbors()) {
                // middle is never entered or passed through; kind is only the start.
                if (n == middle || n == kind || n in done) continue
                // a taken cell can be passed through, but only at a high cost
                val c = step.cost + if (n in taken) PAST_A_KIND else 1
                if (c < (cost[n] ?: Int.MAX_VALUE)) { cost[n] = c; queue.add(stepTo(n, c, step.cell)) }
            }
        }
        return Fold(out, parents, rings)
    }

    /** Cost of stepping through a taken cell, so paths go around taken cells where they can. */
    private const val PAST_A_KIND = 1_000

    /** Share of the whole opening that each ring takes when there are several rings. */
    private const val SPAN = 0.5

    /**
     * How far the ring at [depth] has opened at overall progress [u], eased in and out. With
     * several rings each one starts a little later than the one before.
     */
    fun opened(u: Double, depth: Int, deepest: Int): Double {
        val span = if (deepest <= 1) 1.0 else SPAN
        // With deepest 3, rings 1, 2 and 3 start at u 0, 0.25 and 0.5 and each takes half the
        // range, so the last ends at u 1.
        val start = if (deepest <= 1) 0.0 else (depth - 1).coerceAtLeast(0) * SPAN / (deepest - 1)
        val t = ((u - start) / span).coerceIn(0.0, 1.0)
        // Smoothstep: t 0.5 gives 0.5, with zero slope at 0 and 1.
        return t * t * (3 - 2 * t)
    }

    /**
     * [kind] and the leading cells of [fold], up to ring [rings], for as long as their bounds
     * still fit into [width] by [height].
     */
    fun focus(kind: Axial, fold: Fold, size: Double, width: Double, height: Double, rings: Int = 2):
            List<Axial> {
        val shown = mutableListOf(kind)
        var box = extent(kind, size)
        var i = 0
        // Cells stay in fold order: the first cell that overflows ends the list, even if later
        // ones would fit.
        while (i < fold.cells.size && fold.depth[i] <= rings) {
            val cell = extent(fold.cells[i], size)
            val grown = doubleArrayOf(
                min(box[0], cell[0]),
                max(box[1], cell[1]),
                min(box[2], cell[2]),
                max(box[3], cell[3]),
            )
            // The small slack lets an exact fit through despite rounding.
            if (grown[1] - grown[0] > width + 1e-6 || grown[3] - grown[2] > height + 1e-6) break
            shown.add(fold.cells[i])
            i++
            box = grown
        }
        return shown
    }

    /** Left, right, top and bottom of a cell's hexagon. */
    private fun extent(cell: Axial, size: Double): DoubleArray {
        val (x, y) = Axial.toPixel(cell, size)
        // A hexagon standing on a point: √3·size wide and 2·size tall.
        return doubleArrayOf(x - size * SQRT3 / 2, x + SQRT3 * size / 2, y - size, y + size)
    }

    /** The pan that brings the bounds of [cells] into view. */
    fun pan(cells: List<Axial>, size: Double, panX: Double, panY: Double, width: Double, height: Double):
            Pair<Double, Double> {
        if (cells.isEmpty()) return 0.0 to 0.0
        var right = -Double.MAX_VALUE
        var left = Double.MAX_VALUE
        var top = Double.MAX_VALUE
        var bottom = -Double.MAX_VALUE
        for (cell in cells) {
            val (x, y) = Axial.toPixel(cell, size)
            left = min(left, x - size * SQRT3 / 2)
            right = max(right, x + size * SQRT3 / 2)
            top = min(top, y - size)
            bottom = max(bottom, y + size)
        }
        return HexField.intoView(
            width / 2 + panX + (left + right) / 2,
            height / 2 + panY + (top + bottom) / 2,
            (right - left) / 2,
            (bottom - top) / 2,
            width,
            height,
        )
    }

    data class Fold(val cells: List<Axial>, val from: List<Axial>, val depth: List<Int>) {
        /**
         * An empty fold has depth 0.
         */
        val deepest get() = depth.maxOrNull() ?: 0
    }

    private val SQRT3 = sqrt(3.0)
}
