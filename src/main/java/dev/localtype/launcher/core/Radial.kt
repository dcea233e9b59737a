package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// A ring of items placed around where the hand was set down.
//
// Decisions are angular: the item whose aim is nearest the finger's direction,
// but only inside the ring's tolerance (see [pick]).
//
// Direction comes from weighted cues (see [hand]), combined as a weighted
// circular mean rather than one cue overriding the others.
//
// All geometry is in screen pixels. A page past capacity ends in an explicit
// "more" slot (see [page]).
object Radial {
    // Weight of the position cue in [hand].
    const val POSITION_WEIGHT = 0.3

    /**
     * Hysteresis margin for the held-slot [pick].
     */
    const val STICK = 0.08726646259971647       // ~5 degrees

    // Cone kept clear around the hand's direction: wide when unsure which way
    // the hand lies, narrow when sure.
    private const val MIN_GAP = 0.8726646259971648  // 50 degrees
    private const val MAX_GAP = 1.3962634015954636  // 80 degrees

    /**
     * Smallest page size [capacity] tries.
     */
    private const val FEWEST = 4

    /**
     * Slots per page by default, and the largest size [capacity] tries.
     */
    const val SIZE = 8

    /**
     * One sample per degree in [arc].
     */
    private const val SAMPLES = 360

    // Slots closer together than this are rejected.
    private const val MIN_AIM_STEP = 0.3490658503988659  // 20 degrees

    // Extra radius, in dp, tried when searching for clear space; the second
    // group is tried only when the first finds nothing.
    private val GROWTH = listOf(listOf(0.0, 16.0, 32.0, 48.0), listOf(72.0, 96.0))

    // What is known about the touch contact.
    data class Contact(
        val major: Double,     // <= 0 means absent
        val minor: Double,
        val orientation: Double, // radians
        val size: Double,
        val oriented: Boolean
    ) { val elongation: Double get() {
        // Missing axes give 0, which never passes the 0.10 threshold in [hand].
        if (major <= 0 || minor <= 0) return 0.0
        return (1 - minor / major).coerceIn(0.0, 1.0)
    } }

    enum class Cue { POSITION, ELLIPSE, SETTLING }
    data class Hand(val angle: Double, val confidence: Double, val cue: Cue)

