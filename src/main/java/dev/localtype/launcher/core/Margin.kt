package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The side margin rail: groups of ticks laid along a ruler, kind labels
 * beside them, the scrub lens, the fan of names around a focus and the
 * frozen picker. Everything here is model and geometry; nothing draws.
 */
object Margin {

    const val BLOCK_WIDTH = 32f
    const val BLUE = -14787916
    const val BUTTON = 48f
    const val LEAST = 0.5f
    const val NAME_GAP = 12f

    /** Ticks within this many steps of the finger are lensed. */
    const val REACH = 3.6f
    const val RED = -2021860
    const val ROWS = 7
    const val YELLOW = -802048
    const val ZOOM = 1.35f

    /**
     * Fill of group [g]: its own [hue] when colouring by kind, otherwise
     * red, yellow, blue and [ink] in turn.
     */
    fun blockColor(g: Int, hue: Int?, byKind: Boolean, ink: Int): Int {
        // A group with no hue falls through to ink.
        if (byKind) {
            if (hue != null) return hue
        } else {
            // A remainder of 3, or any negative remainder from a negative g, falls through to ink.
            when (g % 4) {
                0 -> return RED
                1 -> return YELLOW
                2 -> return BLUE
            }
        }
        return ink
    }

    /** Paper on [fill] when it reaches contrast 3 or beats ink, otherwise ink. */
    fun tickColor(fill: Int, paper: Int, ink: Int): Int {
        val contrast = Hues.contrast(fill, paper)
        // Ties between paper and ink go to paper.
        return if (contrast >= 3.0 || contrast >= Hues.contrast(fill, ink)) paper else ink
    }

    /** One label in a fan: member index, scale and offset from the anchor. */
    data class Name(val index: Int, val scale: Float, val dy: Float)

    /**
     * Per-style insets of the band, the mark and the kind column, and the
     * gap between groups, all in dp.
     */
    class Sides private constructor(
        val bandOuter: Float,
        val bandInner: Float,
        val markOuter: Float,
        val markInner: Float,
        val kindEnd: Float,
        val gap: Float,
    ) {
        companion object {
            val HAIRLINE = Sides(32f, 88f, 54f, 66f, 92f, 8f)
            val BLOCKS = Sides(0f, 56f, 0f, 32f, 60f, 4f)

            fun of(style: Style): Sides = when (style) {
                Style.HAIRLINE -> HAIRLINE
                Style.BLOCKS -> BLOCKS
            }
        }
    }

    /** Visual style of the rail, choosing its [Sides]. */
    enum class Style { HAIRLINE, BLOCKS }

    /** Where the rail stands in its gesture cycle. */
    enum class Phase { REST, SCRUB, FROZEN }

    /**
     * The rail's geometry in canvas pixels. Horizontal positions are given
     * as depth inward from the rail's edge and mapped to canvas x by [at].
     *
     * [at] mirrors: with [rtl] the rail stands on the left edge, so depths
     * measure inward from there.
     */
    class Plan(
        val style: Style,
        val width: Float,
        val height: Float,
        sizes: List<Int>,
        kindWidth: Float,
        floor: Float,
        val rtl: Boolean = false,
        val dp: Float = 1f,
    ) {
        private val sides = Sides.of(style)
        val bandOuter = sides.bandOuter * dp
        val bandInner = sides.bandInner * dp
        val markOuter = sides.markOuter * dp
        val markInner = sides.markInner * dp
        val kindEnd = sides.kindEnd * dp

        /** Button size; kind labels are spaced by it, closer when crowded. */
        val button = BUTTON * dp

        /** Ticks and group spans between the top inset and the bottom margin. */
        val ruler = Ruler(
            sizes,
            top = (24f * dp).coerceAtMost(
                maxOf(8f * dp, height - 16f * dp - sizes.size * (24f * dp) - (sizes.size - 1) * (sides.gap * dp)),
            ),
            bottom = height - 16f * dp,
            gap = sides.gap * dp,
            minGroup = 24f * dp,
        )
        /**
         * Each kind label aims at its group's midpoint and is spread between namesTop and the full
         * height.
         */
        val kinds = ruler.groups.let { n ->
            Margin.labels(
                FloatArray(n) { (ruler.groupTop(it) + ruler.groupBottom(it)) / 2f },
                button, Margin.namesTop(ruler, floor, button), height,
            )
        }

        /** Width of the kind box inward from the band's inner edge. */
        val kindBox: Float = maxOf(button, kindEnd - bandInner + kindWidth + 8f * dp)
        val kindStart: Float = kindEnd + kindWidth

        /** Inward end of the rows: the kind box beyond the band. */
        val rowsEnd: Float = bandInner + kindBox

        /** Names start past the kind column; [nameRoom] is the width left for them. */
        val nameEnd: Float = kindStart + NAME_GAP * dp
        /**
         * Kept at 1 or more so the width left for names stays positive on a narrow view.
         */
        val nameRoom = (width - nameEnd - 24f * dp).coerceAtLeast(1f)

        /** The band reaches 24dp above and 16dp below the ruler, inside the view. */
        val bandTop: Float = (ruler.top - 24f * dp).coerceAtLeast(0f)
        val bandBottom: Float = (ruler.bottom + 16f * dp).coerceAtMost(height)

        /** Canvas x of a depth inward from the rail's edge. */
        fun at(inward: Float): Float = if (rtl) inward else width - inward

        /**
         * Depths mirror, so markOuter and markInner swap canvas order between sides. minOf and
         * maxOf keep left at or before right.
         */
        val markLeft: Float get() = minOf(at(markOuter), at(markInner))
        val markRight: Float get() = maxOf(at(markOuter), at(markInner))

        /** Left canvas x of the band, whichever side it stands on. */
        val bandLeft: Float get() = if (rtl) bandOuter else width - bandInner
        val bandWidth: Float get() = bandInner - bandOuter

        /** Finger x to scrub depth (distance inward past the band's inner edge). */
        fun depth(x: Float): Float = if (rtl) x - bandInner else at(bandInner) - x
    }

