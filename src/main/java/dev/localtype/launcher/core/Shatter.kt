package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Breaks the rose like glass: cracks spread from a tap, the petal breaks into
 * shards that fly out to their places and back, and the pane heals as it closes.
 */
object Shatter {

    // Wait before the shards leave, after the tap.
    const val BREAK_MS = 170L

    // Size of a fracture made on a pane that is already open.
    const val LATER = 0.5

    // Most fractures a pane keeps, and most total crack length.
    const val MOST_FRACTURES = 3
    const val MOST_LENGTH = 20.0

    // How long a fracture takes to spread, and a shard to fly.
    const val CRACK_MS = 250L
    const val FLY_MS = 250L

    // Most a shard turns on its way.
    const val SPIN = 0.35

    // How long a leaving line takes to fly back home.
    const val RETURN_MS = 200L

    // How long a closing takes to heal.
    const val HEAL_MS = 200L

    /** How far from the border of its petal a break is kept. */
    const val EDGE = 0.15

    /** Size of the cells a tap position is rounded to for the seed. */
    const val GRID = 0.05

    /** How far the arms of a full fracture reach. */
    const val REACH = 1.4

    /** How many spots every shard outline is sampled with. */
    const val POINTS = 48

    /** The unit square, walked around its border. */
    private val SQUARE = buildList {
        repeat(16) { add(Point(1.0, it / 16.0)) }
        repeat(4) { add(Point(1.0 - it / 4.0, 1.0)) }
        repeat(16) { add(Point(0.0, 1.0 - it / 16.0)) }
        repeat(4) { add(Point(it / 4.0, 0.0)) }
    }

    // Everything is decided by a seed: the same tap always breaks the same way.
    private const val TAU = 2 * PI
    /**
     * The FNV-1a 64-bit offset basis and prime. The basis lies above Long.MAX_VALUE, so it is
     * written as its signed value.
     */
    private val FNV_BASIS: Long = -3750763034362895579L
    private const val FNV_PRIME = 1099511628211L

    // SplitMix64 constants, and a salt so the shard spins differ from the cuts.
    private const val SPIN_SALT = 0x5deece66dL
    /**
     * Written as signed values, because Kotlin Long literals cannot pass Long.MAX_VALUE.
     */
    private val GOLDEN: Long = -7046029254386353131L
    private val MIX_1: Long = -4658895280553007687L
    private val MIX_2: Long = -7723592293110705685L

    data class Point(val x: Double, val y: Double)

    /** A line that was broken open: where, when and with which seed. */
    data class Break(
        val line: String,
        val at: Long,
        val u: Double,
        val v: Double,
        val seed: Long,
        /** How far the bud had already grown when this break began. */
        val budFrom: Double = 0.0,
        /** Opened whole at once, without motion. */
        val plain: Boolean = false,
    )

    data class State(
        /** The line that is open, or opening, or closing. */
        val open: Break? = null,
        /** A line that was open before and is flying back home. */
        val leaving: Break? = null,
        val leftAt: Long = 0L,
        /** How far the leaving line had flown when it started back. */
        val leftFrom: Double = 0.0,
        val pane: Pane = Pane(),
        /** When the open line started to close, or null. */
        val closing: Long? = null,
        /** The flight at the moment the closing began. */
        val closeFrom: Double = 0.0,
        val closeBud: Double = 0.0,
    ) {
        /**
         * A closing line still has open set but is not isOpen, so a tap on it reopens it instead
         * of closing it again.
         */
        val isOpen: Boolean get() = open != null && closing == null
    }

    /**
     * One straight piece of a crack. It starts to show once the spread passes
     * [from], and is whole at [to].
     */
    data class Crack(val x1: Double, val y1: Double, val x2: Double, val y2: Double, val from: Double, val to: Double) {

        val length: Double get() = hypot(x2 - x1, y2 - y1)

        /** The part of this crack that shows at spread [p], or null before it starts. */
        fun at(p: Double): Crack? {
            if (p <= from) return null
            // A crack with no spread of its own shows whole as soon as it starts, instead of
            // dividing by zero.
            if (to <= from) return this

            // With from 0.2, to 0.6 and p 0.4, half of the crack shows.
            val t = ((p - from) / (to - from)).coerceAtMost(1.0)
            if (t >= 1.0) return this

            return copy(x2 = x1 + (x2 - x1) * t, y2 = y1 + (y2 - y1) * t)
        }
    }

