/*
 * Pure geometry and state helpers for a rotary picker with a ring of petals and a disc of names,
 * where a fractional turn value counts items passed. The helpers convert between turn, angle,
 * bearing and item index, outline each petal blade as it opens under a grip value e, and pick
 * label radii and name forms that fit in every rotation. ring() grows the outer radius through
 * leastEverywhere, stretch and fitsEverywhere, then picks forms page by page in everywhere.
 * discNames calls arrange upright, then not upright. A drag starts with grip() and each move goes
 * through Grip.moved, which pins the turn at the first crossing of the held item.
 */
package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan

object RoseTurning {

    private const val TAU = 6.283185307179586

    /**
     * Float copy of TAU, so step() stays in Float arithmetic.
     */
    private const val TAU_F = 6.2831855f

    /**
     * Negative turn times one item's pitch; for example turn 1 with n 4 gives -π/2. An n of zero
     * or less is treated as one item.
     */
    fun angle(turn: Float, n: Int): Double = -turn.toDouble() * TAU / n.coerceAtLeast(1)

    fun positionAt(bearing: Float, turn: Float, n: Int): Int {
        // The offset Gear.apart gives, divided by one step, is added to turn before rounding; with
        // n 8 an offset of π/2 adds 2.
        val offset = Gear.apart(bearing, 0f)
        return (turn + offset / step(n)).roundToInt()
    }

    fun petalAt(bearing: Float, turn: Float, n: Int): Int =
        Gear.itemOf(positionAt(bearing, turn, n), n)

    fun atNotch(turn: Float, held: Int, n: Int): Int =
        Gear.itemOf(Gear.detent(turn, held, n, snap = true), n)

    /**
     * Picks the integer position nearest the rounded turn whose item is petal, wrapping the short
     * way; a tie at n/2 goes forward. Example: n 8, turn 3.2, petal 0 gives base 3, around 5,
     * which is above 4, so the result is 0.
     */
    fun nearest(petal: Int, turn: Float, n: Int): Int {
        if (n <= 0) return 0
        val base = turn.roundToInt()
        val around = Math.floorMod(petal - base, n)
        return base + if (around > n / 2) around - n else around
    }

    fun rest(turn: Float, n: Int): Int = nearest(0, turn, n)

    /**
     * Finds the first integer position strictly past a, moving toward b and not beyond it, whose
     * index mod n is item. Example: a 2.3, b 6, item 1, n 4 gives first 3 and stop 3+2=5. A
     * whole-number a is never its own crossing, and a equal to b returns null.
     */
    fun crossing(a: Float, b: Float, item: Int, n: Int): Int? {
        if (n <= 0 || item !in 0 until n) return null
        if (b > a) {
            val first = kotlin.math.floor(a).toInt() + 1
            val stop = first + Math.floorMod(item - first, n)
            return if (stop <= b) stop else null
        }
        if (b < a) {
            val first = kotlin.math.ceil(a).toInt() - 1
            val stop = first - Math.floorMod(first - item, n)
            return if (stop >= b) stop else null
        }
        return null
    }

    /**
     * Angle of one item; an n of zero or less gives a full turn.
     */
    fun step(n: Int): Float = if (n <= 0) TAU_F else TAU_F / n

    /**
     * Default peak rotation of a blade's inner edge at half grip.
     */
    const val TWIST = 0.6

    /**
     * Factor by which a blade's angular width grows at full grip.
     */
    const val OVERLAP = 1.5

    /**
     * Fraction of the radius at which a blade's inner edge rests when fully gripped.
     */
    const val BAND = 0.86

    fun discRim(radius: Double, gap: Double): Double = radius * BAND - 2 * gap

    const val SOFT_STOP = 0.43633232f

    /**
     * Only a negative turn can close, once its angle passes SOFT_STOP.
     */
    fun closes(turn: Float, step: Float): Boolean = -turn * step > SOFT_STOP

    const val TEETH = 48

    private const val ARC_STEP = 0.04