    /**
     * The rail's vertical model in rail-local pixels: groups share the height
     * in proportion to their sizes, gaps stand between them when room allows,
     * and every group keeps a minimum span while room allows.
     */
    class Ruler(sizes: List<Int>, val top: Float, val bottom: Float, gap: Float, minGroup: Float) {
        val groups = sizes.size
        val count = sizes.sumOf { it.coerceAtLeast(0) }
        private val tops = FloatArray(groups)
        private val bottoms = FloatArray(groups)
        private val starts = IntArray(groups + 1)
        private val ticks = FloatArray(count)
        private val groupOf = IntArray(count)

        init {
            val room = (bottom - top).coerceAtLeast(0f)
            val dividers = if (groups > 1) gap * (groups - 1) else 0f
            // Gaps between groups stand only when the height affords them all.
            val gapUsed = if (dividers <= room) gap else 0f
            val usable = room - if (dividers <= room) dividers else 0f
            // Each pinned group takes pinnedSpan, which falls below minGroup when equal shares
            // cannot reach it, so pinned groups together never exceed usable.
            val pinnedSpan = if (groups > 0) minOf(minGroup, usable / groups) else 0f
            // Repeatedly pin groups that would fall below the minimum to it,
            // sharing the rest in proportion to size.
            val collapsed = BooleanArray(groups) { sizes[it] <= 0 }
            var body = 0f
            // Each pass pins at least one more group or stops, so the loop ends within groups
            // passes. Groups of size zero or less start pinned and get a span with no ticks.
            // Example: sizes 1 and 9, usable 100, minGroup 24. A body of 10 leaves the first group
            // at 10, so it is pinned to 24 and body becomes 76/9, giving spans 24 and 76.
            while (true) {
                val open = sizes.indices.filterNot { collapsed[it] }
                if (open.isEmpty()) break
                val weight = open.sumOf { sizes[it] }
                // weight is positive here because only groups with size above zero stay open.
                body = (usable - (groups - open.size) * pinnedSpan) / weight
                val next = open.filter { sizes[it] * body < pinnedSpan }
                if (next.isEmpty()) break
                next.forEach { collapsed[it] = true }
            }
            var y = top
            var at = 0
            for (g in 0 until groups) {
                val n = sizes[g].coerceAtLeast(0)
                val span = if (collapsed[g]) pinnedSpan else n * body
                tops[g] = y
                bottoms[g] = y + span
                starts[g] = at
                // Ticks sit at the middle of equal slots, so a group of 2 spanning 40 puts them 10
                // and 30 below its top.
                repeat(n) { j -> ticks[at] = y + (j + 0.5f) * span / n; groupOf[at] = g; at++ }
                y += span + gapUsed
            }
            starts[groups] = at
        }

        fun groupTop(g: Int): Float = tops[g]
        fun groupBottom(g: Int): Float = bottoms[g]
        fun groupStart(g: Int): Int = starts[g]
        fun groupAt(i: Int): Int = groupOf[i]
        fun tickY(i: Int): Float = ticks[i]

