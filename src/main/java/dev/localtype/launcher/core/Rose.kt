/*
 * Computes the geometry of a radial menu: wedge-shaped petals around a central hub, an outer ring
 * of places when one petal is open, label placement inside wedges, hit testing and interpolation
 * between wedges. Angles start on the negative y axis and grow toward positive x, which point()
 * and sweep() both follow. Callers measure each name at several text sizes and pass them as lists
 * of Size, which are tried in order. closed(), closedByUse(), open(), openByUse(), circle() and
 * circleOpen() turn Measures plus counts or use steps into a Layout, and hit() then maps a
 * position on that Layout to a Hit.
 */
package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

object Rose {

    /**
     * An annular sector running clockwise from start to end and outward from inner to outer.
     * Content stays gap away, in a straight line, from each radial edge, so neighbouring wedges
     * keep a channel of even width between them.
     */
    data class Wedge(val start: Double, val end: Double, val inner: Double, val outer: Double, val gap: Double = 0.0) {
        val middle get() = (start + end) / 2
        val span get() = end - start
        val whole get() = span >= 2.0 * PI - 1e-9
        /**
         * asin(gap / r) turns the straight-line gap into an angle, which widens as r shrinks. The
         * result is capped at middle so that from never passes to. For example, gap 5 at r 100
         * adds about 0.05 rad.
         */
        fun from(r: Double) = if (whole) start else min(middle, start + asin((gap / r).coerceIn(0.0, 1.0)))
        fun to(r: Double) = if (whole) end else max(middle, end - asin((gap / r).coerceIn(0.0, 1.0)))
        fun contains(x: Double, y: Double, pad: Double = 0.0): Boolean {
            val radius = hypot(x, y)
            if (radius < inner + pad || radius > outer - pad) return false
            if (whole) return true
            // rel is measured from start, so a point outside the angular range gives rel above
            // span.
            val rel = sweep(start, x, y)
            if (rel > span) return false
            // Distance of the point from each straight edge of the wedge.
            val departure = radius * sin(rel)
            val approach = radius * sin(span - rel)
            // Both distances must clear gap + pad, the same channel that from() and to() describe
            // as angles.
            return departure >= gap + pad && approach >= gap + pad
        }
    }

    /**
     * A slice [start, end) of a longer list; more reserves one extra slot for a More place, which
     * places counts.
     */
    data class Page(val start: Int, val end: Int, val more: Boolean) {
        val places get() = end - start + (if (more) 1 else 0)
    }

    data class Size(val w: Double, val h: Double)

    data class Label(val size: Int, val x: Double, val y: Double, val fits: Boolean)

    data class Layout(
        val hub: Double,
        val petals: List<Wedge>,
        val names: List<Label?>,
        val ring: List<Wedge> = emptyList(),
        val ringNames: List<Label> = emptyList(),
        val hubName: Int = -1,
    )

    sealed interface Hit {
        data object Center : Hit
        data object None : Hit
        data class Petal(val index: Int) : Hit
        data class Place(val index: Int) : Hit
    }

    /**
     * Measures read by the layouts: radius is the outer radius, hub is the hub radius, and arc is
     * the length one ring place wants, which ringSize() uses.
     */
    data class Measures(val radius: Double, val hub: Double, val gap: Double, val pad: Double, val arc: Double)

    /**
     * Angular width given to the opened petal in openWith().
     */
    const val OPEN_SPAN = PI / 2
    const val RING = 10
    const val PETALS = 9
    /**
     * Fraction of radius added beyond the petals' inner radius to form the opened petal's outer
     * edge, and through ringInner() the start of the ring.
     */
    const val BUD = 0.18
    /**
     * Used as a fraction of radius to limit closed-petal label room, and in rule() as a fraction
     * of usable angle.
     */
    const val LEAST = 0.8

    private const val TAU = 2.0 * PI

    const val VERMILLION = 0xFFD55E00.toInt()
    const val BLUE = 0xFF0072B2.toInt()
    const val ON_VERMILLION = 0xFF000000.toInt()
    const val ON_BLUE = 0xFFFFFFFF.toInt()

