package dev.localtype.launcher.core

import kotlin.math.hypot

/**
 * Parting. Lays paragraphs of names out as a page: each paragraph's heading sits in a left column
 * and its names flow in reading order beside it. The ceiling size is tried first with tappable
 * targets, then sizes between floor and ceiling are searched, and finally whole paragraphs fold
 * into a single entry until the page fits its room.
 */

object Parting {
    const val FOLDED = -1

    interface Measure { fun width(text: String, size: Double): Double }
    data class Paragraph(val head: String, val names: List<String>, val folded: String)
    /** width/height bound the page. Names are set between floor and ceiling, headings between
     *  headFloor and head; target is the smallest tappable cell, gutter separates the heading column
     *  from the names, gap is the air between paragraphs as a fraction of the pitch, and separator
     *  sits between names on a line. */
    data class Room(val width: Double, val height: Double, val ceiling: Double, val floor: Double, val leading: Double, val target: Double, val head: Double, val headFloor: Double, val gutter: Double, val gap: Double = 0.4, val separator: String = "\u2003")
    /** One laid-out name: [left, right) is its cell, [inkLeft, inkRight] the centred text span,
     *  top/bottom bound its line. A folded paragraph is a single word named [FOLDED]. */
    data class Word(val paragraph: Int, val name: Int, val line: Int, val left: Double, val right: Double, val inkLeft: Double, val inkRight: Double, val top: Double, val bottom: Double)
    /** A line is the run of words [first, end); rule is the seam above it when it opens a paragraph. */
    data class Line(val top: Double, val bottom: Double, val first: Int, val end: Int, val rule: Double? = null)
    /** One wrapped row of a paragraph heading, placed beside the paragraph's first line. */
    data class Head(val paragraph: Int, val row: Int, val text: String, val line: Int, val left: Double, val right: Double)
    data class Page(val size: Double, val pitch: Double, val tappable: Boolean, val words: List<Word>, val lines: List<Line>, val folded: Set<Int>, val heads: List<Head>, val indent: Double, val headSize: Double, val headPitch: Double) {
        /** The paragraph seams, in paragraph order. */
        val rules: List<Double> get() = lines.mapNotNull { it.rule }
    }

    fun text(paragraph: Paragraph, word: Word): String =
        if (word.name == FOLDED) paragraph.folded else paragraph.names[word.name]

    /**
     * For example, size 20, head 16 and headFloor 10 give min(20, 16, max(10, 15)) = 15.
     */
    fun headSize(size: Double, room: Room): Double =
        minOf(size, room.head, maxOf(room.headFloor, 0.75 * size))

    fun set(paragraphs: List<Paragraph>, measure: Measure, room: Room): Page {
        val nominal = room.ceiling
        val compressed = minOf(room.floor, room.ceiling)
        val nominalWidths = Widths.of(paragraphs, measure, nominal, room)
        lay(paragraphs, nominalWidths, room, tappable = true)?.let { return it }

        // Caches measured layouts by index, so the second bisection never lays out the same size
        // twice.
        val probes = HashMap<Int, Page?>()
        // Must stay equal to the 64 used by at() and measured(): index 64 is the ceiling size,
        // index 0 the floor.
        val bisectionSteps = 64
        // The estimate scales the ceiling widths linearly to each size. It assumes fit is monotone
        // in size, so the bisection finds the largest size that is predicted to fit.
        val nominalPassing = largest(bisectionSteps) { index ->
            estimate(paragraphs, nominalWidths, measure, room, compressed, nominal, index)
        }
        if (nominalPassing >= 0) {
            // Real measurement can disagree with the linear estimate. If the predicted size fails,
            // a second bisection below it uses measured layouts only.
            probes.measured(paragraphs, nominalWidths, measure, room, compressed, nominal, nominalPassing)?.let { return it }
            val boundary = largest(nominalPassing - 1) { overflowing ->
                probes.measured(paragraphs, nominalWidths, measure, room, compressed, nominal, overflowing) != null
            }
            // Non-null because largest() only returns an index whose probe succeeded, and the
            // cache returns that same page.
            if (boundary >= 0) return probes.measured(paragraphs, nominalWidths, measure, room, compressed, nominal, boundary)!!
        }

        val sizes = Widths.of(paragraphs, measure, compressed, room)
        lay(paragraphs, sizes, room, clip = true)?.let { return it }
        // Both tallies use overflow, so every paragraph is measured even past the room. Each
        // paragraph's saving is its unfolded block height minus its folded one.
        val uncurtained = Tally(paragraphs.size)
        val curtained = Tally(paragraphs.size)
        // Empty paragraphs are skipped by lay(), so folding them could save nothing.
        val foldable = (paragraphs.indices).filterTo(HashSet()) { paragraphs[it].names.isNotEmpty() }
        lay(paragraphs, sizes, room, clip = true, overflow = true, tally = uncurtained)
        lay(paragraphs, sizes, room, folded = foldable, clip = true, overflow = true, tally = curtained)
        // The 0.000001 matches the tolerance in admitted(). If no set of folds is enough, start
        // from everything foldable.
        val folded = folds(IntArray(paragraphs.size) { paragraphs[it].names.size },
            DoubleArray(paragraphs.size) { if (it in foldable) uncurtained.blocks[it] - curtained.blocks[it] else 0.0 },
            uncurtained.height - room.height - 0.000001)?.toHashSet() ?: foldable.toHashSet()
        // Savings are estimates, so if the chosen folds still don't fit, fold the paragraph with
        // the most names next, with ties going to the higher index.
        while (true) {
            lay(paragraphs, sizes, room, folded = folded, clip = true)?.let { return it }
            // With clip and overflow set, lay() never returns null, so the !! holds.
            val next = foldable.asSequence().filter { it !in folded }
                .maxWithOrNull(compareBy<Int> { paragraphs[it].names.size }.thenBy { it })
                ?: return lay(paragraphs, sizes, room, folded = folded, clip = true, overflow = true)!!
            folded += next
        }
    }