    /**
     * perItem is ceil(about/n), so there are at least about ticks. With n 5 and about 48 there are
     * 10 per item and 50 ticks. Every perItem-th tick is flagged true, at an item boundary.
     */
    fun teeth(turn: Float, n: Int, about: Int = TEETH): List<Pair<Double, Boolean>> {
        if (n <= 0) return emptyList()
        val perItem = kotlin.math.ceil(about / n.toDouble()).toInt().coerceAtLeast(1)
        val pitch = TAU / n
        return List(n * perItem) { i ->
            ((i.toDouble() / perItem - turn) * pitch) to (i % perItem == 0)
        }
    }

    /**
     * Angle at radius outer of a point lying offset away from a radial line, which keeps blade
     * gaps parallel-sided. A radius of zero or less gives 0.
     */
    private fun bladeSide(offset: Double, outer: Double): Double =
        if (outer <= 0.0) 0.0 else asin((offset / outer).coerceIn(0.0, 1.0))

    /**
     * Zero at the outer radius, rising linearly to the full lean at the inner radius (outer -
     * depth).
     */
    private fun bladeLean(lean: Double, outer: Double, depth: Double, radius: Double): Double =
        lean * (outer - radius) / depth

    fun aperture(inner: Double, band: Double, e: Double): Double =
        inner + (band - inner) * e.coerceIn(0.0, 1.0)

    /**
     * Traces a closed blade outline: the outer arc runs left to right, the right side goes down,
     * the inner arc runs right to left and the left side goes up. As grip runs from 0 to 1, the
     * inner edge moves to band, the outer edge moves toward rim, the width scales up to overlap,
     * and the gap shrinks to zero.
     */
    fun blade(
        w: Rose.Wedge,
        e: Double,
        band: Double,
        rim: Double,
        overlap: Double = OVERLAP,
        twist: Double = TWIST,
    ): List<Pair<Double, Double>> {
        val grip = e.coerceIn(0.0, 1.0)
        val open = aperture(w.inner, band, grip)
        // The outer radius is kept at or above the inner edge, so depth stays positive.
        val outer = maxOf(open, w.outer + (rim - w.outer) * grip)
        val inner = open
        // 1 at no grip, rising to overlap at full grip.
        val span = (overlap - 1.0) * grip + 1.0
        val half = min(w.span / 2 * span, 3.1405926535897932)
        val gap = w.gap * (1.0 - grip)
        // A parabola in grip: zero at 0 and 1, and equal to twist at 0.5.
        val lean = 4 * twist * grip * (1.0 - grip)
        // Shifting by half the lean keeps the outer arc and the leaned inner arc centred on
        // w.middle.
        val axis = w.middle - lean / 2
        // Floor avoids dividing by zero in bladeLean.
        val depth = (outer - inner).coerceAtLeast(1e-9)

        // About one sample per ARC_STEP radians, held to 4..96; a half of 0.35 gives 18.
        val count = (kotlin.math.ceil(2 * half / ARC_STEP).toInt()).coerceIn(4, 96)
        val pts = ArrayList<Pair<Double, Double>>(count * 2 + 16)

        val left = axis - half
        val right = axis + half
        val leftCorner = left + bladeSide(gap, outer)
        val rightCorner = right - bladeSide(gap, outer)
        for (i in 0..count) {
            val theta = leftCorner + (rightCorner - leftCorner) * i / count
            pts += Rose.point(outer, theta)
        }
        // i 8 lands on the inner radius, so the inner arc starts at i 1; the left side stops at i
        // 7 because the outer arc already holds that corner.
        for (i in 1..8) {
            val radius = outer - depth * i / 8.0
            pts += Rose.point(radius, right - bladeSide(gap, radius) + bladeLean(lean, outer, depth, radius))
        }
        val openRight = right - bladeSide(gap, inner) + lean
        val openLeft = left + bladeSide(gap, inner) + lean
        for (i in 1..count) {
            val theta = openRight + (openLeft - openRight) * i / count
            pts += Rose.point(inner, theta)
        }
        for (i in 1..7) {
            val radius = inner + depth * i / 8.0
            pts += Rose.point(radius, left + bladeSide(gap, radius) + bladeLean(lean, outer, depth, radius))
        }
        return pts
    }