    // Which way the hand lies from the touch.
    //
    // `angle` is a weighted circular mean of the cues; `confidence` is the
    // length of that mean relative to the total weight, scaled by how much
    // evidence there is at all. [cue] names only the strongest input.
    fun hand(
        x: Double, y: Double,
        width: Double, height: Double,
        landed: Contact?, settled: Contact?,
        driftX: Double, driftY: Double,
        mm: Double,
    ): Hand {
        // Position cue: towards a point below the screen, pushed outwards in
        // proportion to how far off-centre the touch is.
        val commitment = height + 10 * mm
        /**
         * This doubles the offset from centre and clamps it to the screen. With width 1000 and x =
         * 400 the target is 300; any touch left of width/4 aims at the left edge.
         */
        val outward = (width / 2 + (x - width / 2) * 2).coerceIn(0.0, width)
        val positionBearing = bearing(outward - x, commitment - y)

        // Settling cue: drift counts only while the contact has grown since it landed.
        val travelled = hypot(driftX, driftY)
        /**
         * True when the contact has grown by more than 5%.
         */
        val grown = if (settled != null && landed != null && landed.major > 0 &&
            settled.major > landed.major * 1.05) 1 else 0
        val settling = if (travelled >= 0.30 * mm && grown == 1) {
            // This gives 0.08 at 0.3 mm of drift, rising to 0.4 at 1.5 mm.
            min(1.0, travelled / (1.5 * mm)) * 0.4
        } else 0.0

        val settlingBearing = bearing(driftX, driftY)
        var ellipseBearing = 0.0
        var ellipseWeight = 0.0
        val pose = settled ?: landed
        if (pose != null && pose.oriented && pose.elongation >= 0.10) {
            // Evidence rises from 0 at elongation 0.10 to 0.85 at 0.40.
            var evidence = ((pose.elongation - 0.10) / 0.30).coerceIn(0.0, 1.0) * 0.85
            // An axis that turned between landing and settling is trusted less.
            if (landed != null && settled != null && landed.oriented) {
                val turn = abs(settled.orientation - landed.orientation) % PI
                // Axes are compared modulo π. The factor is 1 for no turn, falls to 0.5 at 45
                // degrees and stays there.
                evidence *= max(0.0, cos(min(turn, PI - turn) * 2)) * 0.5 + 0.5
            }
            // The ellipse axis is ambiguous by 180 degrees; take the end that
            // agrees with the position and settling cues.
            ellipseBearing = pose.orientation
            // The test is the dot product of the axis direction (sin e, -cos e) with the summed
            // position and settling vectors. When it is negative the axis points away from them,
            // so it is flipped. The bearing may then pass 2π, which sin, cos and [apart] accept.
            if (!(sin(ellipseBearing) * (0.30 * sin(positionBearing) + settling * sin(settlingBearing)) -
                cos(ellipseBearing) * (-0.30 * cos(positionBearing) - settling * cos(settlingBearing)) >= 0)
            ) ellipseBearing += PI
            ellipseWeight = evidence
        }
        val salience = mutableListOf(
            Triple(Cue.POSITION, positionBearing, POSITION_WEIGHT),
            Triple(Cue.ELLIPSE, ellipseBearing, ellipseWeight),
            Triple(Cue.SETTLING, settlingBearing, settling),
        ).filter { it.third > 0 }
        val px = salience.sumOf { it.third * sin(it.second) }
        val py = salience.sumOf { -it.third * cos(it.second) }
        val total = salience.sumOf { it.third }
        val length = hypot(px, py)
        /**
         * When the cues cancel out, the position bearing is used instead.
         */
        val composed = if (length < 1e-9) positionBearing else bearing(px, py)
        /**
         * This is the chance that at least one cue is right, if each weight were a probability.
         * Position alone gives 1 − 0.7 = 0.3. Position with an aligned ellipse of 0.85 gives 1 −
         * 0.7 × 0.15 = 0.895.
         */
        val cohesion = 1 - salience.fold(1.0) { product, input ->
            product * (1 - input.third)
        }
        /**
         * Agreeing cues give length/total = 1, and opposing cues shrink it towards 0. The position
         * weight is always positive, so total is never zero and maxBy never sees an empty list.
         */
        val confidence = (length / total * cohesion).coerceIn(0.0, 1.0)
        val cue = salience.maxBy { it.third }.first
        return Hand(composed, confidence, cue)
    }

    // Contact width clamped to 5..12 mm; 9 mm when unknown.
    fun finger(contact: Contact?, mm: Double): Double =
        if (contact == null || contact.major <= 0) 9 * mm else contact.major.coerceIn(5 * mm, 12 * mm)

    fun radius(room: Room): Double {
        val shorter = min(room.width, room.height)
        // With dp = 1 and a shorter side of 400: (400 − 104) / 2 − 8 = 140.
        val maximum = (shorter - 104 * room.dp) / 2 - 8 * room.dp
        return maximum.coerceIn(72 * room.dp, 150 * room.dp)
    }

    // Index of the slot among `n` evenly spaced ones that the direction points at,
    // or -1 inside the dead zone.
    fun pick(n: Int, dx: Double, dy: Double, dead: Double): Int {
        if (n <= 0 || hypot(dx, dy) < dead) return -1
        val heading = bearing(dx, dy)
        // Adding half a slot centres slot 0 on screen-up, and the modulo folds headings just below
        // 2π back to slot 0. With n = 8, a heading of 0.3 rad gives (0.3 + 0.39) / 0.79 = 0.88,
        // which is slot 0.
        return ((heading + PI / n) / (2 * PI / n)).toInt() % n
    }

    // Clockwise bearing from screen-up, in 0..2π.
    fun bearing(dx: Double, dy: Double): Double = (atan2(dx, -dy) + 2 * PI) % (2 * PI)