    /** The paragraphs to fold so their savings cover [need]: fewest folds first, then fewest folded
     *  names. Null when no set of folds saves enough. */
    internal fun folds(apps: IntArray, save: DoubleArray, need: Double): Set<Int>? {
        if (need <= 0.0) return emptySet()
        val n = apps.size
        val totalApps = apps.sum()
        // min[count][weight] holds the greatest saving from exactly count folds covering weight
        // folded names; -infinity marks an unreachable cell.
        val min = Array(n + 1) { DoubleArray(totalApps + 1) { Double.NEGATIVE_INFINITY } }
        min[0][0] = 0.0
        val chosen = Array(n) { Array(n + 1) { BooleanArray(totalApps + 1) } }
        // Both counts and weights run downward, so each paragraph is used at most once. Paragraphs
        // whose fold saves nothing are never chosen.
        for (item in 0 until n) if (save[item] > 0.000000001) for (count in item + 1 downTo 1) {
            if (apps[item] <= totalApps) for (weight in totalApps downTo apps[item]) {
                val previous = min[count - 1][weight - apps[item]]
                // The 0.000000001 margin stops float noise from replacing an equal saving.
                if (previous != Double.NEGATIVE_INFINITY && previous + save[item] > min[count][weight] + 0.000000001) {
                    min[count][weight] = previous + save[item]
                    chosen[item][count][weight] = true
                }
            }
        }
        // Scanning count first, then weight, makes the first hit the fewest folds, then the fewest
        // folded names.
        for (count in 0..n) for (weight in 0..totalApps) if (min[count][weight] >= need) {
            val result = HashSet<Int>()
            var remainingCount = count
            var remainingWeight = weight
            // Walking items backward, a chosen flag marks the item that set this cell, so stepping
            // back by its count and weight retraces the set.
            for (item in n - 1 downTo 0) if (remainingCount > 0 && chosen[item][remainingCount][remainingWeight]) {
                result += item; remainingCount--; remainingWeight -= apps[item]
            }
            return result
        }
        return null
    }

    internal fun foldedPage(paragraphs: List<Paragraph>, measure: Measure, room: Room, folded: Set<Int>): Page? =
        lay(paragraphs, Widths.of(paragraphs, measure, minOf(room.floor, room.ceiling), room),
            room, folded = folded, clip = true)

    /** Largest value in -1..[most] for which [fits] holds, by bisection; -1 when none does. */
    private fun largest(most: Int, fits: (Int) -> Boolean): Int {
        var lo = -1
        var hi = most
        while (lo < hi) {
            // Rounding mid up makes lo always advance, so the loop ends. With most = 64 it makes
            // at most seven probes.
            val mid = (lo + hi + 1) / 2
            if (fits(mid)) lo = mid else hi = mid - 1
        }
        return lo
    }

