package dev.localtype.launcher.core

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The lift's arithmetic, kept apart from drawing. There is no easing and no
 * spring anywhere in this file: every position is distance multiplied by the
 * pitch of whatever occupies that distance. The continuous argument `s` is
 * "cabin index at the line".
 */
object Paternoster {

    /** Per-second friction constant for coasting momentum. */
    const val FRICTION = 4.5f

    /**
     * Order the rows: alphabetical by folded name, then by name, then by tile
     * key. When counting, the most-opened rows lead; otherwise rows follow
     * [order]'s rank, ties keeping the alphabetical order.
     */
    fun ranked(
        rows: List<Board.Row>,
        counting: Boolean,
        order: UseOrder = UseOrder.EMPTY,
    ): List<Board.Row> {
        val alphabetical = rows
            .sortedWith(compareBy<Board.Row> { AppSearch.fold(it.name) }.thenBy { it.name }
                .thenBy { it.tile.key })
        return if (counting) Board.mostOpened(alphabetical)
        else alphabetical.sortedWith(compareBy<Board.Row> { order.rank(it.tile) })
    }

    /** The item shown at `slot` on the endless path of `n` items. */
    fun indexOf(slot: Int, n: Int): Int = Gear.itemOf(slot, n)

    /**
     * Move position `s` by `px` of path length, each item covering its own
     * pitch. Positive `px` moves forward, negative moves back.
     */
    fun advance(s: Double, px: Double, pitch: DoubleArray): Double {
        val n = pitch.size
        // With no pitches there is nothing to travel across, so the position is returned
        // unchanged.
        if (n == 0) return s
        var position = s
        var remaining = px
        // Caps the steps so a pitch array of zeros cannot spin forever; a zero-pitch cabin is
        // passed over without dividing by it.
        var guard = 100_000
        while (abs(remaining) > 1.0e-6 && guard-- > 0) {
            val floor = floor(position)
            val progress = position - floor
            val index = floor.toInt()
            if (remaining > 0.0) {
                // Example: pitch [10, 20], s = 0.5, px = 15 spends 5 to reach 1.0, then 10 of
                // cabin 1's 20, ending at 1.5.
                val here = pitch[indexOf(index, n)]
                val portion = (1.0 - progress) * here
                if (remaining < portion) {
                    position += remaining / here
                    remaining = 0.0
                } else {
                    remaining -= portion
                    position = floor + 1.0
                }
            } else if (progress > 1.0e-9) {
                val here = pitch[indexOf(index, n)]
                val portion = progress * here
                if ((-remaining) < portion) {
                    position -= (-remaining) / here
                    remaining = 0.0
                } else {
                    remaining += portion
                    position = floor
                }
            } else {
                // Sitting exactly on a whole position, a backward move enters the previous cabin
                // and is measured in that cabin's pitch.
                val entering = index - 1
                val here = pitch[indexOf(entering, n)]
                if ((-remaining) < here) {
                    position = floor - (-remaining) / here
                    remaining = 0.0
                } else {
                    remaining += here
                    position = floor - 1.0
                }
            }
        }
        return position
    }

    /** Signed path distance between cup positions, preserving direction. */
    fun distance(s: Double, to: Int, pitch: DoubleArray): Double {
        val n = pitch.size
        if (n == 0) return 0.0
        val index = floor(s).toInt()
        // Subtracts the part of the current cabin already passed. Example: pitch [10, 20], s =
        // 0.5, to = 2 gives -5 + 10 + 20 = 25, the same length that advance spends from 0.5 to
        // reach 2.0.
        var travel = -(s - index) * pitch[indexOf(index, n)]
        if (to >= index) {
            for (slot in index until to) travel += pitch[indexOf(slot, n)]
        } else {
            for (slot in to until index) travel -= pitch[indexOf(slot, n)]
        }
        return travel
    }

    /** Nearest whole position. */
    fun rest(s: Double): Int = s.roundToInt()

    /** The whole position nearest `s` that shows item `index` of `n`. */
    fun nearest(s: Double, index: Int, n: Int): Int {
        val base = rest(s)
        if (n <= 0) return base
        val rawDelta = index - indexOf(base, n)
        // Folds the difference into about ±n/2 so the result is the closer of the two ways round
        // the endless path.
        val delta = when {
            rawDelta > n / 2 -> rawDelta - n
            rawDelta < -n / 2 -> rawDelta + n
            else -> rawDelta
        }
        return base + delta
    }

    /**
     * Where a coast will carry the cup from `s` at `speed` per second under
     * `friction`: the nearest cabin to the end of the full coast.
     */
    fun coastTarget(
        s: Double,
        speed: Double,
        pitch: DoubleArray,
        friction: Float = FRICTION,
    ): Int = rest(advance(s, speed / friction, pitch))

    /** Distance covered after `seconds` of a coast totalling `total`; negative time counts as zero. */
    fun coasted(total: Double, seconds: Double, friction: Float = FRICTION): Double =
        total * (1 - exp(-friction * seconds.coerceAtLeast(0.0)))

    /** Reduce an absolute position to the finite line `[0, n)`. */
    fun lap(s: Double, n: Int): Double =
        if (n <= 0) s else s - floor(s / n) * n

    /** A cabin of the suspended line: which item, its row index, its top. */
    data class Cabin(val slot: Int, val index: Int, val y: Double, val whole: Boolean)

