package dev.localtype.launcher.core.mandala

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Grows a mandala from a seed. Dots sit on rings spaced by a constant ratio, so the cells between
 * them stay about square. Each cell holds four strands, one cutting each corner, and the gate
 * between two neighbouring dots joins the strands that meet in it: crossing, passing side by
 * side, or turning both back. The joined strands close into loops. Gates repeat around the folds
 * and mirror within each, so the loops share the folds' symmetry.
 */
class MandazaEngine(private val config: EngineConfig) {

    private enum class Gate { CROSS, PASS, WALL }

    /** The quad between rings [ring] and ring + 1 and spokes [sector] and sector + 1. */
    private data class Cell(val ring: Int, val sector: Int)

    fun generate(width: Double, height: Double, seed: String): GeneratedMandaza {
        val random = Mash(seed)
        val folds = pick(random, config.folds)
        val rings = pick(random, config.rings)
        val radius = min(width, height) / 2 * MARGIN
        val inner = radius * random.between(0.16, 0.26)
        // Square cells need a spoke angle equal to the log of the ring ratio.
        val perFold = max(1, (2 * PI * rings / ln(radius / inner) / folds).roundToInt())
        val spokes = folds * perFold
        val center = MandazaPoint(width / 2, height / 2)
        val dots = List(rings + 1) { ring ->
            val reach = inner * (radius / inner).pow(ring / rings.toDouble())
            List(spokes) { spoke ->
                // Spoke 0 points straight up.
                val angle = 2 * PI * spoke / spokes - PI / 2
                Dot(ring, spoke, MandazaPoint(center.x + cos(angle) * reach, center.y + sin(angle) * reach))
            }
        }

        // One draw per class of gates alike under the folds' rotations and mirrors.
        val drawn = HashMap<Triple<Boolean, Int, Int>, Gate>()
        fun gate(a: Dot, b: Dot): Gate {
            val arc = a.ring == b.ring
            // The inner and outer rings close the pattern.
            if (arc && (a.ring == 0 || a.ring == rings)) return Gate.WALL
            val low = if (!arc || (a.spoke + 1) % spokes == b.spoke) a.spoke else b.spoke
            val k = low % perFold
            val mirror = if (arc) perFold - 1 - k else (perFold - k) % perFold
            return drawn.getOrPut(Triple(arc, min(a.ring, b.ring), min(k, mirror))) {
                val roll = random.next()
                when {
                    roll < config.walls -> Gate.WALL
                    roll < config.walls + config.passes -> Gate.PASS
                    else -> Gate.CROSS
                }
            }
        }

        fun otherSpoke(cell: Cell, dot: Dot) =
            if (dot.spoke == cell.sector) (cell.sector + 1) % spokes else cell.sector

        /** The cell on the far side of [cell]'s side a–b. */
        fun across(cell: Cell, a: Dot, b: Dot): Cell =
            if (a.ring == b.ring) {
                Cell(if (a.ring == cell.ring) cell.ring - 1 else cell.ring + 1, cell.sector)
            } else {
                Cell(cell.ring, if (a.spoke == cell.sector) (cell.sector + spokes - 1) % spokes else (cell.sector + 1) % spokes)
            }

        val used = HashSet<Pair<Cell, Dot>>()

        /** Follows the strands from the one cutting [corner] of [cell] until they come back. */
        fun trace(cell: Cell, corner: Dot): WorkLoop {
            val loop = WorkLoop()
            loop.start = corner
            var at = cell
            var beside = corner
            // Entered through the side along the ring; other is that side's far dot.
            val entry = dots[corner.ring][otherSpoke(cell, corner)]
            var other = entry
            while (!loop.closed) {
                used += at to beside
                // The strand leaves by the corner's other side.
                val far = if (other.ring == beside.ring) {
                    dots[if (beside.ring == at.ring) at.ring + 1 else at.ring][beside.spoke]
                } else {
                    dots[beside.ring][otherSpoke(at, beside)]
                }
                loop.pairs += beside to far
                when (gate(beside, far)) {
                    Gate.WALL -> { other = beside; beside = far }
                    Gate.PASS -> { at = across(at, beside, far); other = far }
                    Gate.CROSS -> { at = across(at, beside, far); other = beside; beside = far }
                }
                loop.closed = at == cell && beside == loop.start && other == entry
            }
            // Each gate passed becomes a point of the loop; the side before it leads into the cell.
            val points = loop.pairs.mapIndexed { i, (near, far) ->
                val mid = lerp(near.at, far.at, 0.5)
                when (gate(near, far)) {
                    Gate.CROSS -> mid
                    Gate.PASS -> lerp(near.at, far.at, NEAR)
                    Gate.WALL -> {
                        val (x, y) = loop.pairs[(i + loop.pairs.size - 1) % loop.pairs.size]
                        val back = if (x == near) y else x
                        MandazaPoint(mid.x + (back.at.x - near.at.x) * PULL, mid.y + (back.at.y - near.at.y) * PULL)
                    }
                }
            }
            loop.curves = smooth(points)
            return loop
        }

        val work = ArrayList<WorkLoop>()
        for (ring in 0 until rings) for (sector in 0 until spokes) {
            val cell = Cell(ring, sector)
            for (dot in listOf(dots[ring][sector], dots[ring][(sector + 1) % spokes], dots[ring + 1][sector], dots[ring + 1][(sector + 1) % spokes])) {
                if (cell to dot !in used) work += trace(cell, dot)
            }
        }

        // Inner loops first; loops alike under the symmetry share a colour.
        val placed = work.map { loop ->
            loop to loop.curves.sumOf { hypot(it.start.x - center.x, it.start.y - center.y) } / loop.curves.size
        }.sortedBy { it.second }
        var colors = 0
        val colorOf = placed.mapIndexed { i, (loop, reach) ->
            val before = placed.getOrNull(i - 1)
            if (before == null || before.first.curves.size != loop.curves.size || abs(before.second - reach) > radius * 1e-9) colors++
            colors - 1
        }
        return GeneratedMandaza(
            width,
            height,
            radius,
            placed.mapIndexed { i, (loop, _) -> MandazaLoop(loop.curves, colorOf[i], colors) },
        )
    }

    private fun pick(random: Mash, range: IntRange): Int = range.first + random.int(range.last - range.first + 1)

    /** Closed Catmull-Rom curve through [points], one cubic from each point to the next. */
    private fun smooth(points: List<MandazaPoint>): List<MandazaCubic> {
        val n = points.size
        return List(n) { i ->
            val before = points[(i + n - 1) % n]
            val from = points[i]
            val to = points[(i + 1) % n]
            val after = points[(i + 2) % n]
            MandazaCubic(
                from,
                MandazaPoint(from.x + (to.x - before.x) * TENSION, from.y + (to.y - before.y) * TENSION),
                MandazaPoint(to.x - (after.x - from.x) * TENSION, to.y - (after.y - from.y) * TENSION),
                to,
            )
        }
    }

    private companion object {
        /** Share of half the canvas' shorter side the outer ring reaches. */
        const val MARGIN = 0.94
        /** Where along a passing gate a strand goes by, from the dot it circles. */
        const val NEAR = 0.3
        /** How far a turning strand bends back into its cell, per side length. */
        const val PULL = 0.25
        /** Catmull-Rom tangent scale. */
        const val TENSION = 1.0 / 6
    }
}