    /** The cracks of one tap, and when it happened. */
    data class Fracture(val at: Long, val cracks: List<Crack>) {
        val length: Double get() = cracks.sumOf { it.length }
    }

    /** The fractures on the glass, in the order they were made. */
    data class Pane(val fractures: List<Fracture> = emptyList()) {
        val whole: Boolean get() = fractures.isEmpty()
        val length: Double get() = fractures.sumOf { it.length }
    }

    /** A point on the border of a polygon: along edge [edge], at fraction [at] of it. */
    data class Spot(val edge: Int, val at: Double)

    /**
     * One piece of a broken petal: its [outline] in the petal's unit square, spots
     * along it at [home] and on the square at [cell], the point it [broke] from,
     * and how much it turns while flying.
     */
    data class Shard(
        val outline: List<Point>,
        val home: List<Spot>,
        val cell: List<Spot>,
        val broke: Point,
        val spin: Double,
    )

    // Ease-out, so the glass looks like someone let go of it.
    fun ease(x: Double): Double {
        val t = x.coerceIn(0.0, 1.0)
        /**
         * At x = 0.5 this gives 0.875.
         */
        return 1 - (1 - t).pow(3)
    }

    // A crack snaps in: most of its spread happens in its first frames.
    fun spread(elapsed: Long): Double {
        val t = (elapsed.toDouble() / CRACK_MS).coerceIn(0.0, 1.0)
        // At half of CRACK_MS the spread is already 0.75.
        return 1 - (1 - t) * (1 - t)
    }

    private class Mix(private var state: Long) {
        fun next(): Double {
            state += GOLDEN
            var z = state
            z = (z xor (z ushr 30)) * MIX_1
            z = (z xor (z ushr 27)) * MIX_2
            val z2 = z xor (z ushr 31)
            // The top 53 bits divided by 2^53, so every result is exact as a Double and lies in
            // [0, 1).
            return (z2 ushr 11).toDouble() / (1L shl 53)
        }

        fun between(a: Double, b: Double): Double = a + (b - a) * next()
    }

    /** The seed of a tap: the line, and the grid cell it landed in. */
    fun seed(line: String, x: Double, y: Double): Long {
        // FNV-1a over the char codes. The -1 keeps the end of the line apart from the cell
        // numbers. Taps in the same GRID cell get the same seed: x at 0.12 and at 0.14 both land
        // in cell 2.
        var h = FNV_BASIS
        for (c in line) {
            h = eat(h, c.code.toLong())
        }
        h = eat(h, -1L)
        h = eat(h, floor(x / GRID).toLong())
        h = eat(h, floor(y / GRID).toLong())
        return h
    }

    private fun eat(state: Long, value: Long): Long = (state xor value) * FNV_PRIME

    private fun far(x: Double, y: Double, p: Point): Double = hypot(p.x - x, p.y - y)