    /**
     * Uses the width 2·r·tan(π/n) at the mean radius of band and rim, less padding on both sides.
     * With n 6, band 100 and rim 140 that is about 138.6 - 2·pad. The full name wins over
     * initials; text taller than rim - band gets null.
     */
    fun bladeName(
        full: Double,
        initials: Double,
        height: Double,
        band: Double,
        rim: Double,
        n: Int,
        pad: Double,
    ): Rotor.Kind? {
        if (n <= 0) return null
        if (height > rim - band) return null
        val arc = 2 * (band + rim) / 2 * tan(PI / n) - 2 * pad
        return when {
            full <= arc -> Rotor.Kind.NAME
            initials <= arc -> Rotor.Kind.INITIALS
            else -> null
        }
    }

    /**
     * Drag state: held is the item to stop at (-1 for none), free is the raw turn, stop is the
     * pinned position and side is the direction it was reached from.
     */
    data class Grip(
        val n: Int,
        val held: Int,
        val free: Float,
        val stop: Int? = null,
        val side: Int = 0,
    ) {
        /**
         * Distance free has run beyond stop in direction side; with stop 5, side 1 and free 5.3 it
         * is 0.3. It is 0 without a stop or before it.
         */
        val past: Float get() {
            val s = stop ?: return 0f
            return ((free - s) * side).coerceAtLeast(0f)
        }
        val waiting: Boolean get() = past > 0f
        val turn: Float get() = if (waiting && stop != null) stop.toFloat() else free
        val spins: Boolean get() = past * RoseTurning.step(n) > SOFT_STOP

        /**
         * Without a held item, or once at or beyond the stop, only free moves. Otherwise it looks
         * for the held item between the old and new free and records the first crossing with its
         * direction. Moving back before the stop lets a later move record a new one.
         */
        fun moved(to: Float): Grip {
            if (held < 0 || n <= 0) return copy(free = to)
            val s = stop
            if (s != null && (free - s) * side >= 0f) return copy(free = to)
            val barred = crossing(free, to, held, n)
            return if (barred != null) copy(free = to, stop = barred, side = if (to > free) 1 else -1)
            else copy(free = to)
        }
    }

    /**
     * The Grip's held is the petal under the bearing, kept only if it is valid, differs from the
     * item at the rounded turn and passes holds. Otherwise it is -1 and the grip never stops.
     */
    fun grip(
        n: Int,
        turn: Float,
        bearing: Float,
        holds: (Int) -> Boolean = { true },
    ): Grip {
        val petal = petalAt(bearing, turn, n)
        val held = Gear.itemOf(turn.roundToInt(), n)
        val stop = petal.takeIf { it >= 0 && it != held && holds(it) }
        return Grip(n = n, held = stop ?: -1, free = turn)
    }

    fun shown(turn: Float): Float = turn.coerceAtLeast(0f)

    enum class Lift { OPEN, NEXT_PAGE, COAST, SETTLE }

    /**
     * Not lifted settles. Lifted and settled opens, or goes to the next page when more is true.
     * Lifted but unsettled coasts, or settles under reduced motion.
     */
    fun ringLift(lifted: Boolean, settled: Boolean, more: Boolean, reduceMotion: Boolean): Lift = when {
        !lifted -> Lift.SETTLE
        settled -> if (more) Lift.NEXT_PAGE else Lift.OPEN
        reduceMotion -> Lift.SETTLE
        else -> Lift.COAST
    }

    fun discLift(lifted: Boolean, reduceMotion: Boolean): Lift =
        if (lifted && !reduceMotion) Lift.COAST else Lift.SETTLE

    /**
     * Subtracts the bearing change in item steps times way; with step π/4, a change of π/2 and way
     * 1, the turn drops by 2.
     */
    fun discTurned(turn: Float, from: Float, to: Float, step: Float, way: Int): Float =
        turn - way * Gear.apart(to, from) / step

    private val STEPS = listOf(1.0, 0.86, 0.74, 0.64, 0.56)

    /**
     * When textSize is above 1, no scale falls below 1/textSize; 1.5 gives 1.0, 0.86, 0.74, 0.667,
     * 0.667.
     */
    fun nameSteps(textSize: Double): List<Double> =
        STEPS.map { maxOf(it, if (textSize > 1.0) 1.0 / textSize else 0.0) }

