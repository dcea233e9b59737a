package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Hex-grid placement of keys grouped into kinds. */
object HexField {
    /**
     * How far down from a cell's pixel centre its name reaches, as a fraction of [size].
     */
    const val NAME_DOWN = 0.6

    /** Half a pixel's slack at each edge of the view. */
    private const val EDGE_EPS = 0.5

    /**
     * How far across from a cell's pixel centre its name reaches, as a fraction of [size].
     */
    val NAME_ACROSS: Double = Math.sqrt(3.0) * 0.36

    /**
     * Whether a name drawn [NAME_ACROSS]·size out horizontally and [NAME_DOWN]·size out
     * vertically around ([x], [y]) lands inside the visible [width]×[height] view,
     * allowing [EDGE_EPS] of slack at each edge.
     */
    fun nameInView(x: Double, y: Double, size: Double, width: Double, height: Double): Boolean {
        val half = NAME_ACROSS * size
        val vert = NAME_DOWN * size
        return x - half >= -EDGE_EPS && x + half <= width + EDGE_EPS &&
            y - vert >= -EDGE_EPS && y + vert <= height + EDGE_EPS
    }

    /**
     * The shift that brings a box reaching [across] horizontally and [down] vertically
     * around ([x], [y]) inside the [width]×[height] view: zero on an axis where it
     * already fits, and centred on an axis where it is too large to fit.
     */
    fun intoView(
        x: Double,
        y: Double,
        across: Double,
        down: Double,
        width: Double,
        height: Double,
    ): Pair<Double, Double> = intoViewAxis(x, across, width) to intoViewAxis(y, down, height)

    private fun intoViewAxis(pos: Double, extent: Double, bound: Double): Double {
        val target = when {
            // Example: with bound 100 and extent 30, pos 10 moves to 30, a shift of 20; with
            // extent 50 or more it is centred at 50.
            2 * extent >= bound -> bound / 2
            pos - extent < 0.0 -> extent
            pos + extent > bound -> bound - extent
            else -> return 0.0
        }
        return target - pos
    }

    fun distance(a: Axial, b: Axial): Int = Axial(a.q - b.q, a.r - b.r).ring

    /** Squared pixel distance from [cell] to the point [to]. */
    internal fun dist2(cell: Axial, to: Pair<Double, Double>): Double {
        // Size 1.0 puts distances in cell units, whatever the drawn size.
        val (px, py) = Axial.toPixel(cell, 1.0)
        return (px - to.first) * (px - to.first) + (py - to.second) * (py - to.second)
    }

    /**
     * The free cell nearest [to] by pixel distance, widening ring by ring until one
     * satisfies [open].
     */
    private fun nearestFree(to: Pair<Double, Double>, open: (Axial) -> Boolean): Axial {
        // Only the first ring that has any open cell is searched, ring 0 being near itself.
        val near = Axial.fromPixel(to.first, to.second, 1.0)
        var radius = 0
        while (true) {
            Axial.ring(radius)
                .map { it + near }
                .filter(open)
                .minWithOrNull(
                    compareBy<Axial> { dist2(it, to) }.thenBy { it.q }.thenBy { it.r }
                )?.let { return it }
            radius++
        }
    }