    /**
     * point(r, 0) is (0, -r) and point(r, PI/2) is (r, 0); sweep() inverts this with atan2(x, -y).
     */
    fun point(r: Double, angle: Double): Pair<Double, Double> = sin(angle) * r to -r * cos(angle)

    // Clockwise angle from start to the point, in [0, TAU).
    fun sweep(start: Double, x: Double, y: Double): Double {
        val raw = (atan2(x, -y) - start) % TAU
        // Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up by TAU.
        // Zero, including -0.0, is returned unchanged.
        return if (raw == 0.0 || raw.sign == TAU.sign) raw else raw + TAU
    }

    /**
     * Once the items overflow one page, each page holds only size - 1 items plus More. For
     * example, 20 items with size 10 give (20 + 8) / 9 = 3 pages.
     */
    fun pages(count: Int, size: Int): Int = if (count <= size) 1 else {
        val each = size - 1
        (count + each - 1) / each
    }

    fun page(count: Int, index: Int, size: Int): Page {
        require(size >= 2) { "A ring with a More needs room for one more" }
        if (count <= size) return Page(0, count, false)
        val each = size - 1
        val total = pages(count, size)
        // index wraps with mod, so -1 picks the last page. With 20 items and size 10, index 2
        // gives Page(18, 20, true), whose places is 3.
        val current = index.mod(total)
        return Page(current * each, minOf(count, (current + 1) * each), true)
    }

    /**
     * Arc i is centred on i·TAU/n. A valid wide index gets wideSpan, capped at PI, around its
     * usual centre, but only when that is wider than an equal sector. The other arcs share the
     * remainder equally, laid clockwise from its end.
     */
    fun spans(n: Int, wide: Int = -1, wideSpan: Double = 0.0): List<Pair<Double, Double>> {
        if (n <= 0) return emptyList()
        val sector = TAU / n
        val span = minOf(wideSpan, PI)
        if (wide >= 0 && wide < n && span > sector) {
            // Example: with n 6, wide 0 and wideSpan PI/2, arc 0 is -PI/4..PI/4 and each other arc
            // is 0.3·PI wide. The last arc ends at 7PI/4, which closes the circle.
            val width = (TAU - span) / (n - 1)
            val arcs = MutableList(n) { 0.0 to 0.0 }
            val start = wide * sector - span / 2
            val end = wide * sector + span / 2
            arcs[wide] = start to end
            var cursor = end
            for (step in 1 until n) {
                val index = (wide + step) % n
                arcs[index] = cursor to cursor + width
                cursor += width
            }
            return arcs
        }
        return List(n) { i ->
            val center = i * sector
            center - sector / 2 to center + sector / 2
        }
    }

    /**
     * Outer radius such that the annulus area beyond inner grows linearly with count / most. For
     * example, inner 10, full 30 and half of most give sqrt(100 + 800·0.5) ≈ 22.4. The result is
     * held between least (capped at full) and full, and a most of zero or less gives fraction 0.
     */
    fun reach(count: Int, most: Int, inner: Double, least: Double, full: Double): Double {
        val fraction = if (most <= 0) 0.0 else count.coerceIn(0, most).toDouble() / most
        val outer = sqrt(inner * inner + (full * full - inner * inner) * fraction)
        return outer.coerceIn(min(least, full), full)
    }

    /**
     * Same area rule over discrete steps: step 1 gets least (capped at full), step levels gets
     * full, and levels of 1 or fewer always give full. With levels 3, step 2 gives sqrt((least² +
     * full²) / 2).
     */
    fun stepReach(step: Int, levels: Int, least: Double, full: Double): Double {
        val outer = min(least, full)
        if (levels <= 1) return full
        val fraction = (step.coerceIn(1, levels) - 1).toDouble() / (levels - 1)
        return sqrt(outer * outer + (full * full - outer * outer) * fraction)
    }

    private val STEPS = listOf(1.0, 0.86, 0.74)

    /**
     * Each factor is raised so that factor × textSize stays at least 1. For example, textSize 1.2
     * gives 1.0, 0.86 and 0.833.
     */
    fun nameSteps(textSize: Double): List<Double> {
        val floor = if (textSize > 1.0) 1.0 / textSize else 0.0
        return STEPS.map { max(it, floor) }
    }