    // Nine petals unless some name has no form that fits a ninth of the ring.
    fun petals(m: Rose.Measures, names: List<List<Rose.Size>>): Int {
        // Tests only the first of nine spans with outer at 0.8·radius; a row with no forms never
        // forces 8, and 8 itself is not checked.
        val inner = m.hub + 2 * m.gap
        val (start, end) = Rose.spans(9)[0]
        val wedge = Rose.Wedge(start, end, inner, maxOf(inner, m.radius * 0.8), m.gap)
        return if (names.any { row -> row.isNotEmpty() && row.none { stretch(wedge, 9, it, m.pad) != null } }) 8 else 9
    }

    fun ring(
        m: Rose.Measures,
        counts: List<Int>,
        most: Int,
        names: List<List<Rose.Size>>,
        alike: Int = 1,
    ): Rose.Layout {
        val n = counts.size
        if (n == 0) return Rose.Layout(m.hub, emptyList(), emptyList())
        val inner = m.hub + 2 * m.gap
        val spans = Rose.spans(n)
        // For each petal whose name has a first form, finds the least outer radius that fits that
        // form, then takes the largest over petals; petals without names count as inner.
        val least = spans.indices.maxOf { i ->
            val first = names.getOrNull(i)?.firstOrNull()
            if (first != null) {
                leastEverywhere(Rose.Wedge(spans[i].first, spans[i].second, inner, m.radius, m.gap), n, first, m.pad)
            } else {
                inner
            }
        }
        // The candidates are: least, clamped to the radius but at least 0.8·radius; the disc rim;
        // and the full radius. Each is floored at inner.
        val radii = listOf(
            maxOf(least.coerceIn(inner, maxOf(inner, m.radius)), m.radius * 0.8),
            discRim(m.radius, m.gap),
            m.radius,
        ).map { maxOf(inner, it) }
        // Smallest outer radius at which every name fits; otherwise the largest tried.
        var layout: Rose.Layout? = null
        for (outer in radii.distinct().sorted()) {
            val petals = spans.map { (start, end) -> Rose.Wedge(start, end, inner, outer, m.gap) }
            val labels = everywhere(petals, names, m.pad, alike)
            layout = Rose.Layout(m.hub, petals, labels)
            if (labels.all { it.fits }) break
        }
        // radii always has three entries, so the loop runs and sets layout.
        return layout!!
    }

    // Whether a label at radius r fits the wedge in every rotation of an n-petal ring.
    fun fitsEverywhere(w: Rose.Wedge, n: Int, r: Double, s: Rose.Size, pad: Double): Boolean {
        // Turns the wedge so its middle sits at i·pitch for i from 0 to n/2 and places the label
        // centre on that middle at radius r.
        val pitch = TAU / n
        for (i in 0..n / 2) {
            val shift = i * pitch - w.middle
            val turned = w.copy(start = w.start + shift, end = w.end + shift)
            val (x, y) = Rose.point(r, turned.middle)
            if (!Rose.holds(turned, x, y, s.w, s.h, pad)) return false
        }
        return true
    }

    // Finds the longest run of radii where the label fits and returns a point along it,
    // 0 at its inner end and 1 at its outer end; null if it fits nowhere.
    private fun stretch(w: Rose.Wedge, n: Int, s: Rose.Size, pad: Double, toward: Double = 0.5): Double? {
        var runStart = -1
        var bestStart = -1
        var bestLength = 0
        // Step 97 never fits, closing a run that reaches the outer edge.
        for (i in 0..97) {
            if (i <= 96 && fitsEverywhere(w, n, w.inner + (w.outer - w.inner) * i / 96, s, pad)) {
                if (runStart < 0) runStart = i
            } else {
                if (runStart >= 0 && i - runStart > bestLength) {
                    bestLength = i - runStart
                    bestStart = runStart
                }
                runStart = -1
            }
        }
        if (bestStart < 0) return null
        // Example: a run starting at 10 with length 30 and toward 0.5 gives step 24.5, radius
        // inner + (outer-inner)·24.5/96.
        return w.inner + (w.outer - w.inner) * (bestStart + (bestLength - 1) * toward) / 96
    }

