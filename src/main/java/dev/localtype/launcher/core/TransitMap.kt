/*
 * Lays out a set of lines, each with measured name and stop label sizes, as a subway map on a
 * screen of the given width and height. It returns the stop, label, touch-target and path
 * geometry, or null when nothing fits. layout first tries a radial arrangement around a central
 * hub for up to eight lines, and falls back to stacking the lines in two to four columns. The
 * radial search builds plans that give each line a spoke; place walks a plan and asks firstFit for
 * the shortest shape on each spoke that passes fits against the targets, label inks and path
 * segments already collected in a Placed. The winning radial plan is built around a hub at the
 * origin and then shifted so its bounds sit centred on the screen.
 */
package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Subway-map layout over measured glyph sizes. */
object TransitMap {
    /**
     * Lengths share the screen's units: target is the smallest touch-target edge, gap the
     * clearance between ink and neighbours, spacing a preferred stop step, circle the badge
     * diameter, hub the size of the hub's cleared square before gap is added, and unit the length
     * of one leg step in radial shapes.
     */
    data class Metrics(val target: Float, val gap: Float, val spacing: Float, val circle: Float,
        val hub: Float, val unit: Float)
    data class Size(val width: Float, val height: Float)
    data class Point(val x: Float, val y: Float)
    /**
     * Coordinates grow rightward and downward, so top is less than bottom for any box built here.
     */
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width get() = right - left
        val height get() = bottom - top

        /**
         * Edges must overlap by more than EPS, so boxes that only touch, or intrude by less than
         * EPS, count as apart.
         */
        fun overlaps(o: Box) = left < o.right - EPS && o.left < right - EPS &&
            top < o.bottom - EPS && o.top < bottom - EPS

        fun union(o: Box) = Box(min(left, o.left), min(top, o.top), max(right, o.right), max(bottom, o.bottom))

        fun shift(dx: Float, dy: Float) = Box(left + dx, top + dy, right + dx, bottom + dy)