    // The full ring: `n` evenly spaced slots around a centre kept on screen.
    fun ring(n: Int, x: Double, y: Double, room: Room): Ring {
        val radius = radius(room)
        // Slots narrower than an item when the ring is crowded.
        val slotWidth = when {
            // Otherwise this is the chord between neighbouring slots: n = 8 and radius 140 give 2
            // × 140 × sin(22.5°) ≈ 107.
            n <= 1 -> room.itemWidth
            else -> min(room.itemWidth, 2 * radius * sin(PI / n))
        }

        val minimum = min(room.word, room.itemWidth)
        val buttonWidth = max(slotWidth, minimum)
        val margin = radius + buttonWidth / 2
        val lowerMargin = radius + room.itemHeight / 2
        // When the screen is narrower than the ring, the centre goes to mid-screen instead of
        // being clamped.
        val centreX = if (room.width > 2 * margin)
            x.coerceIn(margin, room.width - margin) else room.width / 2
        val centreY = if (room.height > 2 * lowerMargin)
            y.coerceIn(lowerMargin, room.height - lowerMargin) else room.height / 2

        // Origin and centre coincide here, so each slot's aim equals its angle.
        val angles = (0 until n).map { angle(it, n) }
        val rawX = angles.map { centreX + radius * sin(it) }
        val rawY = angles.map { centreY - radius * cos(it) }
        val widest = List(n) { slotWidth }
        val places = placed(rawX, rawY, widest, room).mapIndexed { i, slot ->
            Place(slot.first, slot.second, max(slot.third, minimum), angles[i], angles[i])
        }
        return Ring(centreX, centreY, centreX, centreY,
            radius, places, if (n <= 1) PI else PI / n + 1e-9, full = true)
    }

    // Each slot's width, narrowed to the horizontal distance to any other slot
    // whose row overlaps its own.
    private fun placed(
        rawX: List<Double>, rawY: List<Double>, widest: List<Double>, room: Room,
    ): List<Triple<Double, Double, Double>> = rawX.indices.map { i ->
        var available = widest[i]
        // Items whose rows overlap and whose centres are d apart horizontally fit side by side
        // only if each is at most d wide.
        for (j in rawX.indices) if (j != i && abs(rawY[i] - rawY[j]) < room.itemHeight)
            available = min(available, (rawX[i] - rawX[j]).absoluteValue)
        Triple(rawX[i], rawY[i], available)
    }

    // ---- Sectoral layout ----

    // A ring placed clear of the hand; when none fits, the full ring turned
    // towards the touch.
    fun around(
        n: Int, x: Double, y: Double,
        hand: Hand, finger: Double, room: Room,
    ): Ring {
        return search(n, x, y, hand, finger, room, true)
            ?: aside(ring(n, x, y, room), x, y, room)
    }

    // Turns the ring's slots so one lines up with the direction from its centre
    // to the touch, and aims them from the touch. Left alone when the touch is
    // close to the centre.
    private fun aside(ring: Ring, x: Double, y: Double, room: Room): Ring {
        val n = ring.places.size
        // Closer than 36 dp, the ring is returned unturned with its own tolerance.
        if (n == 0 || hypot(x - ring.centerX, y - ring.centerY) < 36 * room.dp) return ring
        val step = 2 * PI / n
        val heading = bearing(x - ring.centerX, y - ring.centerY)
        val half = step / 2
        // The shift ends in (-half, half], so slots turn by at most half a step.
        var shift = (heading % step + step) % step
        if (shift > half) shift -= step
        val angles = (0 until n).map { angle(it, n) + shift }
        val slotWidth = if (n == 1) room.itemWidth
        else min(room.itemWidth, 2 * ring.radius * sin(PI / n))
        val minimum = min(room.word, room.itemWidth)
        val rawX = angles.map { ring.centerX + ring.radius * sin(it) }
        val rawY = angles.map { ring.centerY - ring.radius * cos(it) }
        val widest = List(n) { slotWidth }
        val places = placed(rawX, rawY, widest, room).mapIndexed { i, slot ->
            Place(slot.first, slot.second, max(slot.third, minimum), angles[i],
                bearing(slot.first - x, slot.second - y))
        }
        // With tolerance π, any direction outside the dead zone picks the nearest slot.
        return ring.copy(originX = x, originY = y, places = places, tolerance = PI)
    }