    // Smallest outer radius at which the label still fits, plus padding.
    private fun leastEverywhere(w: Rose.Wedge, n: Int, s: Rose.Size, pad: Double): Double {
        // A label that never fits returns w.outer with no padding added.
        if (stretch(w, n, s, pad) == null) return w.outer
        var lo = w.inner
        var hi = w.outer
        // 24 halvings of [inner, outer], keeping hi as an outer radius where stretch found a fit.
        repeat(24) {
            val mid = (lo + hi) / 2
            if (stretch(w.copy(outer = mid), n, s, pad) != null) hi = mid else lo = mid
        }
        return hi + pad
    }

    // Tries each page of name forms until every petal has a fitting label.
    private fun everywhere(
        petals: List<Rose.Wedge>,
        names: List<List<Rose.Size>>,
        pad: Double,
        alike: Int,
    ): List<Rose.Label> {
        val n = petals.size
        // Pages are ceil of most forms over alike; 5 forms with alike 2 gives pages 0-1, 2-3 and
        // 4.
        val pages = ((names.maxOfOrNull { it.size } ?: 0) + alike - 1) / alike
        var labels: List<Rose.Label?> = petals.indices.map { null }
        for (page in 0 until maxOf(1, pages)) {
            labels = petals.mapIndexed { i, wedge ->
                val row = names.getOrNull(i) ?: emptyList()
                if (row.isEmpty()) {
                    val (x, y) = Rose.point((wedge.inner + wedge.outer) / 2, wedge.middle)
                    Rose.Label(0, x, y, true)
                } else {
                    (page * alike until minOf((page + 1) * alike, row.size)).firstNotNullOfOrNull { k ->
                        stretch(wedge, n, row[k], pad)?.let { r ->
                            val (x, y) = Rose.point(r, wedge.middle)
                            Rose.Label(k, x, y, true)
                        }
                    }
                }
            }
            // The first page on which every petal fits wins; otherwise the last page's misses are
            // filled below.
            if (labels.all { it != null }) return labels.map { it!! }
        }
        return labels.mapIndexed { i, label -> label ?: everywhereMiss(petals, names, i) }
    }

    private fun everywhereMiss(petals: List<Rose.Wedge>, names: List<List<Rose.Size>>, i: Int): Rose.Label {
        val wedge = petals[i]
        val (x, y) = Rose.point((wedge.inner + wedge.outer) / 2, wedge.middle)
        // Unfitting fallback at mid-band with the last form index, or 0 for an empty row.
        return Rose.Label(maxOf(0, (names.getOrNull(i) ?: emptyList()).lastIndex), x, y, false)
    }

    fun turned(layout: Rose.Layout, by: Double): Rose.Layout {
        if (by == 0.0) return layout
        val petals = layout.petals.map { it.copy(start = it.start + by, end = it.end + by) }
        val names = layout.names.map { label ->
            label?.let {
                // The angle comes from atan2(x, -y), measured from the negative y axis toward
                // positive x; null labels stay null.
                val (x, y) = Rose.point(hypot(it.x, it.y), atan2(it.x, -it.y) + by)
                it.copy(x = x, y = y)
            }
        }
        return layout.copy(petals = petals, names = names)
    }

    data class DiscNames(
        val places: Int,
        val labels: List<Rose.Label>,
        val cut: Double,
        val upright: Boolean = true,
    ) {
        /**
         * Angle per disc place; places below 1 count as 1.
         */
        val step: Float get() = (TAU / places.coerceAtLeast(1)).toFloat()
    }

    const val DISC_MOST = 10

    const val DISC_LEAST = 4

    /**
     * Upright labels are tested in all k rotations; otherwise stretch gets n 1, which checks only
     * the unrotated place.
     */
    private fun discTurns(upright: Boolean, k: Int): Int = if (upright) k else 1