    /**
     * @param pinned cells already fixed, by key.
     * @param lines each group's name with its keys.
     * @param tall how much deeper than it is wide the field should spread, clamped to 1.0..1.6.
     * @return every key's cell and each group's kind.
     */
    fun lay(
        pinned: Map<String, Axial>,
        lines: List<Pair<String, List<String>>>,
        tall: Double = 1.0,
    ): Field {
        // Pinned keys keep their cells.
        val cells = mutableMapOf<String, Axial>()
        for ((_, posters) in lines) {
            // A pinned key that appears in no line is left out of cells.
            for (poster in posters) pinned[poster]?.let { cells[poster] = it }
        }
        val occupied = cells.keys.toHashSet()

        // Each line's unpinned keys, each taken only once, are still to be placed;
        // a line with none left gets no group.
        val groups = lines.mapNotNull { (name, posters) ->
            val rest = posters.filter { it !in pinned && occupied.add(it) }
            if (rest.isEmpty()) null else Group(name, rest, posters.size)
        }
        if (groups.isEmpty()) return Field(cells, emptyList())

        // The occupied cells (or the centre if there are none) and the ring around
        // them are kept clear.
        val occ = HashSet(cells.values)
        val hemmed = cells.values.toSet().ifEmpty { setOf(Axial.CENTER) }
        // The ring of cells touching the hemmed set, without the hemmed cells themselves.
        val around = HashSet<Axial>().apply { for (c in hemmed) addAll(c.neighbors()) } - hemmed
        val tall = tall.coerceIn(1.0, 1.6)

        // Seeds: one per group along its own direction, pushed outward until it reaches
        // a free cell at least 2 away from every other seed.
        val owners = HashMap<Axial, Int>()
        val seedCells = mutableListOf<Axial>()
        for (g in groups.indices) {
            // Directions are spread evenly, the first at -π/2; tall stretches only the y part.
            val angle = -PI / 2 + 2 * PI * g / groups.size
            val ux = cos(angle)
            val uy = sin(angle) * tall
            var seed: Axial? = null
            var r = 0.0
            while (seed == null) {
                // The probe starts at 0.25 rather than 0, and steps outward until a seed cell
                // qualifies.
                r += 0.25
                val c = Axial.fromPixel(ux * r, uy * r, 1.0)
                if (c !in hemmed && c !in occ && owners.keys.none { distance(it, c) < 2 }) seed = c
            }
            // Seed cells go into occ, so no key is ever placed on a kind's cell.
            occ.add(seed)
            owners[seed] = g
            seedCells.add(seed)
        }

        // Each group grows toward a point further out along its seed's direction,
        // the further the more keys it has.
        val centroid = groups.indices.map { g ->
            val (x, y) = Axial.toPixel(seedCells[g], 1.0)
            // Guards the division below when a seed's pixel centre is at the origin.
            val length = sqrt(x * x + y * y).coerceAtLeast(1e-9)
            // Example: a seed 1.732 out with 12 keys gets (1 + √4)·√3 ≈ 5.2 more, so it grows
            // toward a point about 6.93 out.
            val reach = length + (1 + sqrt(groups[g].rest.size / 3.0)) * sqrt(3.0)
            x / length * reach to y / length * reach
        }

        // Excluding around keeps every grown cell off the pinned cells and their neighbours.
        val isFree = { c: Axial -> c !in occ && c !in hemmed && c !in around }
        val mound = seedCells.map { mutableListOf(it) }
        val placed = IntArray(groups.size)
        val grown = groups.map { ArrayList<String>(it.rest.size) }
        val total = groups.sumOf { it.rest.size }

        // Each pass places exactly one key, so some group is always unfinished.
        repeat(total) {
            // Grow the least complete group next, the lowest index on a tie.
            val g = groups.indices.filter { placed[it] < groups[it].rest.size }
                .minWith(compareBy<Int> { placed[it].toDouble() / groups[it].rest.size }.thenBy { it })

            // Candidates are the free cells next to the group's cells.
            val candidates = mutableSetOf<Axial>()
            for (c in mound[g]) for (n in c.neighbors()) if (isFree(n)) candidates.add(n)

            // Prefer a candidate that touches no other group's cell.
            val spot = candidates
                .filter { c -> c.neighbors().none { owners[it] != null && owners[it] != g } }
                .minWithOrNull(
                    compareBy<Axial> { dist2(it, centroid[g]) }.thenBy { it.q }.thenBy { it.r },
                )
                ?: candidates.minWithOrNull(
                    compareBy<Axial> { dist2(it, centroid[g]) }.thenBy { it.q }.thenBy { it.r },
                )
                // With no free neighbour, fall back to the nearest free cell anywhere.
                ?: nearestFree(centroid[g], isFree)

            occ.add(spot)
            // Recording the cell here lets later candidates see which group owns it.
            owners[spot] = g
            mound[g].add(spot)
            val poster = groups[g].rest[placed[g]]
            cells[poster] = spot
            grown[g].add(poster)
            placed[g]++
        }

        // Each kind sits on its group's seed cell.
        val kinds = groups.mapIndexed { g, group -> Kind(group.name, seedCells[g], grown[g], group.count) }
        return Field(cells, kinds)
    }

    /**
     * count is the line's full key list, pinned and repeated keys included, so it can exceed
     * rest.size.
     */
    private class Group(val name: String, val rest: List<String>, val count: Int)

    /** [keys] are in the order they were placed. */
    data class Kind(val name: String, val cell: Axial, val keys: List<String>, val count: Int)

    data class Field(val cells: Map<String, Axial>, val kinds: List<Kind>) {
        // Built once, on first use, for lookups by cell.
        private val byCell: Map<Axial, String> by lazy { cells.entries.associate { it.value to it.key } }
        private val kindCells: Map<Axial, Kind> by lazy { kinds.associateBy { it.cell } }

        fun keyAt(cell: Axial): String? = byCell[cell]
        fun kindAt(cell: Axial): Kind? = kindCells[cell]
        fun isEmpty(cell: Axial): Boolean = cell !in byCell && cell !in kindCells
    }
}
