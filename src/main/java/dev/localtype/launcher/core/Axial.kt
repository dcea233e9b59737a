package dev.localtype.launcher.core

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pointy-top hex coordinate in axial space (q = column, r = row).
 */
@Serializable
data class Axial(val q: Int, val r: Int) {
    /**
     * Hex distance from CENTER, from the three cube components; (2, -1) gives (2 + 1 + 1) / 2 = 2.
     */
    val ring: Int get() = (kotlin.math.abs(q) + kotlin.math.abs(q + r) + kotlin.math.abs(r)) / 2

    operator fun plus(other: Axial) = Axial(q + other.q, r + other.r)

    /** The six hexes touching this one, in a fixed order. */
    fun neighbors(): List<Axial> = DIRECTIONS.map { this + it }

    companion object {
        val CENTER = Axial(0, 0)

        /** Six direction vectors, starting east. */
        val DIRECTIONS = listOf(
            Axial(+1, 0), Axial(+1, -1), Axial(0, -1),
            Axial(-1, 0), Axial(-1, +1), Axial(0, +1),
        )

        fun ring(radius: Int): List<Axial> {
            // Without this, repeat(0) would yield an empty list.
            if (radius == 0) return listOf(CENTER)
            // Start at the hex `radius` steps out in "southwest" direction (DIRECTIONS[4])
            // and walk the ring one side at a time (radius hexes per side × 6 sides).
            var h = Axial(DIRECTIONS[4].q * radius, DIRECTIONS[4].r * radius)
            return buildList(radius * 6) {
                for (side in 0 until 6) {
                    repeat(radius) {
                        add(h)
                        h += DIRECTIONS[side]
                    }
                }
            }
        }

        /**
         * Rings 0, 1, 2, … forever — centre-out. Take as many tiles as you need.
         */
        fun spiral(): Sequence<Axial> =
            generateSequence(0) { it + 1 }.flatMap { ring(it).asSequence() }

        // ---- pixel <-> hex conversion (pointy-top orientation) ----------

        fun toPixel(cell: Axial, size: Double): Pair<Double, Double> {
            // Each row shifts half a hex; (1, 1) at size 1 gives x ≈ 2.598, y = 1.5.
            val x = (SQRT3 * size) * (cell.q + cell.r / 2.0)
            val y = size * 1.5 * cell.r
            return x to y
        }

        fun fromPixel(x: Double, y: Double, size: Double): Axial {
            // Inverse of toPixel; the fractional result is snapped by round.
            val q = (SQRT3 / 3 * x - y / 3) / size
            val r = (2.0 / 3 * y) / size
            return round(q, r)
        }

        fun round(q: Double, r: Double): Axial {
            val s = -q - r
            var rq = q.roundToInt()
            var rr = r.roundToInt()
            val rs = s.roundToInt()
            val dq = abs(rq - q)
            val dr = abs(rr - r)
            val ds = abs(rs - s)
            // Cube rounding: the component with the largest rounding error is rebuilt from the
            // other two, so q + r + s stays 0. For (0.4, 0.4), s = -0.8 rounds to -1 with the
            // smallest error, so rr becomes 1, giving (0, 1).
            if (dq > dr && dq > ds) rq = -rr - rs
            else if (dr > ds) rr = -rq - rs
            return Axial(rq, rr)
        }

        private val SQRT3 = sqrt(3.0)
    }
}