    /**
     * Checking the four corners covers the outer arc and both straight edges. The inner arc can
     * still cut the box between corners, so near, the distance from the centre to the box's
     * closest point, is checked against inner first.
     */
    fun holds(wedge: Wedge, x: Double, y: Double, w: Double, h: Double, pad: Double): Boolean {
        val left = x - w / 2
        val top = y - h / 2
        val right = x + w / 2
        val bottom = y + h / 2
        val near = hypot(0.0.coerceIn(left, right), 0.0.coerceIn(top, bottom))
        if (near < wedge.inner + pad) return false
        return wedge.contains(left, top, pad) && wedge.contains(right, top, pad) &&
            wedge.contains(left, bottom, pad) && wedge.contains(right, bottom, pad)
    }

    /**
     * Samples 97 radii along the middle angle and returns the point halfway between the first and
     * last radii that hold the box, or null when none do.
     */
    fun labelAt(wedge: Wedge, w: Double, h: Double, pad: Double): Pair<Double, Double>? {
        val steps = 96
        var first = -1.0
        var last = -1.0
        for (i in 0..steps) {
            val radius = wedge.inner + (wedge.outer - wedge.inner) * i / steps
            val (x, y) = point(radius, wedge.middle)
            if (holds(wedge, x, y, w, h, pad)) {
                if (first < 0.0) first = radius
                last = radius
            }
        }
        if (first < 0.0) return null
        return point((first + last) / 2, wedge.middle)
    }

    /**
     * Each size list is tested in each of the PETALS equal wedges reaching radius·LEAST, and one
     * failure drops the count by one. Every wedge is checked because the boxes are axis-aligned,
     * so whether a box fits depends on the angle.
     */
    fun petals(m: Measures, names: List<List<Size>>): Int {
        val inner = m.hub + 2 * m.gap
        val wedges = spans(PETALS).map { (a, b) -> Wedge(a, b, inner, max(inner, m.radius * LEAST), m.gap) }
        for (list in names) for (wedge in wedges) {
            if (!label(wedge, list, m.pad).fits) return PETALS - 1
        }
        return PETALS
    }

    /**
     * When no size fits, the last index is returned at the band's middle with fits false; an empty
     * list gives index 0.
     */
    fun label(wedge: Wedge, sizes: List<Size>, pad: Double): Label {
        for ((size, sz) in sizes.withIndex()) {
            val spot = labelAt(wedge, sz.w, sz.h, pad)
            if (spot != null) return Label(size, spot.first, spot.second, true)
        }
        val (x, y) = point((wedge.inner + wedge.outer) / 2, wedge.middle)
        return Label(sizes.lastIndex.coerceAtLeast(0), x, y, false)
    }

    /**
     * Aligns sizes across wedges. After a first pass, size indices are grouped alike at a time,
     * and every wedge skips to the furthest group any wedge needed. The skip stops at each list's
     * last index and is added back to size, so with alike 1 one label needing index 2 moves every
     * wedge to index 2 or later.
     */
    fun labels(wedges: List<Wedge>, names: List<List<Size>>, pad: Double, alike: Int = 1): List<Label> {
        val first = wedges.mapIndexed { i, wedge -> label(wedge, names.getOrNull(i).orEmpty(), pad) }
        val most = first.maxOfOrNull { it.size / alike } ?: 0
        if (most == 0) return first
        return wedges.mapIndexed { i, wedge ->
            val all = names.getOrNull(i).orEmpty()
            val skip = minOf(most * alike, all.lastIndex.coerceAtLeast(0))
            val rest = label(wedge, all.drop(skip), pad)
            rest.copy(size = rest.size + skip)
        }
    }