    private fun MutableMap<Int, Page?>.measured(paragraphs: List<Paragraph>, nominal: Widths,
        measure: Measure, room: Room, compressed: Double, nominalSize: Double,
        index: Int): Page? = getOrPut(index) {
        val size = at(compressed, nominalSize, index)
        // Index 64 is the ceiling size, which was already measured, so those widths are reused.
        lay(paragraphs, if (index == 64) nominal else Widths.of(paragraphs, measure, size, room), room)
    }

    private fun estimate(paragraphs: List<Paragraph>, nominal: Widths, measure: Measure, room: Room,
        compressed: Double, nominalSize: Double, index: Int): Boolean {
        val size = at(compressed, nominalSize, index)
        // Heading widths are measured afresh, because headSize() clamps rather than scales with
        // size.
        return lay(paragraphs, nominal.scaled(size, Heads.of(paragraphs, measure, headSize(size, room))), room) != null
    }

    /** The [count] words nearest a point, by edge distance then centre distance, in index order. */
    fun nearest(page: Page, x: Double, y: Double, count: Int): List<Int> {
        val gaps = DoubleArray(page.words.size) { distance(page.words[it], x, y) }
        val centres = DoubleArray(page.words.size) {
            val word = page.words[it]
            hypot((word.left + word.right) / 2 - x, (word.top + word.bottom) / 2 - y)
        }
        // The nearest count are taken first, then returned in index order.
        return page.words.indices.sortedWith(compareBy<Int>({ gaps[it] }, { centres[it] })).take(count).sorted()
    }

    /** Distance from a point to a word's cell; zero inside it. */
    fun distance(word: Word, x: Double, y: Double): Double =
        hypot(maxOf(word.left - x, 0.0, x - word.right), maxOf(word.top - y, 0.0, y - word.bottom))

    /** Per-paragraph block heights and the total height of one layout pass. */
    private class Tally(size: Int) {
        val blocks = DoubleArray(size); var height = 0.0
    }

    private class Heads(val size: Double, val words: List<List<String>>, val widths: List<DoubleArray>, val space: Double, val folded: DoubleArray) {
        val widest get() = widths.maxOfOrNull { it.maxOrNull() ?: 0.0 } ?: 0.0
        companion object {
            fun of(paragraphs: List<Paragraph>, measure: Measure, size: Double): Heads {
                // A heading with no non-empty words is kept as one word, so it still gets a row.
                val words = paragraphs.map { paragraph ->
                    paragraph.head.split(' ').filter(String::isNotEmpty).ifEmpty { listOf(paragraph.head) }
                }
                return Heads(size, words, words.map { row -> DoubleArray(row.size) { measure.width(row[it], size) } },
                    measure.width(" ", size), DoubleArray(paragraphs.size) { measure.width(paragraphs[it].folded, size) })
            }
        }
    }

    private class Widths(val size: Double, val names: List<DoubleArray>, val separator: Double, val heads: Heads) {
        fun scaled(to: Double, heads: Heads): Widths {
            // Names and the separator scale linearly. Headings are passed in because their size is
            // clamped separately.
            return Widths(to, names.map { row -> DoubleArray(row.size) { row[it] * to / size } }, separator * to / size, heads)
        }
        companion object {
            fun of(paragraphs: List<Paragraph>, measure: Measure, size: Double, room: Room): Widths =
                Widths(size,
                    paragraphs.map { paragraph -> DoubleArray(paragraph.names.size) { measure.width(paragraph.names[it], size) } },
                    measure.width(room.separator, size),
                    Heads.of(paragraphs, measure, headSize(size, room)))
        }
    }

    /**
     * For example, floor 12, ceiling 20 and index 32 give 16.
     */
    private fun at(floor: Double, ceiling: Double, index: Int): Double = floor + (ceiling - floor) * index / 64

    /** Heading column width: a quarter of what the gutters leave, widened to the widest heading
     *  word but never past 0.4 of the page width. */
    fun column(room: Room, widest: Double): Double =
        minOf(maxOf((room.width - 3 * room.gutter) / 4, widest), room.width * 0.4)