    /**
     * A fracture grown from ([x], [y]): arms out from the tap, branches off some of
     * them, and two rings across the arms. Each crack's timing is its distance from
     * the tap, as a fraction of the farthest.
     */
    fun fracture(seed: Long, x: Double, y: Double, at: Long, size: Double = 1.0): Fracture {
        val mix = Mix(seed)
        val reach = REACH * size
        // A full fracture has 6 to 8 arms, and a smaller one has 4 or 5.
        val arms = if (size >= 1.0) 6 + (mix.next() * 3).toInt() else 4 + (mix.next() * 2).toInt()
        val angle = mix.next() * TAU

        val armPaths = ArrayList<List<Point>>(arms)
        repeat(arms) { a ->
            val base = (a + (mix.next() - 0.5) * 0.5) * TAU / arms + angle

            val length = reach * mix.between(0.55, 1.0)
            // 4 to 6 joints, so each arm path has 5 to 7 points.
            val joints = 4 + (mix.next() * 3).toInt()

            val path = mutableListOf(Point(x, y))
            var bearing = base
            var px = x
            var py = y
            repeat(joints) {
                bearing += (mix.next() - 0.5) * 0.4
                val step = length / joints * mix.between(0.75, 1.25)

                // The bearing is clockwise from up and y grows downward, hence the minus on the
                // cosine.
                px += sin(bearing) * step
                py -= cos(bearing) * step

                path.add(Point(px, py))
            }
            armPaths.add(path)
        }

        // Each arm, segment by segment: a segment starts at the distance of its near end.
        val drawn = ArrayList<Crack>()
        for (path in armPaths) {
            for (i in 0 until path.size - 1) {
                // A segment's to is the larger of its two end distances, so it is never below
                // from, even where an arm bends back toward the tap.
                drawn.add(
                    Crack(
                        path[i].x,
                        path[i].y,
                        path[i + 1].x,
                        path[i + 1].y,
                        from = far(x, y, path[i]),
                        to = maxOf(far(x, y, path[i]), far(x, y, path[i + 1])),
                    ),
                )
            }
        }

        // A branch off about a third of the arms, turned away from the arm at a joint.
        for (path in armPaths) {
            if (mix.next() >= 0.35) continue

            // k + 1 runs from 1 to path.size - 2, so a branch starts at an inner joint, never at
            // the tap or the tip. Paths have at least five points, so this range is never empty.
            val k = (mix.next() * (path.size - 2)).toInt().coerceAtMost(path.size - 3)
            val site = path[k + 1]

            val parent = Point(path[k + 1].x - path[k].x, path[k + 1].y - path[k].y)

            val bearing =
                atan2(parent.x, -parent.y) + (if (mix.next() < 0.5) -1 else 1) * mix.between(0.35, 0.8)

            val length = mix.between(0.12, 0.25) * reach

            val tip = Point(site.x + sin(bearing) * length, site.y - cos(bearing) * length)

            drawn.add(
                Crack(
                    site.x,
                    site.y,
                    tip.x,
                    tip.y,
                    from = far(x, y, path[k + 1]),
                    to = maxOf(far(x, y, path[k + 1]), far(x, y, tip)),
                ),
            )
        }

        // Two rings across the arms, one near and one farther out.
        for (radius in listOf(0.28, 0.62)) {
            val r = reach * radius * mix.between(0.85, 1.15)

            val ring = armPaths.map { path -> along(path, x, y, r) }
            for (a in armPaths.indices) {
                val b = (a + 1) % armPaths.size

                // Some links of the ring are left out.
                val leftOut = mix.next() < 0.3
                val from = ring[a] ?: continue
                val to = ring[b] ?: continue
                if (leftOut) continue

                drawn.add(
                    Crack(
                        from.x,
                        from.y,
                        to.x,
                        to.y,
                        from = r,
                        to = r + reach * 0.12,
                    ),
                )
            }
        }

        // Timings become fractions of the latest one.
        val scale = drawn.maxOf { it.to }
        val scaled = drawn.map { it.copy(from = it.from / scale, to = it.to / scale) }

        return Fracture(at, scaled)
    }

    /** The point of an arm exactly at distance [r] of the touch, or null if it does not go that far. */
    private fun along(path: List<Point>, x: Double, y: Double, r: Double): Point? {
        for (i in 0 until path.size - 1) {
            val near = hypot(path[i].x - x, path[i].y - y)
            val far = hypot(path[i + 1].x - x, path[i + 1].y - y)
            // far > near takes only segments that move outward and keeps the division off zero.
            // The first crossing wins.
            if (near <= r && far >= r && far > near) {
                val t = (r - near) / (far - near)
                return Point(
                    path[i].x + (path[i + 1].x - path[i].x) * t,
                    path[i].y + (path[i + 1].y - path[i].y) * t,
                )
            }
        }
        return null
    }

    fun crack(pane: Pane, fracture: Fracture): Pane {
        if (pane.fractures.size >= MOST_FRACTURES) return pane

        var budget = MOST_LENGTH - pane.length
        val kept = ArrayList<Crack>()

        // Taken in order of growth until the length budget runs out.
        for (crack in fracture.cracks.sortedBy { it.from }) {
            // This stops at the first crack that does not fit instead of skipping it, so the kept
            // cracks are exactly the ones that grow first.
            if (crack.length > budget) break
            kept.add(crack)
            budget -= crack.length
        }

        // A full pane, or a fracture with no crack that fits the budget, leaves the pane
        // unchanged.
        if (kept.isEmpty()) return pane

        return Pane(pane.fractures + fracture.copy(cracks = kept))
    }