    // The largest page size, from [SIZE] down to [FEWEST], whose first page fits
    // on a clear arc; [SIZE] when none does.
    fun capacity(count: Int, x: Double, y: Double, hand: Hand, finger: Double, room: Room): Int {
        for (growth in GROWTH) {
            var lastPlaces = -1
            for (step in SIZE downTo FEWEST) {
                val places = page(count, 0, step).places
                // Step sizes that give the same slot count would repeat the same search. With 5
                // items, steps 8 down to 5 all give 5 places and step 4 gives 4, so only two
                // searches run.
                if (places == lastPlaces) continue
                lastPlaces = places
                // One growth group at a time: every page size is tried at the small extra radii
                // before any size at a larger one.
                if (search(places, x, y, hand, finger, room, false, listOf(growth)) != null)
                    return step
            }
        }
        return SIZE
    }

    private fun search(
        n: Int, contactX: Double, contactY: Double,
        hand: Hand, finger: Double, room: Room, moved: Boolean,
        growth: List<List<Double>> = GROWTH,
    ): Ring? {
        if (n <= 0) return null
        val base = ring(n, contactX, contactY, room)
        val dp = room.dp
        // Widths an arc must reach: `atMinimum` to be kept as a fallback,
        // `readable` to be taken at once.
        val baseWidth = base.places.minOf { it.width }
        // atMinimum is at least 48 dp and at least the word width, and never above itemWidth.
        val atMinimum = min(room.itemWidth, maxOf(48 * dp, room.word, min(60 * dp, baseWidth * 0.75)))
        val readable = max(atMinimum, min(84 * dp, baseWidth * 0.85))
        // Less confidence in the hand's direction widens the cone kept clear.
        val gap = ((1 - hand.confidence) * 0.5235987755982988 + MIN_GAP)
            .coerceIn(MIN_GAP, MAX_GAP)
        // Only when moved does the centre step in quarters, 0..4, towards the full ring's centre;
        // otherwise it stays on the contact.
        val stepping = if (moved) 4 else 0
        for (step in 0..stepping) {
            for (extras in growth) {
                // The arc's centre moves from the contact towards the full ring's centre.
                val ox = contactX + (base.centerX - contactX) * step / 4
                val oy = contactY + (base.centerY - contactY) * step / 4
                // With full confidence, gap equals MIN_GAP and the three depths collapse into one.
                val depths = listOf(gap, (gap + MIN_GAP) / 2, MIN_GAP).distinct()
                var fallback: Ring? = null
                var fallbackWidth = 0.0
                for (depth in depths) for (extra in extras) for (straight in listOf(false, true)) {
                    val radius = base.radius + extra * dp
                    // The circle is centred on the shifted point (ox, oy), while aims and the cone
                    // are measured from the touch.
                    val safe = arc(n, contactX, contactY, ox, oy, radius, hand.angle,
                        depth, finger, atMinimum, straight, room) ?: continue
                    val narrowest = safe.places.minOf { it.width }
                    if (narrowest >= readable) return safe
                    // A later candidate replaces the fallback only when it is more than 4 dp
                    // wider, so near-ties keep the earlier, wider cone and smaller radius.
                    if (narrowest >= atMinimum && narrowest > fallbackWidth + 4 * dp) {
                        fallbackWidth = narrowest
                        fallback = safe
                    }
                }
                // The best fallback is returned before any larger growth group or further centre
                // shift is tried.
                if (fallback != null) return fallback
            }
        }
        return null
    }