    /**
     * Smallest outer radius at which a w × h box fits on the middle angle. The wedge's own outer
     * limit is set to Double.MAX_VALUE, so only inner and the edges constrain the box.
     */
    fun leastOuter(start: Double, end: Double, inner: Double, gap: Double, w: Double, h: Double, pad: Double): Double {
        val wedge = Wedge(start, end, inner, Double.MAX_VALUE, gap)
        fun fits(radius: Double): Boolean {
            val (x, y) = point(radius, wedge.middle)
            return holds(wedge, x, y, w, h, pad)
        }
        var lo = inner
        var hi = inner + w + h + 1.0
        var guard = 0
        // Grow until the label fits, then bisect down to the smallest radius that holds it.
        while (!fits(hi) && guard++ < 40) hi *= 2
        // Forty halvings narrow the interval about 10¹²-fold, and hi stays on the fitting side.
        repeat(40) {
            val mid = (lo + hi) / 2
            if (fits(mid)) hi = mid else lo = mid
        }
        val (px, py) = point(hi, wedge.middle)
        // The result reaches the box corner farthest from the centre, plus pad, because contains()
        // rejects radii above outer - pad.
        return hypot(abs(px) + w / 2, abs(py) + h / 2) + pad
    }

    /**
     * A petal with count 0 reaches the bud radius, and one with count most reaches m.radius.
     */
    fun closed(m: Measures, counts: List<Int>, most: Int, names: List<List<Size>>, alike: Int = 1): Layout =
        closedWith(m, counts.size, names, alike, 0.0) { i, least, bud ->
            reach(counts[i], most, least, bud, m.radius)
        }

    fun closedByUse(
        m: Measures,
        steps: List<Int>,
        levels: Int,
        names: List<List<Size>>,
        floor: Double,
        alike: Int = 1,
    ): Layout = closedWith(m, steps.size, names, alike, floor) { i, _, bud ->
        stepReach(steps[i], levels, bud, m.radius)
    }

    private fun closedWith(
        measures: Measures,
        n: Int,
        names: List<List<Size>>,
        alike: Int,
        floor: Double,
        reachOf: (Int, Double, Double) -> Double,
    ): Layout {
        val inner = measures.hub + 2 * measures.gap
        val arcs = spans(n)
        // need is the largest outer radius any petal's first name size requires, plus another pad,
        // held between inner and radius·LEAST. With no names it is inner.
        val need = arcs.mapIndexed { i, (start, end) ->
            val first = names.getOrNull(i)?.firstOrNull()
            if (first != null) {
                leastOuter(start, end, inner, measures.gap, first.w, first.h, measures.pad) + measures.pad
            } else {
                inner
            }
        }.maxOrNull()?.coerceIn(inner, measures.radius * LEAST) ?: inner
        // A positive floor lifts bud to at least inner + floor, capped at radius, and never below
        // need.
        val bud = if (floor > 0.0) max(need, min(inner + floor, measures.radius)) else need
        val wedges = arcs.mapIndexed { i, (start, end) ->
            Wedge(start, end, inner, reachOf(i, inner, bud), measures.gap)
        }
        val placed = labels(wedges, names, measures.pad, alike)
        // Petals whose label still fails grow to full radius. All labels are then redone so that
        // sizes stay aligned, and the returned Layout has no ring.
        if (placed.any { !it.fits }) {
            val full = wedges.mapIndexed { i, w -> if (placed[i].fits) w else w.copy(outer = max(w.outer, measures.radius)) }
            return Layout(measures.hub, full, labels(full, names, measures.pad, alike))
        }
        return Layout(measures.hub, wedges, placed)
    }

    /**
     * Takes the first size whose half-diagonal plus pad fits the budget, the larger of m.hub and a
     * quarter of radius, and never returns less than m.hub. If none fits, it returns the budget
     * with the last index, which is -1 for an empty list.
     */
    fun hub(m: Measures, name: List<Size>): Pair<Double, Int> {
        val budget = max(m.hub, m.radius / 4)
        for ((index, size) in name.withIndex()) {
            val radius = hypot(size.w / 2, size.h / 2) + m.pad
            if (radius <= budget) return max(m.hub, radius) to index
        }
        return budget to name.lastIndex
    }

    /**
     * Equals the opened petal's outer edge from openWith() plus another 4·gap.
     */
    fun ringInner(m: Measures, name: List<Size>): Double =
        hub(m, name).first + 2 * m.gap + m.radius * BUD + 4 * m.gap