        companion object {
            fun around(at: Point, width: Float, height: Float) =
                Box(at.x - width / 2, at.y - height / 2, at.x + width / 2, at.y + height / 2)
        }
    }

    enum class Side { LEFT, RIGHT, ABOVE, BELOW }

    data class Stop(val at: Point, val label: Box, val target: Box, val side: Side)
    data class Badge(val at: Point, val name: Box, val target: Box, val side: Side)
    /**
     * Radial routes hold a single polyline in paths, while a column route can hold one polyline
     * per column it spans.
     */
    data class Route(val paths: List<List<Point>>, val stops: List<Stop>, val badge: Badge)
    data class LineSize(val name: Size, val stops: List<Size>)
    enum class Kind { RADIAL, COLUMNS }
    /**
     * hub is null for column layouts.
     */
    data class Layout(val kind: Kind, val hub: Point?, val routes: List<Route>)

    /**
     * Indices 0 to 25 map to A to Z, and later ones to their one-based number, so 0 gives "A" and
     * 26 gives "27".
     */
    fun letter(index: Int): String = if (index < 26) ('A'.code + index).toChar().toString() else "${index + 1}"

    /**
     * Returns null for a non-positive screen or when neither arrangement fits, and an empty
     * network yields a radial layout with its hub at the screen centre.
     */
    fun layout(lines: List<LineSize>, width: Float, height: Float, m: Metrics): Layout? {
        if (width <= 0f || height <= 0f) return null
        if (lines.isEmpty()) return Layout(Kind.RADIAL, Point(width / 2, height / 2), emptyList())
        // The roomier step first, then the target step.
        val ladder = listOf(max(m.spacing, m.target), m.target).distinct()
        // Radial uses one spoke per line and there are eight spokes, so larger networks go
        // straight to columns.
        if (lines.size <= 8) {
            for (step in ladder) radial(lines, width, height, m, step)?.let { return it }
        }
        for (step in ladder) columns(lines, width, height, m, step)?.let { return it }
        return null
    }

    // Spokes are numbered clockwise from up.
    private const val UP = 0
    private const val DOWN = 4
    /**
     * This is the extra score charged to every radial plan except the first one tried.
     */
    private const val CLOCKWISE = 3 / 100f
    private const val EPS = 0.01f
    /**
     * This is the score added per change of direction in a route.
     */
    private const val BEND = 4 / 100f
    /**
     * Weight of a candidate's total leg length, which place divides by the screen's longer side.
     */
    private const val LEG = 5 / 100f
    /**
     * Default weight of margin imbalance while lines are being placed; the comparison between
     * whole plans uses CENTERED instead.
     */
    private const val EVEN = 35 / 100f
    private const val CENTERED = 1f
    // Spoke preference order on tall and on wide screens.
    private val TALL = listOf(UP, DOWN, 1, 5, 7, 3, 2, 6)
    private val WIDE = listOf(1, 5, 7, 3, UP, DOWN, 2, 6)

    /**
     * Rotates a spoke by eighths of a turn, and adding 8 keeps the sum non-negative for turns down
     * to -8, so 0.turn(-1) is 7.
     */
    private fun Int.turn(by: Int) = (this + by + 8) % 8
    /**
     * Spokes 0 and 4 are vertical, 2 and 6 are horizontal, and the odd spokes are diagonal.
     */
    private val Int.vertical get() = this % 4 == 0
    private val Int.horizontal get() = this % 4 == 2
    private val Int.diagonal get() = this % 2 == 1
    private fun Int.advance(p: Point, by: Float) =
        Point(p.x + DX[this] * by, p.y + DY[this] * by)

    // Tries each rotation of the screen's spokes over the lines, then a largest-first assignment,
    // and keeps the best-scoring placement; every plan after the first pays CLOCKWISE.
    private fun radial(lines: List<LineSize>, width: Float, height: Float, m: Metrics, step: Float): Layout? {
        val k = lines.size
        val free = if (height >= width) TALL else WIDE
        // Sorting the first k preferred spokes into clockwise order lets each rotation keep the
        // lines in index order around the hub.
        val spokes = free.take(k).sorted()
        val rotations = (0 until k).map { offset -> lines.indices.map { line -> line to listOf(spokes[(line + offset) % k]) } }
        // Lines with the most stops take the most preferred spokes.
        val ranked = lines.indices.sortedByDescending { lines[it].stops.size }
            .zip(free.take(k)).map { (line, spoke) -> line to listOf(spoke) }
        // Each plan is reordered into INNER placement order, and distinct then removes plans that
        // become identical after that sort.
        val plans = (rotations + listOf(ranked)).map { plan -> plan.sortedBy { INNER.indexOf(it.second.single()) } }.distinct()
        // Spoke sets whose lines get a trunk before their first stop.
        val disciplines: List<Set<Int>> = when {
            k <= 3 -> listOf(emptySet())
            k <= 6 -> listOf(emptySet(), setOf(UP, DOWN))
            else -> listOf(setOf(UP, DOWN), setOf(UP, DOWN, 1, 3, 5, 7))
        }
        // Reach is the number of units that fit in half the longer screen side and caps every leg
        // length; for example, a height of 800 with unit 24 gives ceil(16.67) = 17.
        val shapes = Shapes(ceil(max(width, height) / 2 / m.unit).toInt())
        var best: Placed? = null
        var bestScore = Float.MAX_VALUE
        fun consider(plan: Placed?, claim: Float) {
            plan ?: return
            // CENTERED counts hub-margin imbalance at full weight when whole plans are compared.
            val planScore = score(plan.bounds, Point(0f, 0f), width, height, CENTERED) + plan.bends * BEND + claim
            if (planScore < bestScore) {
                bestScore = planScore
                best = plan
            }
        }
        for ((index, order) in plans.withIndex()) {
            for (discipline in disciplines) {
                // A non-empty discipline is only tried when the plan puts some line on one of its
                // spokes, since otherwise no trunk would be added.
                val plan = if (discipline.isEmpty() || order.any { (_, d) -> d.single() in discipline }) place(lines,
                    order.map { (line, d) -> Entry(line, d, d.single() in discipline) }, width, height, m, step, shapes) else null
                consider(plan, if (index == 0) 0f else CLOCKWISE)
            }
            // The first plan index that yields any placement ends the search, so later rotations
            // only run when every earlier plan failed.
            if (best != null) break
        }
        // Small networks may also let every line try any spoke.
        if (best == null && k <= 4) {
            // Here lines are placed in index order, and each takes whichever unused spoke gives
            // the lowest loss.
            consider(
                place(lines, lines.indices.map { Entry(it, (0 until 8).toList(), false) },
                    width, height, m, step, shapes),
                CLOCKWISE
            )
        }
        val plan = best ?: return null
        // Moves the bounds to the screen centre; for example, bounds starting at -100 with width
        // 300 on a 400-wide screen give dx = 50 + 100 = 150, so they then span 50 to 350.
        val dx = (width - plan.bounds.width) / 2 - plan.bounds.left
        val dy = (height - plan.bounds.height) / 2 - plan.bounds.top
        val routes = plan.routes.sortedBy { it.first }.map { (_, route) -> route.shift(dx, dy) }
        // The hub started at the origin, so its final position is the shift itself.
        return Layout(Kind.RADIAL, Point(dx, dy), routes)
    }

    // A layout's rank, smaller wins: its larger extent relative to the screen plus the
    // weighted imbalance of the margins around the hub.
    private fun score(bounds: Box, hub: Point, width: Float, height: Float, even: Float = EVEN): Float {
        val west = hub.x - bounds.left
        val east = bounds.right - hub.x // east margin
        val north = hub.y - bounds.top // north margin
        val south = bounds.bottom - hub.y // south margin
        // For example, bounds 200 by 300 on a 400 by 800 screen give an extent of max(0.5, 0.375)
        // = 0.5; west 50 against east 150 with equal north and south margins adds 0.35 * 100 / 400
        // = 0.0875, for a score of 0.5875.
        val extent = max(bounds.width / width, bounds.height / height)
        val balance = even * (abs(west - east) / width + abs(north - south) / height)
        return extent + balance
    }

    /**
     * directions lists the spokes the line may take, and trunk asks for the first stop to be
     * pushed out by a trunk length.
     */
    private class Entry(val line: Int, val directions: List<Int>, val trunk: Boolean)

    // Places the lines in plan order, each on the best-scoring free spoke it allows.
    private fun place(lines: List<LineSize>, plan: List<Entry>, width: Float, height: Float,
        m: Metrics, step: Float, shapes: Shapes): Placed? {
        /**
         * Placement happens around a hub at the origin, and radial moves the result onto the
         * screen afterwards.
         */
        val hub = Point(0f, 0f)
        val placed = Placed(hub, m)
        val used = BooleanArray(8)
        val reach = shapes.reach
        for (entry in plan) {
            val size = lines[entry.line]
            // For example, gap 8, widest stop 100 and tallest stop 20 give a trunk of 12 + 100 +
            // 10 = 122.
            val trunk = if (entry.trunk) m.gap * 1.5f + (size.stops.maxOfOrNull { it.width } ?: 0f) +
                (size.stops.maxOfOrNull { it.height } ?: 0f) / 2 else 0f
            var bestLoss = Float.MAX_VALUE
            var pick: Candidate? = null
            for (direction in entry.directions) {
                // Each spoke carries at most one line.
                if (used[direction]) continue
                for (shape in shapes[direction]) {
                    val candidate = firstFit(shape, hub, direction, size, trunk, placed, width, height, reach, step, m) ?: continue
                    // The loss uses the default EVEN weight, adds the bend penalty, and charges
                    // leg length relative to the screen's longer side.
                    val loss = score(placed.bounds.union(candidate.bounds), hub, width, height) +
                        candidate.bends * BEND + candidate.legs * LEG / max(width, height)
                    if (loss < bestLoss) {
                        bestLoss = loss
                        pick = candidate
                    }
                }
            }
            // A line that fits nowhere fails the whole plan.
            pick ?: return null
            // Each later line is tested against this line's targets, inks and segments.
            placed.add(entry.line, pick)
            used[pick.direction] = true
        }
        return placed
    }

    // Tries the shape's leg options, lengthening the run with an extra leg until the candidate
    // fits; keeps the fit with the fewest total steps.
    private fun firstFit(shape: Shape, hub: Point, d: Int, size: LineSize, trunk: Float,
        placed: Placed, width: Float, height: Float, reach: Int, step: Float, m: Metrics): Candidate? {
        var quality = Int.MAX_VALUE
        var result: Candidate? = null
        for (offsets in shape.bends) {
            // This is the total leg units of the option; options are listed shortest first, so
            // once it reaches the best fit so far no later option can do better.
            val run = offsets.sumOf { it.second.toInt() }
            if (run >= quality) break
            // Only shapes with lead may add an extra leg in the run direction, up to reach units
            // long.
            val maxLeg = if (shape.lead) reach else 0
            if (maxLeg < 0) continue
            for (leg in 0..maxLeg) {
                val q = run + leg
                if (q >= quality) break
                // The extra leg points along the run direction and pushes the stops further out;
                // on a straight shape it simply extends the spoke.
                val bends = if (leg == 0) offsets else offsets + (shape.run to leg.toFloat())
                val c = candidate(hub, d, bends, shape.run, shape.side, size, step, trunk, m)
                // When the candidate and the placed lines together are too large for the screen, a
                // longer extra leg would only grow them, so lengthening stops here.
                if (placed.bounds.union(c.bounds).let { it.width > width + EPS || it.height > height + EPS }) {
                    // When a lone leg overflows even without an extra leg, the search returns the
                    // best fit so far and does not try the longer lone legs after it.
                    if (leg == 0 && offsets.size == 1) return result
                    break
                }
                // A collision is retried with a longer extra leg rather than ending the search.
                if (!fits(c, placed, width, height)) continue
                quality = q
                result = c
                break
            }
        }
        return result
    }

    /**
     * Dividing by this keeps a diagonal back-off equal to the badge radius in true length.
     */
    private val SQRT2 = sqrt(2f)

    // Unit steps for the eight spokes, clockwise from up (y grows downward).
    private val DX = intArrayOf(0, 1, 1, 1, 0, -1, -1, -1)
    /**
     * A diagonal move of by covers by times the square root of 2 in true length, because both DX
     * and DY are 1 in size.
     */
    private val DY = intArrayOf(-1, -1, 0, 1, 1, 1, 0, -1)
    // Order in which a plan's lines are placed, by spoke.
    internal val INNER = listOf(UP, DOWN, 1, 7, 3, 5, 2, 6)

    // Leg options before the run, the run's direction and its label side; lead allows an extra run leg.
    private class Shape(val bends: List<List<Pair<Int, Float>>>, val run: Int, val side: Side,
        val lead: Boolean = true) {
    }

    // The shapes of each spoke, built on first use.
    private class Shapes(val reach: Int) {
        /**
         * Each spoke's shape list is built once per Shapes, for its fixed reach.
         */
        private val made = arrayOfNulls<List<Shape>>(8)
        operator fun get(d: Int) = made[d] ?: shapes(d, reach).also { made[d] = it }
    }

    /**
     * The straight shapes come first, and their single empty leg option puts the stops directly on
     * the spoke.
     */
    private fun shapes(d: Int, reach: Int): List<Shape> = buildList {
        val levels = (1..reach).map { it.toFloat() }
        fun List<Float>.runs() = map { level -> listOf(d to level) }
        for (side in d.sides()) // straight out along the spoke
            add(Shape(listOf(emptyList()), d, side))
        if (d.vertical) {
            // A vertical spoke leaves with a leg of 1 to reach units along itself and then runs
            // along either neighbouring diagonal.
            for (turn in listOf(1, -1)) for (side in d.turn(turn).sides())
                add(Shape(levels.runs(), d.turn(turn), side))
        } else if (d.diagonal) {
            // A diagonal spoke's run turns vertical: upward if the spoke heads up, downward
            // otherwise.
            val run = if (DY[d] < 0) UP else DOWN
            for (side in run.sides()) add(Shape(levels.runs(), run, side))
        } else {
            for (turn in listOf(1, -1)) {
                val run = d.turn(turn)
                for (side in run.sides())
                    add(Shape(levels.runs(), run, side))
                // A horizontal spoke also gets two-leg hops that end in a vertical run; for
                // example, reach 2 gives the leg pairs (1,1), (1,2), (2,1) and (2,2).
                val upOrDown = if (DY[run] < 0) UP else DOWN
                // Two legs, along the spoke and then the diagonal, totalling 2..2*reach steps, shortest first.
                val hops = (2..reach*2).flatMap { lead ->
                    (1 until lead).filter { it <= reach && lead - it <= reach }.map { along ->
                        listOf(d to along.toFloat(), run to (lead - along).toFloat())
                    }
                }
                // Hop shapes set lead to false, so they never take an extra leg.
                for (side in upOrDown.sides()) add(Shape(hops, upOrDown, side, false))
            }
        }
    }

    // Labels go below or above a horizontal run, right or left of any other.
    private fun Int.sides(): List<Side> =
        if (horizontal) listOf(Side.BELOW, Side.ABOVE) else listOf(Side.RIGHT, Side.LEFT)

    /**
     * Builds one route on spoke d from the given legs and run, with its path points, stops, badge,
     * collision boxes and bend count, without checking whether it fits.
     */
    private fun candidate(hub: Point, d: Int, bends: List<Pair<Int, Float>>, run: Int, side: Side,
        size: LineSize, step: Float, trunk: Float, m: Metrics): Candidate {
        val centers = arrayListOf(hub)
        var tail = hub
        for ((direction, by) in bends) {
            tail = direction.advance(tail, by * m.unit)
            centers.add(tail)
        }
        val tallest = size.stops.maxOfOrNull { it.height } ?: 0f
        val widest = size.stops.maxOfOrNull { it.width } ?: 0f
        // A horizontal run spaces its stops by the widest label, any other run by the tallest.
        val advance = when {
            // For example, step 48, target 48, widest label 90 and gap 8 give max(48, 98) = 98.
            run.horizontal -> max(max(step, m.target), widest + m.gap)
            else -> max(step, tallest)
        }
        // Without legs the first stop also has to clear the hub.
        val first = if (bends.isEmpty()) max(advance * 0.75f, (m.hub + m.gap) / 2 + max(m.target, tallest) / 2)
            else advance * 0.75f
        // The first stop sits at least the trunk's length out.
        val span = max(trunk, first)
        val stops = size.stops.mapIndexed { index, stopSize ->
            val at = run.advance(tail, span + index * advance)
            val label = labelBox(at, stopSize, side, run, m)
            Stop(at, label, targetBox(at, label, side, m), side)
        }
        // The badge sits one step past the last stop; on a horizontal run its name reads outward.
        val offset = span + (size.stops.size - 1).coerceAtLeast(0) * advance + if (size.stops.isEmpty()) 0f else advance
        val end = run.advance(tail, offset)
        val nameSide = if (run.horizontal) { if (DX[run] > 0) Side.RIGHT else Side.LEFT } else side
        val badge = badge(end, size.name, nameSide, m)
        // The path ends on the badge circle's rim on the hub side, because turn(4) reverses the
        // run direction.
        centers.add(run.turn(4).advance(end, if (run.diagonal) m.circle / 2 / SQRT2 else m.circle / 2))
        val route = Route(listOf(centers), stops, badge)
        val targets = stops.map { it.target } + badge.target
        val inks = stops.map { it.label } + badge.name + Box.around(end, m.circle, m.circle)
        // Only the first segment starts at the hub, and fits lets two such segments share that
        // endpoint.
        val edges = centers.zipWithNext().mapIndexed { index, (a, b) -> Segment(a, b, index == 0) }
        // The bounds start at the hub point, so the hub is always inside them.
        var left = hub.x; var top = hub.y; var right = hub.x; var bottom = hub.y
        for (box in listOf(targets, inks)) for (rect in box) {
            left = min(left, rect.left); top = min(top, rect.top)
            right = max(right, rect.right); bottom = max(bottom, rect.bottom)
        }
        for (point in centers) {
            left = min(left, point.x); top = min(top, point.y)
            right = max(right, point.x); bottom = max(bottom, point.y)
        }
        // Bends counts direction changes across the legs and the run; for example, a hop from
        // spoke 2 gives the sequence 2, 3, 4, which is two bends, while a straight shape with an
        // extra leg gives 2, 2, which is none.
        return Candidate(route, d, (bends.map { it.first } + run).zipWithNext().count { it.first != it.second },
            bends.sumOf { it.second.toDouble() }.toFloat() * m.unit, targets, inks, edges, Box(left, top, right, bottom))
    }

    // The label's box beside its stop on the given side.
    private fun labelBox(at: Point, size: Size, side: Side, run: Int, m: Metrics): Box {
        // On a diagonal run a side label keeps at least half its height clear of the stop.
        val clear = if (run.diagonal) max(m.gap, size.height / 2 + m.gap / 2) else m.gap
        return when (side) {
            Side.RIGHT -> Box(at.x + clear, at.y - size.height / 2, at.x + clear + size.width, at.y + size.height / 2)
            Side.LEFT -> Box(at.x - clear - size.width, at.y - size.height / 2, at.x - clear, at.y + size.height / 2)
            Side.BELOW -> Box(at.x - size.width / 2, at.y + m.gap, at.x + size.width / 2, at.y + m.gap + size.height)
            Side.ABOVE -> Box(at.x - size.width / 2, at.y - m.gap - size.height, at.x + size.width / 2, at.y - m.gap)
        }
    }

    // The badge: its circle at the center and the name beside it; the touch target spans both.
    private fun badge(center: Point, name: Size, side: Side, m: Metrics): Badge {
        // Any side other than LEFT puts the name to the right of the circle.
        val radius = m.circle / 2
        val beside = if (side == Side.LEFT)
            Box(center.x - radius - m.gap - name.width, center.y - name.height / 2,
                center.x - radius - m.gap, center.y + name.height / 2)
        else Box(center.x + radius + m.gap, center.y - name.height / 2,
                center.x + radius + m.gap + name.width, center.y + name.height / 2)
        val extent = Box.around(center, m.circle, m.circle).union(beside)
        val reach = max(m.target, extent.height)
        // The target is centred on the badge, is at least target high, and is at least target wide
        // measured from the left edge of the circle and name.
        val target = Box(extent.left, center.y - reach / 2, max(extent.right, extent.left + m.target), center.y + reach / 2)
        return Badge(center, beside, target, side)
    }

    private class Segment(val a: Point, val b: Point, val fromHub: Boolean)
    /**
     * Holds the running collision state, which starts with only the hub's cleared square as both a
     * target and the bounds and then grows through add.
     */
    private class Placed(hub: Point, m: Metrics) {
        val hubBox = Box.around(hub, m.hub + m.gap, m.hub + m.gap)
        var bends = 0
        val targets = arrayListOf(hubBox)
        val inks = arrayListOf<Box>()
        val segments = arrayListOf<Segment>()
        var bounds = hubBox
        val routes = arrayListOf<Pair<Int, Route>>()
        fun add(line: Int, c: Candidate) {
            targets.addAll(c.targets)
            inks.addAll(c.inks)
            segments.addAll(c.segments)
            bounds = bounds.union(c.bounds)
            routes.add(line to c.route)
            bends += c.bends
        }
    }

    /**
     * bends is the number of direction changes, and legs is the total leg length in screen units.
     */
    private class Candidate(val route: Route, val direction: Int, val bends: Int, val legs: Float,
        val targets: List<Box>, val inks: List<Box>, val segments: List<Segment>, val bounds: Box)

    /**
     * Checks, in order, the screen size, target overlaps, label inks crossed by segments, and
     * segment crossings.
     */
    private fun fits(c: Candidate, placed: Placed, width: Float, height: Float): Boolean {
        if (max(placed.bounds.right, c.bounds.right) - min(placed.bounds.left, c.bounds.left) > width + EPS) return false
        if (max(placed.bounds.bottom, c.bounds.bottom) - min(placed.bounds.top, c.bounds.top) > height + EPS) return false
        /**
         * A candidate's targets must not overlap each other or any placed target, including the
         * hub square.
         */
        for (i in c.targets.indices) {
            for (j in i + 1 until c.targets.size) if (c.targets[i].overlaps(c.targets[j])) return false
            for (box in placed.targets) if (c.targets[i].overlaps(box)) return false
        }
        for (i in c.inks.indices) {
            // The last ink is the badge circle, which the candidate's own path ends on, so only
            // the other inks are checked against its own segments.
            if (i < c.inks.lastIndex) for (segment in c.segments) if (crosses(segment, c.inks[i])) return false
            for (segment in placed.segments) if (crosses(segment, c.inks[i])) return false
        }
        for (segment in c.segments) {
            for (ink in placed.inks) if (crosses(segment, ink)) return false
            for (other in placed.segments) {
                // Two segments that both leave the hub share the hub point, so they are not tested
                // against each other.
                if ((segment.fromHub && other.fromHub) || !intersects(segment, other)) continue
                return false
            }
        }
        return true
    }

    // Liang-Barsky clip: whether the segment enters the box shrunk by EPS.
    private fun crosses(s: Segment, box: Box): Boolean {
        // t0 and t1 bound the part of the segment, from 0 at a to 1 at b, that lies inside the
        // box.
        var t0 = 0f; var t1 = 1f
        val dx = s.b.x - s.a.x; val dy = s.b.y - s.a.y
        for ((p, q) in arrayOf(
            -dx to s.a.x - (box.left + EPS), dx to box.right - EPS - s.a.x,
            -dy to s.a.y - (box.top + EPS), dy to box.bottom - EPS - s.a.y
        )) if (p == 0f) {
            // A segment parallel to this edge and outside it can never enter the box.
            if (q < 0f) return false
        } else {
            val t = q / p
            // For entering edges t raises t0 and for leaving edges t lowers t1, and once the
            // interval empties the segment misses the box.
            if (p < 0f) { if (t > t1) return false; if (t > t0) t0 = t }
            else { if (t < t0) return false; if (t < t1) t1 = t }
        }
        return true
    }

    // Orientation of p relative to the line through a and b.
    private fun cross(a: Point, b: Point, p: Point) =
        (b.x - a.x).toDouble() * (p.y - a.y) - (b.y - a.y).toDouble() * (p.x - a.x)

    /**
     * Checks whether p lies in the box spanned by a and b, widened by EPS.
     */
    private fun within(a: Point, b: Point, p: Point) =
        min(a.x, b.x) - EPS <= p.x && p.x <= max(a.x, b.x) + EPS &&
            min(a.y, b.y) - EPS <= p.y && p.y <= max(a.y, b.y) + EPS

    // Proper crossing, or an endpoint lying on the other segment.
    private fun intersects(s: Segment, o: Segment): Boolean {
        val d1 = cross(o.a, o.b, s.a)
        val d2 = cross(o.a, o.b, s.b)
        val d3 = cross(s.a, s.b, o.a)
        val d4 = cross(s.a, s.b, o.b)
        // This tolerance is in cross-product units, which are squared lengths, and not in the EPS
        // length.
        val eps = 0.001
        if ((d1 > eps && d2 < -eps || d1 < -eps && d2 > eps) &&
            (d3 > eps && d4 < -eps || d3 < -eps && d4 > eps)) return true
        // A near-zero cross product means collinear, so the segments touch only if that endpoint
        // also lies within the other segment's span.
        return (abs(d1) <= eps && within(o.a, o.b, s.a)) || (abs(d2) <= eps && within(o.a, o.b, s.b)) ||
            (abs(d3) <= eps && within(s.a, s.b, o.a)) || (abs(d4) <= eps && within(s.a, s.b, o.b))
    }

    /**
     * Moves every point and box of the route by the same offset.
     */
    private fun Route.shift(dx: Float, dy: Float): Route {
        fun Point.move() = Point(x + dx, y + dy)
        fun Box.move() = shift(dx, dy)
        return Route(paths.map { it.map { p -> p.move() } },
            stops.map { Stop(it.at.move(), it.label.move(), it.target.move(), it.side) },
            badge.let { Badge(it.at.move(), it.name.move(), it.target.move(), it.side) })
    }

    // Stacks the lines in 2 to 4 columns of name and stop rows.
    private fun columns(lines: List<LineSize>, width: Float, height: Float, m: Metrics, step: Float): Layout? {
        // A line's name row (stop < 0) or one of its stop rows.
        class Row(val line: Int, val stop: Int, val height: Float)

        val half = m.circle / 2
        // cordon matches the distance a stop's target reaches back behind the stop in targetBox.
        val cordon = m.target / 4
        // fan is how far the column line sits right of its lane edge plus offset, which leaves
        // room for either the badge radius or the target's reach behind the line.
        val fan = max(half, cordon)
        val rows = arrayListOf<Row>()
        for ((line, size) in lines.withIndex()) {
            // For example, gap 8, target 48, circle 24 and a name 20 high give a name row 56 high.
            rows.add(Row(line, -1, m.gap + max(max(m.target, m.circle), size.name.height)))
            for (stop in size.stops.indices) rows.add(Row(line, stop, max(step, size.stops.maxOfOrNull { it.height } ?: 0f)))
        }
        // This is the widest lane content any single line needs, taken over its name row and its
        // stop labels.
        val span = lines.maxOf {
            max(m.gap + (fan + half) + it.name.width,
                max(m.gap + (it.stops.maxOfOrNull { s -> s.width } ?: 0f), m.target - cordon) + fan)
        }
        for (lanes in 2..4) {
            val lane = width / lanes
            // Adding lanes only makes them narrower, so once span no longer fits, columns give up.
            if (span > lane - m.gap + EPS) break
            fun heights(spans: List<Pair<Int, Int>>) = spans.map { (a, b) -> rows.subList(a, b).sumOf { it.height.toDouble() }.toFloat() }
            // The first rule lets a column end only at the end of the rows or before a name row,
            // which keeps lines whole; the second lets a column end at any stop row, so a name row
            // never ends a column.
            val terminals: List<(Int) -> Boolean> = listOf({ it == rows.size || rows[it].stop < 0 }, { rows[it - 1].stop >= 0 })
            // The first rule whose most balanced split fits the height wins, and if neither fits
            // the next lane count is tried.
            val spans = terminals.firstNotNullOfOrNull { terminal ->
                partition(rows.map { it.height }, lanes, terminal)?.takeIf { heights(it).max() <= height + EPS }
            } ?: continue
            // Centres the content in its lane, but never indents it by more than two gaps.
            val offset = ((lane - span) / 2).coerceIn(0f, m.gap * 2)
            // Centres the tallest column vertically.
            val slack = (height - heights(spans).max()) / 2
            val stops = lines.map { mutableListOf<Stop>() }
            val names = arrayOfNulls<Badge>(lines.size)
            val paths = lines.map { mutableListOf<List<Point>>() }
            for ((index, bounds) in spans.withIndex()) {
                val (start, end) = bounds
                // x is the column's vertical line, and stops, path points and badge centres all
                // sit on it.
                val x = index * lane + offset + fan
                var y = slack
                var cur: Point? = null
                var curLine = -1
                // Ends the open path one gap below the given stop.
                fun close(at: Point) {
                    cur?.let { paths[curLine].add(listOf(it, Point(x, at.y + m.gap))) }
                    cur = null
                }
                for (i in start until end) {
                    val r = rows[i]
                    if (r.stop < 0) {
                        // A new name row ends the previous line's path below that line's last
                        // stop.
                        stops.getOrNull(curLine)?.lastOrNull()?.let { close(it.at) }
                        val name = Point(x, y + m.gap + (r.height - m.gap) / 2)
                        // The badge centre is set in the part of the row below its top gap.
                        names[r.line] = badge(name, lines[r.line].name, Side.RIGHT, m)
                        cur = Point(x, name.y + half) // the path starts at the bottom of the badge circle
                        curLine = r.line
                    } else {
                        // A column that begins partway through a line starts that line's path at
                        // the top of the column.
                        if (curLine != r.line) { cur = Point(x, slack); curLine = r.line }
                        val anchor = Point(x, y + r.height / 2)
                        // Run 4 is down and not diagonal, so labels sit one gap right of the stop.
                        val label = labelBox(anchor, lines[r.line].stops[r.stop], Side.RIGHT, 4, m)
                        stops[r.line].add(Stop(anchor, label, targetBox(anchor, label, Side.RIGHT, m), Side.RIGHT))
                    }
                    y += r.height
                }
                stops.getOrNull(curLine)?.lastOrNull()?.let { close(it.at) }
            }
            // Every line has a name row and the spans cover every row, so each badge is set.
            return Layout(Kind.COLUMNS, null, lines.indices.map { Route(paths[it], stops[it], names[it]!!) })
        }
        return null
    }

    /**
     * The touch target reaches a quarter target behind the stop and is at least target in both
     * directions; for example, with target 48 on the right it starts 12 left of the stop and ends
     * at whichever is further of the label's right edge or 36 right of the stop.
     */
    private fun targetBox(at: Point, label: Box, side: Side, m: Metrics): Box {
        val reach = m.target / 4
        return when (side) {
            Side.RIGHT, Side.LEFT -> {
                val half = max(m.target, label.height) / 2
                if (side == Side.RIGHT) Box(at.x - reach, at.y - half, max(label.right, at.x - reach + m.target), at.y + half)
                else Box(min(label.left, at.x + reach - m.target), at.y - half, at.x + reach, at.y + half)
            }
            Side.BELOW, Side.ABOVE -> {
                val half = max(m.target, label.width) / 2
                if (side == Side.BELOW) Box(at.x - half, at.y - reach, at.x + half, max(label.bottom, at.y - reach + m.target))
                else Box(at.x - half, min(label.top, at.y + reach - m.target), at.x + half, at.y + reach)
            }
        }
    }

    /** Splits weights into at most [chunks] contiguous chunks that end where canEnd(index) holds, minimising the heaviest chunk. */
    private fun partition(weights: List<Float>, chunks: Int, canEnd: (Int) -> Boolean): List<Pair<Int, Int>>? {
        val n = weights.size
        val prefix = FloatArray(n + 1)
        for (i in 0 until n) prefix[i + 1] = prefix[i] + weights[i]
        // worst[u][e] is the lightest possible heaviest chunk when the first e weights form
        // exactly u chunks, and from[u][e] is the index where the last of those chunks starts.
        val worst = Array(chunks + 1) { FloatArray(n + 1) { Float.MAX_VALUE } }
        val from = Array(chunks + 1) { IntArray(n + 1) }
        worst[0][0] = 0f
        // Every chunk is non-empty, because start is always below end.
        for (used in 1..chunks) for (end in 1..n) {
            // A chunk may only end at an index that canEnd accepts.
            if (!canEnd(end)) continue
            for (start in 0 until end) {
                val before = worst[used - 1][start]
                if (before == Float.MAX_VALUE) continue
                val heaviest = max(before, prefix[end] - prefix[start])
                if (heaviest < worst[used][end]) {
                    worst[used][end] = heaviest
                    from[used][end] = start
                }
            }
        }
        // The chunk count with the lightest heaviest chunk, fewest chunks on ties.
        val used = (1..chunks).filter { worst[it][n] < Float.MAX_VALUE }.minByOrNull { worst[it][n] } ?: return null
        val cuts = mutableListOf<Pair<Int, Int>>()
        var end = n
        // Walks back from the full length through the recorded starts and prepends each chunk, so
        // the chunks come out in order.
        for (lane in used downTo 1) {
            val start = from[lane][end]
            cuts.add(0, start to end)
            end = start
        }
        return cuts
    }
}