    /**
     * The cabins to draw, with the bottom of the last item ([seam]) and the
     * slot it belongs to, when that falls in view.
     */
    data class Placed(val cabins: List<Cabin>, val seam: Double?, val seamSlot: Int? = null)

    /** Cabins of the platter drawn from drum-local top in `[0, room]`. */
    fun place(
        s: Double,
        height: DoubleArray,
        pitch: DoubleArray,
        room: Double,
        pad: Double,
        loops: Boolean,
    ): Placed {
        val n = height.size
        if (n == 0) return Placed(emptyList(), null)
        /**
         * Without looping, every item is laid once from pad and `s` is ignored.
         */
        if (!loops) {
            val out = mutableListOf<Cabin>()
            var y = pad
            for (index in 0 until n) {
                out += Cabin(index, index, y, true)
                y += pitch[index]
            }
            return Placed(out, out.last().y + height[n - 1], n - 1)
        }
        var index = floor(s).toInt()
        val progress = s - index
        // Between two cabins, partly visible ones are drawn; resting on one, only whole ones.
        val betweenTwo = progress > 0.001 && progress < 0.999
        var y = pad - progress * pitch[indexOf(index, n)]
        val out = mutableListOf<Cabin>()
        var guard = 0
        // Back up until a cabin's top sits at or above the panel's top edge.
        while (y > 0 && guard++ < n * 4 + 64) {
            val previous = indexOf(index - 1, n)
            y -= pitch[previous]
            index -= 1
        }
        var seam: Double? = null
        var seamSlot: Int? = null
        var laid = 0
        while (y < room && laid++ < n * 4 + 64) {
            val slot = indexOf(index, n)
            // The 1.0 slack keeps rounding from dropping a cabin that fits.
            val whole = y >= pad - 1.0 && y + height[slot] <= room + 1.0
            if (if (betweenTwo) y + height[slot] > 0.0 else whole) {
                out += Cabin(index, slot, y, whole)
            }
            // The foot of the last item, where the line wraps back to the first.
            if (slot == n - 1 && y + height[slot] < room && y + pitch[slot] > 0.0) {
                seam = y + height[slot]
                seamSlot = index
            }
            y += pitch[slot]
            index += 1
        }
        return Placed(out, seam, seamSlot)
    }

    /** Top of `slot` when the line stands at `s`, offset by `pad`. */
    fun topOf(s: Double, slot: Int, pitch: DoubleArray, pad: Double): Double =
        pad + distance(s, slot, pitch)

    /**
     * A name's one initial: its first letter, upper-cased, after folding.
     * A name reaching a digit first, or having no letter at all, files
     * under `#`.
     */
    fun initial(name: String): String {
        val folded = AppSearch.fold(name)
        var index = 0
        while (index < folded.length) {
            val codePoint = folded.codePointAt(index)
            // Code points keep a letter outside the basic plane whole.
            if (Character.isLetter(codePoint)) return String(Character.toChars(codePoint)).uppercase()
            if (Character.isDigit(codePoint)) return "#"
            index += Character.charCount(codePoint)
        }
        return "#"
    }

    /** Distinct section letters, sorted, with `#` last. */
    fun letters(names: List<String>): List<String> =
        names.map(::initial).distinct()
            .sortedWith(compareBy<String> { it == "#" }.thenBy { it })

    /** First name under a letter; -1 means no such section. */
    fun firstWith(letter: String, names: List<String>): Int {
        for (index in names.indices) if (initial(names[index]) == letter) return index
        return -1
    }

    /** Section under a ruler/watermark coordinate for the live rendered count. */
    fun letterAt(y: Double, extent: Double, count: Int): Int {
        if (count <= 0) return -1
        if (extent <= 0.0) return 0
        // Example: y = 45, extent = 100, count = 4 gives floor(1.8) = 1.
        return floor(y / extent * count).toInt().coerceIn(0, count - 1)
    }

    /** Rendered ruler height; extreme scale must compress, never run off-screen. */
    fun columnExtent(count: Int, natural: Double, room: Double): Double =
        (count * natural).coerceAtMost(room).coerceAtLeast(0.0)

    /**
     * Sections that get a label on the column. When the spacing is below
     * [least], only every few sections are labeled, and the last one always is.
     */
    fun labeled(count: Int, extent: Double, least: Double): List<Int> {
        if (count <= 0) return emptyList()
        val spacing = extent / count
        if (spacing >= least || count <= 2) return (0 until count).toList()
        // At least 2, so a labeled list is always thinned when spacing falls short.
        val step = ceil(least / spacing.coerceAtLeast(1.0e-6)).toInt().coerceAtLeast(2)
        val out = (0 until count step step).toMutableList()
        if (out.last() != count - 1) {
            // A last label closer than one step to the previous one replaces it rather than
            // crowding it. Example: count 11, step 3 gives 0, 3, 6, then 10 replaces 9.
            if (count - 1 - out.last() < step && out.size > 1) out[out.lastIndex] = count - 1 else out.add(count - 1)
        }
        return out
    }

    /** Accessibility text for the item at the line: its name, rank and order. */
    fun spoken(name: String?, rank: Int, n: Int, byUse: Boolean): String = when {
        name == null -> "No apps"
        else -> "$name at the line, ${rank + 1} of $n" +
            if (byUse) " by use" else ", A to Z"
    }

    /** Centre of section [i] of [count] along a column of [extent]. */
    fun letterY(i: Int, extent: Double, count: Int): Double =
        if (count <= 0) 0.0 else (i + 0.5) * extent / count
}