        /** Nearest tick to a rail-local y, clamped to the column. */
        fun indexAt(y: Float): Int {
            // An empty ruler gives -1, which callers treat as no focus.
            if (count == 0) return -1
            var lo = 0
            var hi = count - 1
            if (y <= ticks[0]) return 0
            if (y >= ticks[hi]) return hi
            while (hi - lo > 1) {
                val mid = (lo + hi) ushr 1
                if (ticks[mid] <= y) lo = mid else hi = mid
            }
            // A y exactly midway between two ticks picks the lower index.
            return if (y - ticks[lo] <= ticks[hi] - y) lo else hi
        }
    }

    /** Label centers and the spacing between them. */
    class Labels(
        val centers: FloatArray,
        val spacing: Float,
    )

    /**
     * Places labels [Labels.spacing] apart, in order and as close to their
     * wanted centers as that allows: the offsets wanted[i] - i * spacing are
     * pooled where they decrease, then clamped into [top, bottom].
     */
    fun labels(wanted: FloatArray, size: Float, top: Float, bottom: Float): Labels {
        val n = wanted.size
        if (n == 0) return Labels(FloatArray(0), size)
        /**
         * Spacing shrinks below size when n labels cannot fit between top and bottom at full size.
         */
        val spacing = minOf(size, (bottom - top).coerceAtLeast(0f) / n)
        val sums = FloatArray(n)
        val lengths = IntArray(n)
        var depth = 0
        /**
         * Clusters form a stack kept in place in sums and lengths, and depth never exceeds i + 1,
         * so arrays of size n suffice. Example: wanted 10 and 12 at spacing 8 give offsets 10 and
         * 4. These pool to 7, placing centres at 7 and 15.
         */
        for (i in 0 until n) {
            sums[depth] = wanted[i] - spacing * i
            lengths[depth] = 1
            depth++
            while (depth > 1 && sums[depth - 2] / lengths[depth - 2] > sums[depth - 1] / lengths[depth - 1]) {
                sums[depth - 2] += sums[depth - 1]
                lengths[depth - 2] += lengths[depth - 1]
                depth--
            }
        }
        val pad = spacing / 2f
        val minTop = top + pad
        val maxTop = bottom - pad - spacing * (n - 1)
        val centers = FloatArray(n)
        var index = 0
        for (cluster in 0 until depth) {
            // When the labels overflow, maxOf keeps minTop, so the column starts at top and runs
            // past bottom instead.
            val offset = (sums[cluster] / lengths[cluster]).coerceIn(minTop, maxOf(minTop, maxTop))
            repeat(lengths[cluster]) {
                centers[index] = offset + spacing * index
                index++
            }
        }
        return Labels(centers, spacing)
    }

    /**
     * Top limit for kind labels: at most [floor] and half a label above the
     * first group's bottom, never below 0.
     */
    fun namesTop(ruler: Ruler, floor: Float, size: Float): Float =
        if (ruler.groups == 0) 0f else minOf(
            floor,
            ruler.groupBottom(0) - size / 2f,
        ).coerceAtLeast(0f)

    /** Names fanned around a focus, with the room they take [above] and [below] the anchor. */
    class Fan(val names: List<Name>, val above: Float, val below: Float) {
        /** Anchor near [y] that keeps the fan inside [top, bottom], centred if it cannot fit. */
        fun anchor(y: Float, top: Float, bottom: Float): Float {
            val low = top + above
            val high = bottom - below
            // A fan taller than the span is centred between the limits, spilling equally past
            // both.
            return if (low > high) (low + high) / 2f else y.coerceIn(low, high)
        }
    }

    /** Scales fanning out from the focus: 1.0 at the pivot, tapering out. */
    val SCALES = floatArrayOf(1f, 0.8f, 0.64f, 0.5f)

    /** [row] is a full-size row's height; each neighbour takes its scaled height. */
    fun fan(focus: Int, count: Int, row: Float): Fan {
        // A focus outside the list gives an empty fan that takes no room.
        if (focus !in 0 until count) return Fan(emptyList(), 0f, 0f)
        val out = ArrayList<Name>(2 * SCALES.size - 1)
        out += Name(focus, 1f, 0f)
        var lo = row / 2f
        var hi = row / 2f
        for (d in 1 until SCALES.size) {
            // Each neighbour takes the height of its scaled row.
            val h = SCALES[d] * row
            // Neighbours stack outward, each centred half its own height past the edge reached so
            // far. Example with row 40: the first above sits at -(20 + 16) = -36 and the second at
            // -(52 + 12.8) = -64.8.
            if (focus - d >= 0) { out += Name(focus - d, SCALES[d], -(lo + h / 2f)); lo += h }
            if (focus + d < count) { out += Name(focus + d, SCALES[d], hi + h / 2f); hi += h }
        }
        return Fan(out, lo, hi)
    }