    // The slot whose aim is angularly closest to where the finger points, if
    // within the ring's tolerance.
    fun pick(ring: Ring, dx: Double, dy: Double, dead: Double): Int {
        if (ring.places.isEmpty() || hypot(dx, dy) < dead) return -1
        val heading = bearing(dx, dy)
        var best = 0
        var leastApart = apart(heading, ring.places[0].aim)
        for (i in 1 until ring.places.size) {
            val d = apart(heading, ring.places[i].aim)
            if (d < leastApart) { best = i; leastApart = d }
        }
        // Ties go to the lower index.
        return best.takeIf { leastApart <= ring.tolerance } ?: -1
    }

    // Keeps the held slot unless the new one is closer by at least [STICK].
    fun pick(ring: Ring, dx: Double, dy: Double, dead: Double, held: Int): Int {
        val next = pick(ring, dx, dy, dead)
        // An invalid held index disables stickiness.
        if (next < 0 || next == held || held < 0 || held >= ring.places.size) return next
        val heading = bearing(dx, dy)
        val current = apart(heading, ring.places[held].aim)
        val alternative = apart(heading, ring.places[next].aim)
        // For example, held 6 degrees off and next 2 degrees off: 4 is less than 5 degrees, so
        // held is kept.
        return if (current - alternative < STICK) held else next
    }