    /**
     * A tap on [line] at ([x], [y]), landing at ([u], [v]) in its petal. Tapping the
     * open line again closes it. Without [motion] the line opens whole at once.
     */
    fun tap(
        state: State,
        line: String,
        x: Double,
        y: Double,
        u: Double,
        v: Double,
        now: Long,
        motion: Boolean = true,
    ): State {
        val open = state.open
        if (state.isOpen && open?.line == line) return close(state, now, motion)

        val seed = seed(line, x, y)
        val growth = Point(u.coerceIn(EDGE, 1 - EDGE), v.coerceIn(EDGE, 1 - EDGE))

        if (!motion) {
            // Without motion the state starts over, dropping any leaving line and any pane.
            return State(
                open =
                    Break(
                        line,
                        now,
                        growth.x,
                        growth.y,
                        seed,
                        budFrom = 1.0,
                        plain = true,
                    ),
            )
        }

        val flight = flight(state, now)
        val bud = bud(state, now)

        // Tapping the line that is closing opens it again from where it got to.
        if (state.closing != null && open != null && open.line == line) {
            val reopened =
                Break(
                    open.line,
                    now - BREAK_MS - flownFor(flight),
                    open.u,
                    open.v,
                    open.seed,
                    budFrom = if (flight < 1.0) ((bud - flight) / (1 - flight)).coerceIn(0.0, 1.0) else 0.0,
                    plain = false,
                )
            return State(
                open = reopened,
                leaving = state.leaving,
                leftAt = state.leftAt,
                leftFrom = state.leftFrom,
                pane = crack(Pane(), fracture(seed, x, y, now)),
            )
        }

        // The new line's bud starts from the previous line's bud at this moment.
        val opened = Break(line, now, growth.x, growth.y, seed, budFrom = bud, plain = false)

        // A line that was still out flies back home while the new one opens.
        val leaving = if (open != null && flight > 0.0) open else null

        val pane =
            if (state.isOpen) {
                // A tap on an open pane adds a smaller fracture to it.
                crack(state.pane, fracture(seed, x, y, now, size = LATER))
            } else {
                crack(Pane(), fracture(seed, x, y, now))
            }

        // Only one line can be leaving at a time, so a line that was already leaving before this
        // tap is dropped.
        return State(
            open = opened,
            leaving = leaving,
            leftAt = now,
            leftFrom = if (leaving != null) flight else 0.0,
            pane = pane,
        )
    }

    /** How long a flight takes to get [out] of the way: the inverse of [ease]. */
    private fun flownFor(out: Double): Long = (FLY_MS * (1 - (1 - out.coerceIn(0.0, 1.0)).pow(1.0 / 3.0))).toLong()

    /** Closes the open line: with motion it flies back home and the pane heals. */
    fun close(state: State, now: Long, motion: Boolean = true): State {
        // With nothing open, this returns an empty state, which also drops any leaving line.
        val open = state.open ?: return State()

        // Already closing.
        if (state.closing != null) return state

        // Without motion, or opened plain, it is gone at once.
        if (!motion || open.plain) return State()

        return state.copy(
            closing = now,
            closeFrom = flight(state, now),
            closeBud = bud(state, now),
        )
    }

    /** Drops what has finished: a healed closing, or a leaving line that is home. */
    fun settle(state: State, now: Long): State {
        val closing = state.closing
        if (closing != null && now - closing >= HEAL_MS) return State()

        // A leaving line is kept for HEAL_MS after leftAt.
        if (state.leaving != null && now - state.leftAt >= HEAL_MS) {
            return state.copy(leaving = null, leftAt = 0L, leftFrom = 0.0)
        }

        return state
    }

    /** Whether anything still moves at [now]. */
    fun moving(state: State, now: Long): Boolean {
        // This stays true until settle drops the closing or leaving line.
        if (state.closing != null || state.leaving != null) return true

        if (state.pane.fractures.any { now - it.at < CRACK_MS }) return true

        val open = state.open

        // A plain break does not move.
        if (open == null || open.plain) return false

        // A break moves through the wait and the flight: 420 ms.
        return now - open.at < BREAK_MS + FLY_MS
    }

    /** Whether the open petal shows broken yet. */
    fun broken(state: State, now: Long): Boolean {
        val open = state.open ?: return false
        if (open.plain) return true
        // While closing, the petal shows broken only if the shards had left home when the closing
        // began.
        if (state.closing != null) return state.closeFrom > 0.0
        return now - open.at >= BREAK_MS
    }