    fun ringSize(m: Measures, name: List<Size>): Int {
        val span = (ringInner(m, name) + m.radius) * PI
        // π·(inner + outer) is the circumference at the ring's middle radius. For example,
        // ringInner 100, radius 300 and arc 150 give 1256.6 / 150, which becomes 8.
        return floor(span / m.arc).toInt().coerceIn(2, RING)
    }

    fun open(
        m: Measures,
        counts: List<Int>,
        most: Int,
        open: Int,
        name: List<Size>,
        places: List<List<Size>>,
        alike: Int = 1,
    ): Layout = openWith(m, counts.size, open, name, places, alike) { i, inner, least, full ->
        reach(counts[i], most, inner, least, full)
    }

    fun openByUse(
        m: Measures,
        steps: List<Int>,
        levels: Int,
        open: Int,
        name: List<Size>,
        places: List<List<Size>>,
        alike: Int = 1,
    ): Layout = openWith(m, steps.size, open, name, places, alike) { i, _, least, full ->
        stepReach(steps[i], levels, least, full)
    }

    private fun openWith(
        measures: Measures,
        n: Int,
        open: Int,
        name: List<Size>,
        places: List<List<Size>>,
        alike: Int,
        reachOf: (Int, Double, Double, Double) -> Double,
    ): Layout {
        val (hubRadius, hubIndex) = hub(measures, name)
        val inner = hubRadius + 2 * measures.gap
        val bud = inner + measures.radius * BUD
        // The open petal reaches exactly bud, and the others range from 40% of the way to bud up
        // to bud. Every petal therefore ends inside ringInner.
        val petals = spans(n, open, OPEN_SPAN).mapIndexed { i, (start, end) ->
            val outer = if (i == open) bud else reachOf(i, inner, inner + (bud - inner) * 0.4, bud)
            Wedge(start, end, inner, outer, measures.gap)
        }
        val ringInner = ringInner(measures, name)
        val ring = spans(places.size).map { (a, b) -> Wedge(a, b, ringInner, measures.radius, measures.gap) }
        val names = petals.map { null as Label? }
        return Layout(hubRadius, petals, names, ring, labels(ring, places, measures.pad, alike), hubIndex)
    }

    fun between(a: Wedge, b: Wedge, t: Double): Wedge {
        fun mix(u: Double, v: Double) = u + (v - u) * t
        // Rounding to whole turns brings b's middle within PI of a's. For example, a.middle 0.1
        // and b.middle 6.2 give turn -TAU, so the wedge crosses angle 0 the short way.
        val turn = (((a.middle - b.middle) / TAU).roundToLong()) * TAU
        return Wedge(
            mix(a.start, b.start + turn),
            mix(a.end, b.end + turn),
            mix(a.inner, b.inner),
            mix(a.outer, b.outer),
            mix(a.gap, b.gap),
        )
    }

    fun circle(m: Measures, n: Int, names: List<List<Size>>, alike: Int = 1): Layout {
        val wedges = spans(n).map { (a, b) -> Wedge(a, b, m.hub, m.radius) }
        return Layout(m.hub, wedges, ringed(wedges, names, m.pad, alike))
    }

    fun circleOpen(m: Measures, n: Int, name: List<Size>, places: List<List<Size>>, alike: Int = 1): Layout {
        val (hubRadius, hubIndex) = hub(m, name)
        val ringInner = ringInner(m, name)
        // Petals fill hub to ringInner and places fill ringInner to radius, both without gaps.
        val petals = spans(n).map { (a, b) -> Wedge(a, b, hubRadius, ringInner) }
        val ring = spans(places.size).map { (a, b) -> Wedge(a, b, ringInner, m.radius) }
        val names = petals.map { null as Label? }
        return Layout(hubRadius, petals, names, ring, ringed(ring, places, m.pad, alike), hubIndex)
    }