    data class Lensed(val index: Int, val scale: Float, val y: Float)

    /** 0 beyond [REACH], otherwise from 0.5 up to 1.35 at the centre. */
    fun lensScale(u: Float): Float {
        /**
         * Example: u = 1.8 gives t = 0.5, v = 0.75 and a scale of about 0.98. Scale falls toward
         * 0.5 near REACH and drops to 0 at it.
         */
        val t = abs(u) / REACH
        if (t >= 1f) return 0f
        val v = 1f - t * t; return v * v * 0.85f + 0.5f
    }

    /**
     * Ticks around [y] magnified by their distance from it, each shrunk so
     * its width from [widths] fits [room], stacked by their heights and slid
     * to stay within [top, bottom].
     */
    fun lens(
        ruler: Ruler, y: Float, line: Float, top: Float, bottom: Float,
        widths: (Int) -> Float = { 0f }, room: Float = Float.MAX_VALUE,
    ): List<Lensed> {
        val n = ruler.count
        if (n == 0) return emptyList()
        // c is a fractional tick position: a y between two ticks is interpolated between them, and
        // y is clamped to the first and last tick.
        val c = when {
            y <= ruler.tickY(0) -> 0f; y >= ruler.tickY(n - 1) -> (n - 1).toFloat()
            else -> {
                val b = ruler.indexAt(y)
                // indexAt gives the nearest tick; step back one when that tick lies past y, so a
                // is the tick at or before y.
                val a = if (ruler.tickY(b) <= y) b else b - 1
                val h = (a + 1).coerceAtMost(n - 1)
                val d = ruler.tickY(h) - ruler.tickY(a)
                if (h == a || d <= 0f) a.toFloat() else a + (y - ruler.tickY(a)) / d
            }
        }
        // Only ticks within REACH of c are taken. A tick exactly at REACH gets scale 0 and no
        // height.
        val lo = maxOf(0, ceil(c - REACH).toInt()); val hi = minOf(n - 1, floor(c + REACH).toInt())
        if (lo > hi) return emptyList()
        // Only the drawn scale shrinks to fit room. Heights below use the unshrunk scale, so
        // narrowing a wide name does not move its neighbours.
        val scales = FloatArray(hi - lo + 1) { j ->
            val i = lo + j
            val s = lensScale(i - c); val w = widths(i); if (w > 0f && w * s > room) maxOf(minOf(s, room / w), 0f) else s
        }
        val heights = FloatArray(scales.size) { j -> lensScale(lo + j - c) * line }
        val cumulative = FloatArray(scales.size)
        // Adjacent centres stand half of each one's height apart.
        for (j in 1 until cumulative.size) cumulative[j] = cumulative[j - 1] + (heights[j - 1] + heights[j]) / 2f
        val base = floor(c).toInt().coerceIn(lo, hi); val next = (base + 1).coerceAtMost(hi)
        // center is c's position within the stack, interpolated like c itself, so the point under
        // the finger lines up with y.
        val center = cumulative[base - lo] + (c - base) * (cumulative[next - lo] - cumulative[base - lo])
        val start = cumulative[0] - heights[0] / 2f; val end = cumulative.last() + heights.last() / 2f - center
        val minBias = top + (center - start); val maxBias = bottom - end
        // The stack is slid so c lands at y, clamped to stay within top and bottom. A stack taller
        // than that span is centred.
        val bias = if (minBias > maxBias) (minBias + maxBias) / 2f else y.coerceIn(minBias, maxBias)
        return List(scales.size) { j -> Lensed(lo + j, scales[j], cumulative[j] + bias - center) }
    }

    sealed interface Release { object Close : Release; data class Open(val index: Int, val freeze: Freeze, val slot: Int) : Release }

    /**
     * A frozen window of up to `rows` rows around the focus, slid so the
     * focus row sits under the finger.
     */
    data class Freeze(val first: Int, val count: Int, val top: Float, val row: Float) {
        fun rowTop(slot: Int): Float = top + slot * row
        /**
         * Gives -1 above the window or past its last row.
         */
        fun rowAt(y: Float): Int =
            if (count == 0 || y < top) -1 else ((y - top) / row).toInt().let { if (it < count) it else -1 }
        fun slotOf(index: Int): Int = (index - first).let { if (it in 0 until count) it else -1 }
    }