    /** How far the shards have flown: 0 at home, 1 in their places. */
    fun flight(state: State, now: Long): Double {
        val open = state.open ?: return 0.0
        val closing = state.closing
        if (closing != null) {
            // Falls from closeFrom to 0 over HEAL_MS.
            return state.closeFrom * (1 - ease((now - closing).toDouble() / HEAL_MS))
        }
        if (open.plain) return 1.0
        // Before BREAK_MS has passed, the argument is negative and ease holds it at 0.
        return ease(((now - open.at - BREAK_MS).toDouble() / FLY_MS))
    }

    /** How far the leaving line still is from home. */
    fun returning(state: State, now: Long): Double {
        if (state.leaving == null) return 0.0
        return state.leftFrom * (1 - ease((now - state.leftAt).toDouble() / RETURN_MS))
    }

    /** How far the open line's bud has grown. */
    fun bud(state: State, now: Long): Double {
        val open = state.open ?: return 0.0

        val closing = state.closing
        if (closing != null) {
            return state.closeBud * (1 - ease((now - closing).toDouble() / HEAL_MS))
        }

        if (open.plain) return 1.0
        return open.budFrom + (1 - open.budFrom) * flight(state, now)
    }

    fun strength(state: State, now: Long): Double = when {
        state.pane.whole -> 0.0
        // Fades from 1 to 0 over HEAL_MS.
        state.closing != null -> 1 - ease((now - state.closing).toDouble() / HEAL_MS)
        else -> 1.0
    }

    /** The cracks showing at [now], each grown as far as its fracture has spread. */
    fun cracks(state: State, now: Long): List<Crack> {
        if (state.pane.whole) return emptyList()

        val heal = strength(state, now)
        if (heal <= 0.0) return emptyList()

        val visible = ArrayList<Crack>()

        // Each fracture spreads on its own clock, from its own moment.
        for (fracture in state.pane.fractures) {
            // The spread is scaled by the heal, so while closing, the cracks draw back in the
            // reverse order of their growth.
            val clock = spread(now - fracture.at) * heal
            for (crack in fracture.cracks) {
                val grown = crack.at(clock) ?: continue
                visible.add(grown)
            }
        }

        return visible
    }

    /**
     * Where ([x], [y]) falls in [w], as a point of its unit square: x from the inner
     * to the outer radius, y along the sweep. Kept off the border by [EDGE].
     */
    fun within(w: Rose.Wedge, x: Double, y: Double): Point {
        // A ring with no width puts the point midway.
        val radial = if (w.outer > w.inner) (hypot(x, y) - w.inner) / (w.outer - w.inner) else 0.5
        val sweep = Rose.sweep(w.start, x, y)
        val angular = when {
            w.span <= 0.0 -> 0.5
            sweep <= w.span -> sweep / w.span
            // Outside the wedge: the nearer side takes it.
            sweep > w.span + (TAU - w.span) / 2 -> 0.0
            else -> 1.0
        }
        // Touches outside the wedge are clamped into the square as well.
        return Point(radial.coerceIn(EDGE, 1 - EDGE), angular.coerceIn(EDGE, 1 - EDGE))
    }

    /** A point of the unit square of [w], on screen. */
    fun map(w: Rose.Wedge, p: Point): Point {
        val r = w.inner + (w.outer - w.inner) * p.x
        val from = w.from(r)
        val to = w.to(r)
        val (px, py) = Rose.point(r, from + (to - from) * p.y)
        return Point(px, py)
    }