    fun discNames(
        inner: Double,
        outer: Double,
        gap: Double,
        pad: Double,
        names: List<List<Rose.Size>>,
        alike: Int = 1,
    ): DiscNames {
        if (names.isEmpty()) return DiscNames(1, emptyList(), 0.0)
        // arrange with upright false always returns a value through its fallback, so the !! holds.
        return arrange(inner, outer, gap, pad, names, alike, upright = true)
            ?: arrange(inner, outer, gap, pad, names, alike, upright = false)!!
    }

    /**
     * Walks the window of positions around held and keeps those with shade at least 0.5. When
     * every item fits, all are kept. Then only the first position for each item index mod count
     * survives, the lowest k since the window ascends.
     */
    fun discTargets(held: Int, count: Int, places: Int, step: Float, way: Int): List<Pair<Int, Double>> {
        if (count <= 0) return emptyList()
        val rigid = count <= places
        val center = held.toFloat()
        val out = ArrayList<Pair<Int, Double>>()
        for (k in discWindow(center, places)) {
            val radians = discAngle(k, center, step, way).toDouble()
            if (discShade(radians, step, rigid) >= 0.5f) out += k to radians
        }
        val seen = HashSet<Int>()
        return out.filter { seen.add(Gear.itemOf(it.first, count)) }
    }

    /**
     * Like positionAt, but scaled by way and wrapped to count items.
     */
    fun discAppAt(bearing: Float, turn: Float, step: Float, way: Int, count: Int): Int =
        Gear.itemOf((turn + way * Gear.apart(bearing, 0f) / step).roundToInt(), count)

    fun discCoast(turn: Float, velocity: Float, count: Int): Int =
        Gear.coastTarget(shown(turn), velocity, count).coerceAtLeast(0)

    fun discAngle(k: Int, turn: Float, step: Float, way: Int): Float =
        way * Gear.angleOf(k, turn, step)

    /**
     * Integers k with turn - half < k ≤ turn + half; turn 2.3 with 5 places gives 0..4.
     */
    fun discWindow(turn: Float, places: Int): IntRange {
        val half = places.coerceAtLeast(1) / 2f
        return (floor(turn - half).toInt() + 1)..floor(turn + half).toInt()
    }

    /**
     * Full at |angle| up to π - step/2, fading linearly to 0 at π; the 0.5 cut in discTargets
     * keeps |angle| ≤ π - step/4.
     */
    fun discShade(angle: Double, step: Float, all: Boolean): Float =
        if (all) 1f else ((PI - abs(angle)) / (step / 2)).toFloat().coerceIn(0f, 1f)

    data class Place(val cx: Double, val cy: Double, val radius: Double, val readY: Double)

    /**
     * carve is the height reserved above the circle for teeth, notch, clearance and the readout. A
     * cropped portrait view pins the centre at height - edge - hub, but only if the readout still
     * clears the top edge.
     */
    fun place(
        width: Double,
        height: Double,
        edge: Double,
        teeth: Double,
        notch: Double,
        clear: Double,
        readH: Double,
        most: Double,
        cropped: Boolean = false,
        hub: Double = 2 * edge,
    ): Place {
        val carve = teeth + notch + clear + readH
        if (cropped && height >= width) {
            val cx = width / 2
            val radius = minOf(cx - edge - teeth, most).coerceAtLeast(0.0)
            val gate = height - edge - hub
            val carved = gate - radius - teeth - notch - clear - readH / 2
            if (carved - readH / 2 >= edge) return Place(cx, gate, radius, carved)
        }
        val cx = width / 2
        // Radius is the least of half width less edge and teeth, half the height left after
        // carving, and most. Example: 400×800, edge 10, teeth 8, notch 4, clear 6, readH 20 and
        // most 150 give carve 38, radius 150, circle 227, centre y 415 and readY 237.
        val radius = minOf(cx - edge - teeth, minOf((height - 2 * edge - carve - teeth) / 2, most))
            .coerceAtLeast(0.0)
        val circle = (height - (2 * radius + carve + teeth)) / 2
        return Place(cx, carve + circle + radius, radius, circle + readH / 2)
    }

    private fun arrangePlace(inner: Double, outer: Double, gap: Double, k: Int): Rose.Wedge {
        val (start, end) = Rose.spans(k)[0]
        return Rose.Wedge(start, end, inner, maxOf(inner, outer), gap)
    }