    fun freeze(focus: Int, y: Float, count: Int, row: Float, top: Float, bottom: Float, rows: Int = ROWS): Freeze {
        // At least one row shows even when a whole row does not fit, but never more than count, so
        // an empty list yields the empty Freeze below.
        val shown = minOf(rows, minOf(count, ((bottom - top) / row).toInt().coerceAtLeast(1)))
        if (shown <= 0 || focus !in 0 until count) return Freeze(0, 0, top, row)
        // The focus sits mid-window, with the window clamped to the list ends.
        val first = (focus - shown / 2).coerceIn(0, count - shown)
        val lift = focus - first
        // Slides the window so the focus row is centred under y, then keeps it inside top and
        // bottom. A window taller than the room stays at top.
        val eased = (y - row / 2f - lift * row).coerceIn(top, maxOf(top, bottom - shown * row))
        return Freeze(first, shown, eased, row)
    }

    /** What one move event did, for the host to announce or repaint. */
    enum class Moved { NOTHING, FOCUS, KIND, FROZE, ROW, OFF_ROWS }

    /** One scrub session's state machine: rest → scrub → frozen picker → rest. */
    class Stroke {
        var phase = Phase.REST; private set
        var focus = -1; private set
        var freeze: Freeze? = null; private set
        var row = -1; private set
        var y = 0f; private set // the last y seen

        fun rest() {
            phase = Phase.REST; focus = -1; freeze = null; row = -1
        }

        /** A rail touch-down begins scrubbing at [y]'s nearest tick. */
        fun down(ruler: Ruler, y: Float) {
            // On an empty ruler focus stays -1.
            rest(); this.y = y; phase = Phase.SCRUB; focus = ruler.indexAt(y)
        }

        /**
         * Take one move. [depth] is the reach inward past the band's inner
         * edge; at [freezeAt] the column freezes instead of following the
         * finger. Returns what changed.
         */
        fun move(
            ruler: Ruler,
            depth: Float,
            y: Float,
            freezeAt: Float,
            row: Float,
            height: Float,
        ): Moved {
            if (phase == Phase.REST) return Moved.NOTHING
            this.y = y
            return when (phase) {
                Phase.SCRUB -> when {
                    // Freezing needs a focus, so a stroke on an empty ruler never freezes. With
                    // depth between 0 and freezeAt, a scrub neither moves nor freezes.
                    depth >= freezeAt && focus >= 0 -> {
                        freeze = Margin.freeze(focus, y, ruler.count, row, 0f, height)
                        // row is -1 when y falls outside the window.
                        this.row = freeze!!.rowAt(y)
                        phase = Phase.FROZEN
                        Moved.FROZE
                    }
                    depth <= 0f -> scrub(ruler, y)
                    else -> Moved.NOTHING
                }
                Phase.FROZEN -> when {
                    // Back out of the band: unfreeze and scrub again.
                    depth <= 0f -> {
                        // row resets to -1 so a later freeze does not compare against a stale row.
                        freeze = null
                        this.row = -1
                        phase = Phase.SCRUB
                        scrub(ruler, y)
                    }
                    else -> {
                        val at = freeze?.rowAt(y) ?: -1
                        when {
                            // Further moves within one row, or further moves off the rows, report
                            // nothing.
                            at == this.row -> Moved.NOTHING
                            else -> {
                                this.row = at
                                if (at >= 0) Moved.ROW else Moved.OFF_ROWS
                            }
                        }
                    }
                }
                Phase.REST -> Moved.NOTHING
            }
        }

        /** Moves the focus to the tick nearest [y]; KIND when it enters another group. */
        private fun scrub(ruler: Ruler, y: Float): Moved {
            val i = ruler.indexAt(y)
            if (i == focus || i < 0) return Moved.NOTHING
            // KIND is reported when the new tick's group differs from the old focus's group.
            // Moving from no focus reports FOCUS.
            val otherGroup = focus >= 0 && focus < ruler.count &&
                ruler.groupAt(i) != ruler.groupAt(focus)
            focus = i
            return if (otherGroup) Moved.KIND else Moved.FOCUS
        }

        /**
         * End the stroke: opens the frozen row under the finger only when
         * [settled] and [lifted], otherwise closes.
         */
        fun lift(settled: Boolean, lifted: Boolean = true): Release {
            // freeze and row are read before rest() clears them.
            val frame = freeze
            val hit = row
            // Opening needs a row inside the frame, so lifting off the rows closes.
            val open = lifted && settled && phase == Phase.FROZEN && frame != null &&
                hit >= 0 && hit < frame.count
            rest()
            return if (open) Release.Open(frame!!.first + hit, frame, hit) else Release.Close
        }
    }
}