    /** Cuts the unit square into [count] pieces, all meeting at the break ([u], [v]). */
    fun pieces(u: Double, v: Double, count: Int, seed: Long): List<List<Point>> {
        require(count >= 1) { "A petal breaks into at least one piece" }
        if (count == 1) return listOf(SQUARE)

        val broke = Point(u.coerceIn(EDGE, 1 - EDGE), v.coerceIn(EDGE, 1 - EDGE))
        val mix = Mix(seed)
        val n = SQUARE.size

        // The angle of every corner as seen from the break, unwrapped so it keeps growing.
        val angles = DoubleArray(n + 1)
        var last = atan2(SQUARE[0].y - broke.y, SQUARE[0].x - broke.x)
        angles[0] = last
        for (i in 1..n) {
            val p = SQUARE[i % n]
            val now = atan2(p.y - broke.y, p.x - broke.x)
            // Each step adds the turn from the last corner, wrapped into [-π, π). The break is
            // kept strictly inside the square and the border runs counterclockwise around it, so
            // angles[n] ends exactly TAU above angles[0] and every cut angle below falls on some
            // edge.
            angles[i] = angles[i - 1] + (now - last + PI).mod(TAU) - PI
            last = now
        }

        // Evenly spaced cuts, each shaken a little.
        val offset = mix.next()
        // Cut i sits at slot i, moved by up to ±0.3 of a slot, and all cuts share one offset. The
        // jitter stays under one slot, so no two cuts swap or meet, and the sort only undoes the
        // wrap past count.
        val cuts = List(count) { i -> (i + (mix.next() - 0.5) * 0.6 + offset).mod(count.toDouble()) }.sorted()

        // Where each cut leaves the border: the edge it crosses, and the point.
        val ends = cuts.map { cut ->
            val angle = angles[0] + cut * TAU / count
            // This is the first edge whose far corner lies past the cut angle. n - 1 only catches
            // rounding at the very end of the turn.
            val edge = (0 until n).firstOrNull { angle < angles[it + 1] } ?: (n - 1)
            val a = SQUARE[edge]
            val b = SQUARE[(edge + 1) % n]
            val c = cos(angle)
            val s = sin(angle)
            val dx = b.x - a.x
            val dy = b.y - a.y
            // The ray from the break along the angle meets the edge at fraction t. A near-zero
            // cross product means the two run parallel, and then the edge's start is taken.
            val den = c * dy - s * dx
            val t = if (abs(den) < 1e-12) {
                0.0
            } else {
                (-(c * (a.y - broke.y) - s * (a.x - broke.x)) / den).coerceIn(0.0, 1.0)
            }
            edge to Point(a.x + dx * t, a.y + dy * t)
        }

        return ends.indices.map { i ->
            val (edge, start) = ends[i]
            val (nextEdge, end) = ends[(i + 1) % count]
            // The last piece runs from the last cut past the end of SQUARE to the first cut, so
            // its corners are counted on to nextEdge + n and read modulo n. When a cut and the
            // next one share an edge, the range is empty and the piece is a triangle.
            val stop = if (i == count - 1) nextEdge + n else nextEdge
            buildList {
                add(broke)
                add(start)
                for (k in edge + 1..stop) add(SQUARE[k % n])
                add(end)
            }
        }
    }

    /** The shards of a petal broken at ([u], [v]), each matched to the square it lands as. */
    fun shards(u: Double, v: Double, count: Int, seed: Long): List<Shard> {
        // Salted so the spins are not the same numbers that pieces() draws for its cuts from
        // Mix(seed).
        val mix = Mix(seed xor SPIN_SALT)
        val broke = Point(u.coerceIn(EDGE, 1 - EDGE), v.coerceIn(EDGE, 1 - EDGE))
        // The 40 corners of SQUARE fit within the POINTS spots that spots() requires.
        val cellSpots = spots(SQUARE, POINTS)
        val cellFlat = flat(SQUARE, cellSpots)
        return pieces(u, v, count, seed).map { outline ->
            val home = spots(outline, POINTS)
            // Start the square's spots where they best line up with the piece's.
            val shift = turn(flat(outline, home), cellFlat)
            // Spot i of the piece is paired with spot i + shift of the square. at() blends the two
            // index by index, so this pairing decides which part of the piece becomes which part
            // of the square.
            val cell = List(POINTS) { cellSpots[(it + shift) % POINTS] }
            Shard(outline, home, cell, broke, mix.between(-SPIN, SPIN))
        }
    }