    /** Lays the page out at [widths]; null when it doesn't fit, unless [overflow]. [clip] narrows
     *  over-wide names instead of failing; [tappable] pads cells to the target and drops paragraph air. */
    private fun lay(paragraphs: List<Paragraph>, widths: Widths, room: Room, tappable: Boolean = false,
        folded: Set<Int> = emptySet(), clip: Boolean = false, overflow: Boolean = false,
        tally: Tally? = null): Page? {
        val size = widths.size
        val heads = widths.heads
        val stride = size * room.leading
        // Tappable lines are at least one target tall.
        val pitch = if (tappable) maxOf(stride, room.target) else stride
        val below = if (tappable) 0.0 else pitch * room.gap
        val minWidth = if (tappable) room.target else 0.0
        val headPitch = heads.size * room.leading
        val headWidth = column(room, heads.widest)
        val indent = headWidth + room.gutter
        val capacity = room.width - indent
        val words = ArrayList<Word>()
        val lines = ArrayList<Line>()
        val texts = ArrayList<Head>()
        var y = 0.0
        var x = 0.0
        var fresh = true
        var rule: Double? = null

        fun close() {
            if (fresh) return
            // Words are appended in order, so each line starts where the previous one ended. A
            // fresh line has no words and is never closed.
            lines += Line(y, y + pitch, lines.lastOrNull()?.end ?: 0, words.size, rule)
            rule = null; y += pitch; x = 0.0; fresh = true
        }

        fun admitted(seenHeight: Double): Boolean = overflow || seenHeight <= room.height + 0.000001

        fun put(paragraph: Int, name: Int, seen: Double): Boolean {
            // Clipping caps the ink at the line capacity. Padding to the target never pushes a
            // cell past capacity either.
            val ink = if (seen <= capacity) seen else if (clip) capacity else return false
            val padded = minOf(maxOf(ink, minWidth), capacity)
            // Wrap before placing, so the height check below applies to the line the word actually
            // lands on.
            if (!fresh && x + widths.separator + padded > capacity) close()
            if (!admitted(y + pitch)) return false
            val left = indent + if (fresh) 0.0 else x + widths.separator
            words += Word(paragraph, name, lines.size, left, left + padded, left + (padded - ink) / 2,
                left + (padded + ink) / 2, y, y + pitch)
            x = left - indent + padded; fresh = false; return true
        }

        paragraphs.indices.forEach { paragraph ->
            if (paragraph !in folded && paragraphs[paragraph].names.isEmpty()) return@forEach
            // The air between paragraphs is split around the seam. The first paragraph gets no air
            // above, so its seam sits at its top.
            if (lines.isNotEmpty()) y += below / 2
            rule = y; y += below / 2
            val lead = y
            val line = lines.size
            if (paragraph in folded) {
                if (!put(paragraph, FOLDED, heads.folded[paragraph])) return null
            } else paragraphs[paragraph].names.indices.forEach { name ->
                if (!put(paragraph, name, widths.names[paragraph][name])) return null
            }
            close()
            val headRows = rows(heads.words[paragraph], heads.widths[paragraph], heads.space, headWidth)
            headRows.forEachIndexed { row, part ->
                texts += Head(paragraph, row, part.first, line, 0.0, minOf(part.second, headWidth))
            }
            // A heading that wraps to more rows than the names need stretches the paragraph's
            // block.
            y = maxOf(y, lead + pitch + (headRows.size - 1) * headPitch)
            // The block height excludes the air above the paragraph, so the difference between two
            // tallies is only what folding changes.
            tally?.blocks?.set(paragraph, y - lead)
            if (!admitted(y)) return null
        }
        tally?.height = y

        // Bottom-align the page in its room.
        val need = maxOf(0.0, room.height - y)
        // When the page overflows, need is zero and the content starts at the top.
        return Page(size, pitch, tappable,
            words.map { it.copy(top = it.top + need, bottom = it.bottom + need) },
            lines.map { it.copy(top = it.top + need, bottom = it.bottom + need,
                rule = it.rule?.plus(need)) },
            folded.toSet(), texts, indent, heads.size, headPitch)
    }