    /**
     * Size indices are tried in groups of alike. For each group, 97 radii within the band all
     * wedges share are marked where every named wedge fits a size from that group, and the first
     * group with such a radius wins. If no group has one, labels() places each wedge separately.
     */
    fun ringed(wedges: List<Wedge>, names: List<List<Size>>, pad: Double, alike: Int = 1): List<Label> {
        if (wedges.isEmpty()) return emptyList()
        val inner = wedges.maxOf { it.inner }
        val outer = wedges.minOf { it.outer }
        val divisions = 96
        fun radiusAt(k: Int) = inner + (outer - inner) * k / divisions
        val most = names.maxOfOrNull { it.size } ?: 0
        val rounds = (most + alike - 1) / alike
        for (round in 0 until rounds) {
            fun choice(index: Int, radius: Double): Int? {
                val screens = names.getOrNull(index).orEmpty()
                val wedge = wedges[index]
                val (x, y) = point(radius, wedge.middle)
                val first = round * alike
                return (first until minOf(first + alike, screens.size))
                    .firstOrNull { holds(wedge, x, y, screens[it].w, screens[it].h, pad) }
            }
            val flags = (0..divisions).map { k -> wedges.indices.all { i ->
                val screens = names.getOrNull(i)
                // Wedges without names never block a radius; they get size 0 below.
                screens.isNullOrEmpty() || choice(i, radiusAt(k)) != null
            } }
            // Longest run of radii where every named wedge fits a label at the same distance.
            var best = IntRange.EMPTY
            var start = -1
            // Running k one past divisions closes a run that ends at the last sample.
            for (k in 0..divisions + 1) {
                if (k <= divisions && flags[k]) {
                    if (start < 0) start = k
                } else {
                    if (start >= 0 && k - start > best.count()) best = start until k
                    start = -1
                }
            }
            if (!best.isEmpty()) {
                val radius = radiusAt((best.first + best.last) / 2)
                return wedges.indices.map { i ->
                    val (x, y) = point(radius, wedges[i].middle)
                    Label(choice(i, radius) ?: 0, x, y, true)
                }
            }
        }
        return labels(wedges, names, pad, alike)
    }

    fun pointer(r: Double, angle: Double, size: Double): List<Pair<Double, Double>> {
        val base = point(r + 0.8 * size, angle)
        // (cos, sin) is perpendicular to the radial direction (sin, -cos), so the base is size
        // wide. It sits 0.8·size outside the tip, which therefore points toward the centre.
        val along = cos(angle) * size / 2
        val across = sin(angle) * size / 2
        return listOf(point(r, angle), base.first - along to base.second - across, base.first + along to base.second + across)
    }

    fun wash(color: Int, background: Int, text: Int, amount: Double, ratio: Double = 7.0): Int {
        var level = amount.coerceIn(0.0, 1.0)
        // Lowers level in steps of 0.01 until Hues.contrast reaches ratio or level reaches 0,
        // which takes at most about 100 steps.
        while (level > 0.0 && Hues.contrast(text, Hues.mix(background, color, level)) < ratio) level -= 0.01
        return Hues.mix(background, color, level.coerceAtLeast(0.0))
    }

    fun withIcon(name: Size, icon: Double, gap: Double): Size = Size(max(name.w, icon), name.h + icon + gap)

    fun rule(place: Wedge, length: Double, inset: Double): Triple<Double, Double, Double> {
        val radius = (place.outer - inset).coerceAtLeast(place.inner)
        // Uses the smaller of two half-angles: length/2 in radians at this radius, and LEAST of
        // half the gap-trimmed angle. For example, length 40 at radius 100 wants 0.2 rad, and a
        // usable 0.3 rad caps it at 0.12.
        val half = min(length / 2 / radius, (place.to(radius) - place.from(radius)) / 2 * LEAST)
        return Triple(radius, place.middle - half, place.middle + half)
    }

    fun hit(layout: Layout, x: Double, y: Double): Hit {
        val radius = hypot(x, y)
        if (radius <= layout.hub) return Hit.Center
        layout.petals.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }?.let { return Hit.Petal(it) }
        layout.ring.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }?.let { return Hit.Place(it) }
        val gap = layout.ring.firstOrNull()
        // A miss nearer the centre than the first ring place's inner edge counts as Center. That
        // covers the channels between petals, which contains() excludes.
        if (gap != null && radius < gap.inner) return Hit.Center
        return Hit.None
    }
}