    /** [count] spots around [polygon], at least one per corner, the rest shared by edge length. */
    fun spots(polygon: List<Point>, count: Int): List<Spot> {
        val n = polygon.size
        require(count >= n) { "At least one spot for each corner" }

        val lengths = DoubleArray(n) { i ->
            val j = (i + 1) % n
            hypot(polygon[j].x - polygon[i].x, polygon[j].y - polygon[i].y)
        }
        val total = lengths.sum()
        val spare = count - n
        val shares = DoubleArray(n) { if (total > 0.0) lengths[it] / total * spare else spare.toDouble() / n }
        // Each edge gets one spot at its own corner, plus the whole part of its share. The
        // leftovers go by largest remainder. For sides 3, 4 and 5 with count 5, the shares 0.5,
        // 0.67 and 0.83 give 1, 1, 1, and the last two edges then get one more each: 1, 2, 2.
        val per = IntArray(n) { floor(shares[it]).toInt() + 1 }

        // What rounding left over goes to the edges that lost the most.
        var left = count - per.sum()
        for (i in (0 until n).sortedByDescending { shares[it] - floor(shares[it]) }) {
            if (left <= 0) break
            per[i]++
            left--
        }

        return buildList {
            for (edge in 0 until n) {
                // The first spot of every edge is at 0, on its corner, so every corner of the
                // polygon is kept exactly.
                for (k in 0 until per[edge]) add(Spot(edge, k.toDouble() / per[edge]))
            }
        }
    }

    private fun flat(polygon: List<Point>, spots: List<Spot>): List<Point> = spots.map { spot ->
        val a = polygon[spot.edge]
        val b = polygon[(spot.edge + 1) % polygon.size]
        Point(a.x + (b.x - a.x) * spot.at, a.y + (b.y - a.y) * spot.at)
    }

    /** The [spots] of [polygon] on screen, with the polygon mapped into [w]. */
    fun place(polygon: List<Point>, spots: List<Spot>, w: Rose.Wedge): List<Point> =
        flat(polygon.map { map(w, it) }, spots)

    fun homeOf(shard: Shard, home: Rose.Wedge): List<Point> = place(shard.outline, shard.home, home)

    fun cellOf(shard: Shard, cell: Rose.Wedge): List<Point> = place(SQUARE, shard.cell, cell)

    /** The shift of [b] that best lines it up with [a], both centred and scaled alike. */
    private fun turn(a: List<Point>, b: List<Point>): Int {
        val n = a.size

        fun norm(points: List<Point>): List<Point> {
            val c = centroid(points)
            // Centred and scaled by the root-mean-square distance, so only the shape decides the
            // match. A spread of zero is left at scale 1.
            val spread = sqrt(points.sumOf { (it.x - c.x).pow(2) + (it.y - c.y).pow(2) } / n).takeIf { it > 0.0 } ?: 1.0
            return points.map { Point((it.x - c.x) / spread, (it.y - c.y) / spread) }
        }

        val p = norm(a)
        val q = norm(b)
        var best = Double.MAX_VALUE
        var shift = 0
        for (k in 0 until n) {
            var cost = 0.0
            for (i in 0 until n) {
                val o = q[(i + k) % n]
                cost += (p[i].x - o.x).pow(2) + (p[i].y - o.y).pow(2)
            }
            // Only a clearly lower cost replaces the best, so ties keep the smallest shift.
            if (cost < best - 1e-12) {
                shift = k
                best = cost
            }
        }
        return shift
    }

    fun centroid(points: List<Point>): Point =
        Point(points.sumOf { it.x } / points.size, points.sumOf { it.y } / points.size)

    /**
     * A shard at [t] of its way from [home] to [cell]: its centre travels straight,
     * pushed out from the break by [push] midway, while its shape changes late and
     * it turns by its spin.
     */
    fun at(shard: Shard, home: Rose.Wedge, cell: Rose.Wedge, t: Double, push: Double): List<Point> {
        val from = homeOf(shard, home)
        // The ends return exact shapes, with no rounding from the blend.
        if (t <= 0.0) return from
        val to = cellOf(shard, cell)
        if (t >= 1.0) return to

        val a = centroid(from)
        val b = centroid(to)
        // The shape blends by t³. At t = 0.5 it is only 12.5% of the way to the square, while the
        // centre is already half way.
        val morph = t * t * t
        val broke = map(home, shard.broke)
        val dx = a.x - broke.x
        val dy = a.y - broke.y
        val away = hypot(dx, dy)
        // sin(πt) is 0 at both ends and 1 at t = 0.5, so the push and the turn peak midway and the
        // shard lands unturned.
        val arc = sin(PI * t)
        val cx = a.x + (b.x - a.x) * t + (if (away > 0.0) dx / away * push * arc else 0.0)
        val cy = a.y + (b.y - a.y) * t + (if (away > 0.0) dy / away * push * arc else 0.0)
        val c = cos(shard.spin * arc)
        val s = sin(shard.spin * arc)

        return from.indices.map { i ->
            val ox = from[i].x - a.x + (to[i].x - b.x - (from[i].x - a.x)) * morph
            val oy = from[i].y - a.y + (to[i].y - b.y - (from[i].y - a.y)) * morph
            Point(cx + ox * c - oy * s, ox * s + cy + oy * c)
        }
    }