    // Per slot, 0..1: how far the finger has travelled towards it, times how
    // closely it points at it relative to the nearest neighbouring slot.
    fun nearness(ring: Ring, dx: Double, dy: Double, dead: Double): DoubleArray {
        val slots = ring.places
        val out = DoubleArray(slots.size)
        val reach = hypot(dx, dy)
        if (reach < dead) return out
        val direction = bearing(dx, dy)
        for (i in slots.indices) {
            val slot = slots[i]
            val slotReach = hypot(slot.x - ring.originX, slot.y - ring.originY)
            // This is 0 at the dead zone's edge and 1 at the slot's own distance. The floor of 1
            // keeps a slot inside the dead zone from dividing by zero or a negative.
            val radial = ((reach - dead) / (slotReach - dead).coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
            var neighbourGap = PI
            for (j in slots.indices) if (j != i) neighbourGap = min(neighbourGap, apart(slot.aim, slots[j].aim))
            // This is 1 when pointing straight at the slot and 0 at the angle to its nearest
            // neighbour; a lone slot measures against π.
            val owned = (1 - apart(direction, slot.aim) / neighbourGap.coerceAtLeast(1e-6)).coerceIn(0.0, 1.0)
            out[i] = radial * owned
        }
        return out
    }

    // Spreads `n` slots over the circle samples that keep an item on screen,
    // lie outside the cone [gap] around [hand], and stay more than [finger]
    // from the line running from the origin along [hand]. Null when too few
    // samples are open or the slots end up too close together.
    private fun arc(
        n: Int, originX: Double, originY: Double, contactX: Double, contactY: Double,
        radius: Double, hand: Double, gap: Double, finger: Double, minimum: Double,
        wrapPoint: Boolean, room: Room,
    ): Ring? {
        val labelHalf = room.itemHeight / 2
        // A segment long enough to leave the screen in the hand's direction.
        val reach = 2 * hypot(room.width, room.height)
        val wallX = originX + reach * sin(hand)
        val wallY = originY - reach * cos(hand)

        val itemWidths = DoubleArray(SAMPLES)
        val open = BooleanArray(SAMPLES)
        for (i in 0 until SAMPLES) {
            val b = 2 * PI * i / SAMPLES
            val px = contactX + radius * sin(b)
            val py = contactY - radius * cos(b)
            // Item width is capped at twice the distance to the nearer side edge, so a centred
            // item stays on screen.
            val labelHalfWidth = min(room.itemWidth, 2 * min(px, room.width - px)) / 2
            itemWidths[i] = labelHalfWidth * 2
            val top = py - labelHalf
            val bottom = py + labelHalf
            open[i] = itemWidths[i] >= minimum &&
                top >= 0 && bottom <= room.height &&
                apart(bearing(px - originX, py - originY), hand) > gap &&
                segmentToBox(originX, originY, wallX, wallY,
                    px - labelHalfWidth, top, px + labelHalfWidth, bottom) > finger
        }
        val count = open.count { it }
        // Fewer open samples than slots.
        if (count < n) return null

        // Walking from just past the longest closed stretch keeps the open samples in one run, so
        // the slots do not split across it.
        val first = start(open)
        val starts = (0 until SAMPLES).map { (first + it) % SAMPLES }
        val candidates = starts.filter { open[it] }
        val weights = candidates.map { sample ->
            val b = 2 * PI * sample / SAMPLES
            if (wrapPoint) 1.0
            else 1 / sqrt(abs(cos(b)) * itemWidths[sample] + abs(sin(b)) * room.itemHeight)
        }
        val mass = weights.sum()
        // Each slot takes the sample where the running weight crosses the middle
        // of its share.
        val chosen = mutableListOf<Int>()
        var cumulative = 0.0
        for ((sample, weight) in candidates.zip(weights)) {
            cumulative += weight
            // One heavy sample can cross several thresholds and be chosen more than once; the zero
            // separation that results is rejected below. The last threshold is mass × (n − 0.5) /
            // n, which is below mass, so all n slots are taken.
            while (chosen.size < n && cumulative >= mass * (chosen.size + 0.5) / n)
                chosen += sample
        }

        val aims = chosen.map { 2 * PI * it / SAMPLES }
        val rawX = aims.map { contactX + radius * sin(it) }
        val rawY = aims.map { contactY - radius * cos(it) }
        val widest = chosen.map { itemWidths[it] }
        val placed = placed(rawX, rawY, widest, room).mapIndexed { i, slot ->
            Place(slot.first, slot.second, slot.third, aims[i],
                bearing(slot.first - originX, slot.second - originY))
        }
        val axes = placed.map { it.aim }.sorted()
        // These are the gaps between neighbouring aims, including the wrap from last to first. The
        // largest is dropped as the gap across the closed side; with one slot nothing remains.
        val separations = axes.indices.map { i ->
            if (i + 1 < axes.size) axes[i + 1] - axes[i]
            else 2 * PI + axes[0] - axes[i]
        }.sorted().dropLast(1)
        // Null with a single slot.
        val narrowest = separations.firstOrNull()
        if (narrowest != null && narrowest < MIN_AIM_STEP) return null

        // Tolerance stays 10 degrees short of the hand's direction and within
        // a share of the median gap between slots.
        val openSpan = 2 * PI * count / SAMPLES
        val seat = placed.minOf { apart(it.aim, hand) }
        // Every aim lies outside the cone, which is at least 50 degrees, so seat less 10 degrees
        // stays positive. With one slot the limit is half the open span, at most π.
        val tolerance = min(
            seat - 0.17453292519943295,
            if (separations.isEmpty()) min(PI, openSpan / 2) else separations[separations.size / 2] * 0.6,
        )
        return Ring(originX, originY, contactX, contactY, radius, placed, tolerance, full = false)
    }

    // The first open sample after the longest closed stretch, or 0 when all
    // samples are open or all are closed.
    private fun start(open: BooleanArray): Int {
        val n = open.size
        if (!open.contains(false) || !open.contains(true)) return 0
        // Starting from an open sample means no closed run is split at the loop's start. The last
        // step returns to that sample, closing the wrap.
        var firstOpen = open.indexOf(true)
        var run = 0
        var longest = -1
        var best = -1
        for (k in 1..n) {
            val i = (firstOpen + k) % n
            if (!open[i]) run++ else {
                if (run > longest) { longest = run; best = i }
                run = 0
            }
        }
        return best
    }

    // Distance between a segment and a box; 0 when they touch.
    private fun segmentToBox(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
    ): Double {
        // When they do not touch, the nearest points of a segment and a box are an endpoint or a
        // box corner.
        if (crosses(startX, startY, endX, endY, left, top, right, bottom)) return 0.0
        return minOf(
            pointToBox(startX, startY, left, top, right, bottom),
            pointToBox(endX, endY, left, top, right, bottom),
            pointToSegment(left, top, startX, startY, endX, endY),
            pointToSegment(right, top, startX, startY, endX, endY),
            pointToSegment(right, bottom, startX, startY, endX, endY),
            pointToSegment(left, bottom, startX, startY, endX, endY),
        )
    }

    private fun pointToBox(pointX: Double, pointY: Double, left: Double, top: Double, right: Double, bottom: Double): Double =
        hypot(max(max(left - pointX, 0.0), pointX - right), max(max(top - pointY, 0.0), pointY - bottom))

    private fun pointToSegment(
        pointX: Double,
        pointY: Double,
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
    ): Double {
        val x = endX - startX
        val y = endY - startY
        val span = x * x + y * y
        // A zero-length segment measures to its start.
        val fraction = if (span == 0.0) 0.0 else (((pointX - startX) * x + (pointY - startY) * y) / span)
            .coerceIn(0.0, 1.0)
        val nearestX = pointX - startX - x * fraction
        val nearestY = pointY - startY - fraction * y
        return sqrt(nearestX * nearestX + nearestY * nearestY)
    }

    // Whether the segment enters the box (Liang–Barsky clipping).
    private fun crosses(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
    ): Boolean {
        val x = endX - startX
        val y = endY - startY
        var enter = 0.0
        var leave = 1.0
        for (side in 0 until 4) {
            val p = when (side) { 0 -> -x; 1 -> x; 2 -> -y; else -> y }
            val q = when (side) {
                0 -> startX - left
                1 -> right - startX
                2 -> startY - top
                else -> bottom - startY
            }
            // Parallel to this side: being outside it means no crossing at all.
            if (p == 0.0) {
                if (q < 0.0) return false
                continue
            }
            val fraction = q / p
            if (p < 0.0) {
                if (fraction > leave) return false
                if (fraction > enter) enter = fraction
            } else {
                if (fraction < enter) return false
                if (fraction < leave) leave = fraction
            }
        }
        return true
    }

    fun angle(i: Int, n: Int): Double = 2 * PI * i / n

    data class Place(
        val x: Double,
        val y: Double,
        val width: Double,
        val angle: Double,
        // Bearing of this slot seen from the ring's origin.
        val aim: Double,
    )

    data class Ring(
        // Touch position that aims and nearness are measured from.
        val originX: Double,
        val originY: Double,
        val centerX: Double,
        val centerY: Double,
        val radius: Double,
        val places: List<Place>,
        // Largest angle between the finger's direction and a slot's aim that
        // still picks that slot.
        val tolerance: Double,
        val full: Boolean,
    )

    // Screen size and item metrics in pixels; [dp] is the density scale.
    data class Room(
        val width: Double,
        val height: Double,
        val itemWidth: Double,
        val itemHeight: Double,
        val dp: Double,
        val word: Double = 0.0
    )

    // Items [start, end) of the list; [more] adds a slot leading to the next page.
    data class Page(val start: Int, val end: Int, val more: Boolean) {
        val places: Int get() = end - start + (if (more) 1 else 0)
    }

    // Page `index` of `count` items drawn into `size` slots. A page that stops
    // short of the end spends its last slot on "more".
    fun page(count: Int, index: Int, size: Int = SIZE): Page {
        // At least 2, so a page with "more" still holds one item.
        val size = size.coerceAtLeast(2)
        var cursor = 0
        var segment = 0
        // Strictly greater, so exactly size items fit without a "more" slot. With 20 items and
        // size 8, pages run [0,7), [7,14) and [14,20); an index past the last returns the last
        // page.
        while (count - cursor > size) {
            if (segment == index) return Page(cursor, cursor + size - 1, true)
            cursor += size - 1
            segment++
        }
        return Page(cursor, count, false)
    }

    // Unsigned angle between two bearings, in 0..π.
    fun apart(a: Double, b: Double): Double {
        // Works for any bearings, including ones past 2π.
        val d = (a - b).absoluteValue % (2 * PI)
        return if (d > PI) 2 * PI - d else d
    }

}