    /** Heading words wrapped greedily into rows no wider than [column], each with its width. */
    fun rows(words: List<String>, widths: DoubleArray, space: Double, column: Double): List<Pair<String, Double>> {
        val result = ArrayList<Pair<String, Double>>()
        val row = StringBuilder(); var extent = 0.0
        for (i in words.indices) {
            // A word wider than the column still gets a row of its own. Lay() then trims that
            // row's extent to the column.
            if (row.isNotEmpty() && extent + space + widths[i] <= column + 0.000000001) {
                row.append(' ').append(words[i]); extent += widths[i] + space
            } else {
                if (row.isNotEmpty()) result += row.toString() to extent
                row.setLength(0); row.append(words[i]); extent = widths[i]
            }
        }
        if (row.isNotEmpty()) result += row.toString() to extent
        return result
    }

    /** The word under a page-local point, or -1. The line is picked by y (a gap between lines goes
     *  to the nearer one, the page's ends reach out by [reach]), then the horizontally nearest word
     *  within [reach]. */
    fun hitTest(page: Page, x: Double, y: Double, reach: Double): Int {
        val lines = page.lines
        if (lines.isEmpty()) return -1
        // Last line whose top is at or above y.
        var low = 0
        var high = lines.lastIndex
        var above = -1
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (lines[mid].top <= y) {
                above = mid; low = mid + 1
            } else high = mid - 1
        }
        val row = when {
            above < 0 -> if (lines[0].top - y <= reach) 0 else return -1
            y <= lines[above].bottom -> above
            // A point in the air between two lines goes to the nearer line; a tie goes to the
            // upper one.
            above < lines.lastIndex -> if (y - lines[above].bottom <= lines[above + 1].top - y) above else above + 1
            y - lines[above].bottom <= reach -> above
            else -> return -1
        }
        var best = -1
        var gap = Double.MAX_VALUE
        for (index in lines[row].first until lines[row].end) {
            val word = page.words[index]
            val miss = maxOf(word.left - x, 0.0, x - word.right)
            // A strict comparison means equal misses go to the earlier word.
            if (miss < gap) {
                best = index; gap = miss
            }
        }
        return if (gap <= reach) best else -1
    }

    /** The next drag owner: the current word while the point stays within [hold] of it, otherwise
     *  a fresh hit test. */
    fun track(page: Page, x: Double, y: Double, current: Int, reach: Double, hold: Double): Int {
        // getOrNull lets current be -1 or out of range, which falls through to a fresh hit test.
        val word = page.words.getOrNull(current)
        return if (word != null && distance(word, x, y) <= hold) current
        else hitTest(page, x, y, reach)
    }

    /** The vertical span a loupe shows above a line: [tall] up from the top of the line above (or
     *  one pitch above the first line), snapped to the seam or top of the nearest earlier line that
     *  lies at least [tall] higher. */
    fun loupeSpan(page: Page, line: Int, tall: Double): Pair<Double, Double> {
        val bottom = if (line > 0) page.lines[line - 1].top
            else page.lines[line].top - page.pitch
        // The 0.000000001 margin keeps a line exactly tall units up from being skipped by float
        // error. The span snaps to that line's seam when it has one.
        for (i in line - 1 downTo 0) if (page.lines[i].top <= bottom - tall + 0.000000001)
            return (page.lines[i].rule ?: page.lines[i].top) to bottom
        return bottom - tall to bottom
    }

    /** Where a line zoomed by [k] lands in the band: a line that fits is placed by [align] (0 at the
     *  left edge, 1 at the right); a wider one keeps [focus] at the band's centre, clamped so the
     *  band never shows past the line's ends. */
    fun loupeOffset(lineLeft: Double, lineRight: Double, focus: Double, k: Double, bandLeft: Double,
        bandRight: Double, align: Double = 0.0): Double {
        val width = (lineRight - lineLeft) * k
        val band = bandRight - bandLeft
        return if (width <= band) bandLeft + (band - width) * align - lineLeft * k
        else ((bandLeft + bandRight) / 2 - focus * k)
            .coerceIn(bandRight - lineRight * k, bandLeft - lineLeft * k)
    }

    /** Indices of the spans that show whole in the band at this offset and scale, plus [keep]. */
    fun loupeWhole(spans: List<Pair<Double, Double>>, offset: Double, k: Double, bandLeft: Double,
        bandRight: Double, keep: Int): List<Int> = spans.indices.filter { i ->
        i == keep || (spans[i].first * k + offset >= bandLeft - 0.5 && spans[i].second * k + offset <= bandRight + 0.5)
    }
}