    /**
     * Which shard goes to each of [places]: shards in order of the way they leave
     * the break, turned to best match the places' directions.
     */
    fun assign(shards: List<Shard>, home: Rose.Wedge, places: List<Rose.Wedge>): List<Int> {
        require(shards.size == places.size) { "One shard for each place" }
        val n = shards.size
        if (n == 0) return emptyList()

        // The shorter way around between two angles.
        fun apart(a: Double, b: Double): Double {
            val d = abs(a - b).mod(TAU)
            return min(d, TAU - d)
        }

        // Which way each shard leaves the break, clockwise from up.
        val heading = shards.map { shard ->
            val broke = map(home, shard.broke)
            val c = centroid(homeOf(shard, home))
            // Clockwise from up with y growing downward, in [0, TAU).
            atan2(c.x - broke.x, -(c.y - broke.y)).mod(TAU)
        }
        val order = heading.indices.sortedBy { heading[it] }
        val middles = places.map { it.middle.mod(TAU) }

        var best = Double.MAX_VALUE
        var shift = 0
        for (k in 0 until n) {
            // The shards keep their order around the break. Only the rotation of that order is
            // chosen: the one whose headings are closest in total to the middles of the places.
            val cost = (0 until n).sumOf { apart(heading[order[(it + k) % n]], middles[it]) }
            if (cost < best - 1e-12) {
                shift = k
                best = cost
            }
        }
        // Entry i is the index of the shard that goes to place i.
        return List(n) { order[(it + shift) % n] }
    }

    /**
     * The hub is at least a quarter of the radius.
     */
    fun hub(m: Rose.Measures): Double = max(m.hub, m.radius / 4)

    /** Where the ring of places starts. */
    fun ringInner(m: Rose.Measures): Double = hub(m) + 2 * m.gap + m.radius * 0.18 + 4 * m.gap

    /** How many places fit around the ring. */
    fun ringSize(m: Rose.Measures): Int =
        floor((ringInner(m) + m.radius) * PI / m.arc).toInt().coerceIn(2, 10)

    /** The layout: petals around the hub, each reaching by its count, and the ring of places. */
    fun bloom(
        m: Rose.Measures,
        counts: List<Int>,
        most: Int,
        name: List<Rose.Size>,
        places: List<List<Rose.Size>>,
        alike: Int = 1,
    ): Rose.Layout {
        val core = hub(m)
        val inner = core + 2 * m.gap
        val outer = inner + m.radius * 0.18
        val petals = Rose.spans(counts.size).mapIndexed { i, (start, span) ->
            Rose.Wedge(start, span, inner, Rose.reach(counts[i], most, inner, inner + (outer - inner) * 0.4, outer), m.gap)
        }
        val ring = Rose.spans(places.size).map { (start, span) ->
            Rose.Wedge(start, span, ringInner(m), m.radius, m.gap)
        }
        val labels = Rose.labels(ring, places, m.pad, alike)
        return Rose.Layout(core, petals, petals.map { null }, ring, labels, Rose.hub(m, name).second)
    }

    /** What a touch at ([x], [y]) hits: the hub, a petal inside [ringInner], a place, or nothing. */
    fun hit(layout: Rose.Layout, ringInner: Double, x: Double, y: Double): Rose.Hit {
        val r = hypot(x, y)
        if (r <= layout.hub) return Rose.Hit.Center

        val n = layout.petals.size
        // Anything outside the hub and closer than ringInner counts as a petal, even past that
        // petal's own reach. With no petals, the touch falls through to the ring.
        if (r < ringInner && n > 0) {
            // Petals are centred on their angle, so the sweep starts half a petal back.
            return Rose.Hit.Petal(floor(Rose.sweep(-PI / n, x, y) / (TAU / n)).toInt().coerceIn(0, n - 1))
        }

        val place = layout.ring.indexOfFirst { it.contains(x, y) }
        return if (place >= 0) Rose.Hit.Place(place) else Rose.Hit.None
    }
}