    private fun arrangeLabel(
        names: List<List<Rose.Size>>,
        alike: Int,
        pad: Double,
        upright: Boolean,
        place: Rose.Wedge,
        k: Int,
        index: Int,
        page: Int,
    ): Rose.Label? {
        val forms = names[index]
        // An empty row gets form 0 at mid-band, straight up from the centre.
        if (forms.isEmpty()) return Rose.Label(0, 0.0, -(place.inner + place.outer) / 2, true)
        val from = page * alike
        val to = minOf(from + alike, forms.size)
        for (form in from until to) {
            // toward 1.0 takes the outermost radius of the longest fitting run.
            val cut = stretch(place, discTurns(upright, k), forms[form], pad, toward = 1.0) ?: continue
            return Rose.Label(form, 0.0, -cut, true)
        }
        return null
    }

    private fun arrange(
        inner: Double,
        outer: Double,
        gap: Double,
        pad: Double,
        names: List<List<Rose.Size>>,
        alike: Int,
        upright: Boolean,
    ): DiscNames? {
        val n = names.size
        val top = minOf(n, DISC_MOST)
        val floor = minOf(n, DISC_LEAST)
        // Widest first forms come first, so arrangeAll meets the widest labels before others and
        // returns null as soon as one fails.
        val order = names.indices.sortedByDescending { names[it].firstOrNull()?.w ?: 0.0 }
        val mostForms = names.maxOf { it.size }
        val pages = maxOf(1, (mostForms + alike - 1) / alike)

        // Up to DISC_MOST names first try one place per name on each page. After that, each page
        // tries fewer places, from min(top, n-1) down to floor.
        if (n <= DISC_MOST) for (t in 0 until pages) {
            arrangeAll(n, order, upright, inner, outer, gap, names, alike, pad, n, t)?.let { return it }
        }
        for (t in 0 until pages) for (k in minOf(top, n - 1) downTo floor) {
            arrangeAll(n, order, upright, inner, outer, gap, names, alike, pad, k, t)?.let { return it }
        }
        if (upright) return null

        // Nothing fits: use the last page and the widest label width that still fits.
        val page = pages - 1
        val place = arrangePlace(inner, outer, gap, floor)
        val index = page * alike
        // Height of the tallest form at this page's first index across all names.
        var tallest = names[0].getOrNull(index)?.h ?: 0.0
        for (i in 1 until names.size) tallest = maxOf(tallest, names[i].getOrNull(index)?.h ?: 0.0)
        var lo = 0.0
        var hi = 2 * outer
        // 30 halvings over [0, 2·outer] for the widest box of that height that still fits; lo is
        // stored as the cut.
        repeat(30) {
            val width = (lo + hi) / 2
            if (stretch(place, discTurns(upright, floor), Rose.Size(width, tallest), pad) != null) lo = width else hi = width
        }
        val cut = stretch(place, discTurns(upright, floor), Rose.Size(lo, tallest), pad, toward = 1.0) ?: ((inner + outer) / 2)
        val out = ArrayList<Rose.Label>(names.size)
        // Labels that fit use their own form; the rest share the cut radius and are marked
        // unfitting.
        for (i in names.indices) out += arrangeLabel(names, alike, pad, upright, place, k = floor, i, page) ?: Rose.Label(index, 0.0, -cut, false)
        return DiscNames(floor, out, lo, upright = upright)
    }

    private fun arrangeAll(
        n: Int,
        order: List<Int>,
        upright: Boolean,
        inner: Double,
        outer: Double,
        gap: Double,
        names: List<List<Rose.Size>>,
        alike: Int,
        pad: Double,
        k: Int,
        page: Int,
    ): DiscNames? {
        val place = arrangePlace(inner, outer, gap, k)
        val out = arrayOfNulls<Rose.Label>(n)
        // Returns null at the first name without a fitting form; labels are stored in original
        // index order, not the trial order.
        for (i in order) out[i] = arrangeLabel(names, alike, pad, upright, place, k, i, page) ?: return null
        return DiscNames(k, ArrayList<Rose.Label>(n).also { for (i in 0 until n) it += out[i]!! }, 0.0, upright = upright)
    }

}
