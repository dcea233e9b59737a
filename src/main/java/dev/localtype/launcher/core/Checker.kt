package dev.localtype.launcher.core

import kotlin.math.ceil
import kotlin.math.floor

/**
 * The launcher's arithmetic of space: columns, grids, the places they stand
 * in, the shades cells are painted with and the sizes names fit at. Every
 * answer here is a pure function of numbers already held.
 */
object Checker {

    /** The narrowest cell side a column pick may leave before it steps a column down. */
    const val SMALLEST = 48.0

    /** The side at or above which a cell takes the roomier setting. */
    const val ROOMY = 70.0

    /** The fewest columns a grid steps down to, and a grid's default. */
    const val COLUMNS = 3

    /**
     * How a cell of a given side is set: the inset about its contents and
     * its floor.
     */
    data class Setting(
        val inset: Double,
        val floor: Double,
    )

    /** Roomy cells get the wider inset and the higher floor. */
    fun setting(side: Double): Setting =
        if (side >= ROOMY) Setting(10.0, 1.0) else Setting(6.0, 0.8)

    /** The colours a cell is painted with: its fill, its name, and its faint text. */
    data class Shade(
        val fill: Int,
        val name: Int,
        val faint: Int,
    )

    /**
     * The three base colours every cell shade is built from.
     */
    data class Paints(
        val paper: Int,
        val ink: Int,
        val gray: Int,
    )

    /** Which pattern colours the cells: checker, ink, or groups tinted by their hue. */
    enum class Pattern { CHECKER, INK, GROUPS }

    /**
     * The shade for a cell: an inked checker cell swaps paper and ink, a
     * group cell with a hue is tinted, and everything else stands on paper.
     * The faint colour is always made readable against the fill.
     */
    fun shade(pattern: Pattern, ink: Boolean, hue: Int?, paints: Paints): Shade {
        val paper = paints.paper
        // Used only when the cell stands on paper.
        val solved = Hues.readable(paints.gray, paper)
        return when {
            pattern == Pattern.CHECKER && ink -> Shade(
                paints.ink,
                paper,
                Hues.readable(Hues.mix(paints.ink, paper, 0.62), paints.ink),
            )
            // A group cell without a hue, and every cell under INK, falls through to paper.
            pattern == Pattern.GROUPS && hue != null -> {
                val vessel = tint(hue, paints)
                Shade(vessel, paints.ink, Hues.readable(paints.gray, vessel))
            }
            else -> Shade(paper, paints.ink, solved)
        }
    }

    /**
     * The paper mixed toward [hue], the weight lowered in steps of 0.02
     * until the ink reaches a contrast of seven against it or the weight
     * runs out.
     */
    fun tint(hue: Int, paints: Paints): Int {
        // Dark paper, with luminance under 0.5, starts the mix at weight 0.42 and light paper at
        // 0.34. The weight then falls by 0.02 at most 21 or 17 times. The last mix is returned
        // even if the ink still falls short of seven.
        var weight = if (Hues.luminance(paints.paper) < 0.5) 0.42 else 0.34
        var winding = Hues.mix(paints.paper, hue, weight)
        while (weight > 0.0 && Hues.contrast(paints.ink, winding) < 7.0) {
            weight -= 0.02
            // Repeated subtraction of 0.02 can leave a weight just below zero, so it is clamped
            // before mixing.
            winding = Hues.mix(paints.paper, hue, weight.coerceAtLeast(0.0))
        }
        return winding
    }

    /** Whether the pattern draws rules between cells: every pattern but the checker. */
    fun ruled(pattern: Pattern) = pattern != Pattern.CHECKER

    /**
     * The screen as square cells.
     *
     * @property side the cell's edge.
     * @property columns how many cells stand in a row.
     * @property atLeast the fewest rows; never fewer than hold the cells.
     * @property start shifts the checker's parity.
     * @property rowHeight the vertical pitch of a row.
     */
    data class Grid(
        val count: Int,
        val side: Double,
        val columns: Int = COLUMNS,
        val atLeast: Int = 0,
        val start: Int = 0,
        val rowHeight: Double = side,
    ) {
        /**
         * Ceiling division: 10 cells in 3 columns take 4 rows. With no cells the rows are just
         * atLeast. Columns must be positive.
         */
        val rows: Int get() = maxOf(atLeast, (count + columns - 1) / columns)
        val cells: Int get() = rows * columns

        val width: Double get() = columns * side

        /**
         * Height uses the row pitch, which may include a preview band, while width uses the side.
         */
        val height: Double get() = rows * rowHeight

        /** The box of the cell at [index] in reading order, a whole row tall. */
        fun cell(index: Int) = Box(
            (index % columns) * side,
            (index / columns) * rowHeight,
            side,
            rowHeight,
        )

        /** Whether the cell at [index] falls on the inked half of the checker; [start] shifts the parity. */
        fun ink(index: Int): Boolean {
            val column = index % columns
            val row = index / columns
            // Index 0 with start 0 is paper; start 1 inks it. Index must not be negative.
            return (row + column + start) % 2 == 1
        }

        /** Which edges of the grid's frame the cell at [index] touches. */
        fun rim(index: Int) = Rim(
            index / columns == 0,
            index % columns == columns - 1,
            index / columns == rows - 1,
            index % columns == 0,
        )
    }

    /** The edges of the grid's frame a cell touches. */
    data class Rim(
        val top: Boolean,
        val right: Boolean,
        val bottom: Boolean,
        val left: Boolean,
    )

    /**
     * Where a grid stands on screen.
     *
     * @property area the box [Checker.square] and [Checker.heading] place onto.
     * @property scrolls whether the grid is taller than the room it was given.
     * @property line the extra foot line's height, zero when there is none.
     */
    data class Place(
        val grid: Grid,
        val area: Box,
        val scrolls: Boolean,
        val line: Double = 0.0,
    )

    /**
     * Lays [count] cells into the screen: the side is the width share of
     * each column, unless the height share (never below [least]) is smaller.
     * The grid stands at the bottom of the room above [foot], placed across
     * the free width by [align].
     *
     * @param margin the padding on either side.
     * @param foot what stands below the grid.
     * @param least the smallest side the height share may give.
     * @param align where the grid stands in the free width, from 0 (left) to 1 (right).
     * @param widest the widest the grid may be.
     * @param columns how many cells stand in a row.
     * @param preview a band added to every row below the square.
     */
    fun place(
        count: Int,
        width: Double,
        height: Double,
        margin: Double,
        foot: Double,
        least: Double,
        align: Double = 0.0,
        widest: Double = Double.MAX_VALUE,
        columns: Int = COLUMNS,
        preview: Double = 0.0,
    ): Place {
        val spread = (width - 2 * margin).coerceAtLeast(0.0)
        val ground = (height - foot).coerceAtLeast(0.0)
        /**
         * Rows are never fewer than columns, so a few apps cannot swell the side through the
         * height share. For 4 apps in 3 columns this gives max(3, 2) = 3 rows.
         */
        val rows = maxOf(columns, (count + columns - 1) / columns)
        val fitted = minOf(spread, widest) / columns
        /**
         * The preview band comes out of each row's height share before the floor of least is
         * applied.
         */
        val squared = maxOf(least, ground / rows - preview)
        val side = minOf(fitted, squared)
        /**
         * At least as many rows as columns, each a side plus the preview band.
         */
        val grid = Grid(count, side, columns, columns, rowHeight = side + preview)
        val shown = minOf(grid.height, ground)
        /**
         * For width 360, margin 12, height 800, foot 100 and 7 apps: spread 336, side 112 (less
         * than 700 / 3), grid 336 tall. The area top is 700 - 336 = 364. Only grids more than half
         * a unit taller than the room count as scrolling.
         */
        return Place(
            grid,
            Box(margin + (spread - grid.width) * align, ground - shown, grid.width, shown),
            grid.height > ground + 0.5,
        )
    }

    /**
     * Like [place], but when the grid or any folder of [apps] would scroll,
     * lays it again with the foot taller by [line] and records that line.
     */
    fun placeWithLine(
        apps: List<Int>,
        width: Double,
        height: Double,
        margin: Double,
        foot: Double,
        least: Double,
        line: Double,
        align: Double = 0.0,
        widest: Double = Double.MAX_VALUE,
        columns: Int = COLUMNS,
        preview: Double = 0.0,
    ): Place {
        val bare = place(apps.size, width, height, margin, foot, least, align, widest, columns, preview)
        // The first layout is kept only when neither the grid nor any folder would scroll. The
        // second is returned with its line even if it still scrolls.
        if (!bare.scrolls && apps.none { scrolls(it, bare) }) return bare
        return place(apps.size, width, height, margin, foot + line, least, align, widest, columns, preview)
            .copy(line = line)
    }

    /** Whether a folder of [apps] apps would overflow the area of [place]. */
    fun scrolls(apps: Int, place: Place) =
        Grid(apps + 1, place.grid.side, place.grid.columns).height > place.area.height + 0.5

    /**
     * The grid of an opened folder: its apps plus one cell, at least as many
     * rows as fill the area, with [ink] shifting the checker's parity.
     */
    fun opened(apps: Int, place: Place, ink: Boolean): Grid {
        val side = place.grid.side
        // Without the small epsilon, a height a hair above an exact multiple of the side, such as
        // 336 / 112 coming out as 3.0000001, would round up to an extra row. A zero side gives no
        // minimum instead of dividing by zero.
        val atLeast = if (side > 0.0) ceil(place.area.height / side - 1e-6).toInt() else 0
        // The folder's grid is always one cell more than its apps, and its rows are exactly one
        // side tall, with no preview band.
        return Grid(apps + 1, side, place.grid.columns, atLeast, if (ink) 1 else 0)
    }

    /** How many items have been seen of the total, and whether more lie below. */
    data class Reading(val seen: Int, val total: Int) {
        val more get() = seen < total
    }

    /**
     * The reading of a grid scrolled by [scrolled] in a view [view] tall:
     * the cells of every row fully in view, less [lead] leading cells.
     */
    fun reading(grid: Grid, items: Int, lead: Int, view: Double, scrolled: Double): Reading {
        // Counts rows whose bottom edge is in view. With row height 100, view 350 and scroll 0
        // that is 3 rows; in 3 columns with lead 1 it gives 8 seen. The result is clamped to
        // 0..items, so items must not be negative.
        val bottom = if (grid.rowHeight > 0.0) floor((scrolled + view) / grid.rowHeight + 1e-6).toInt() else 0
        return Reading(((bottom * grid.columns) - lead).coerceIn(0, items), items)
    }

    /**
     * The reading as text, longest first.
     *
     * @param noun the word naming what is counted, in the singular.
     */
    fun readingLines(reading: Reading, noun: String): List<String> {
        val bare = "${reading.seen} of ${reading.total}"
        // Every total but one takes the plural, so zero reads as plural.
        val spoken = "$bare ${if (reading.total != 1) "${noun}s" else noun}"
        return if (reading.more) {
            listOf("$spoken, more below", "$bare, more below", bare)
        } else {
            listOf(spoken, bare)
        }
    }

    /** The screen box of the cell at [index], moved up by [scrolled]. */
    fun square(place: Place, index: Int, scrolled: Double = 0.0): Box {
        val cell = place.grid.cell(index)
        return Box(
            place.area.left + cell.left,
            place.area.top + cell.top - scrolled,
            cell.width,
            cell.height,
        )
    }

    /** The cell's screen box cut to the grid's side, leaving out any preview band. */
    fun heading(place: Place, index: Int, scrolled: Double = 0.0) =
        square(place, index, scrolled).copy(height = place.grid.side)

    /** The box [t] of the way from [from] to [to]. */
    fun zoom(from: Box, to: Box, t: Double) = Box(
        zoomMix(t, from.left, to.left),
        zoomMix(t, from.top, to.top),
        zoomMix(t, from.right, to.right) - zoomMix(t, from.left, to.left),
        zoomMix(t, from.bottom, to.bottom) - zoomMix(t, from.top, to.top),
    )

    /**
     * t of 0 gives a, 1 gives b, and values outside that range carry on past either end.
     */
    private fun zoomMix(t: Double, a: Double, b: Double) = a + (b - a) * t

    /** A cell's number, counted from one and padded to two digits. */
    fun number(index: Int) = (index + 1).toString().padStart(2, '0')

    /** The app count in words. */
    fun count(apps: Int) = if (apps == 1) "1 app" else "$apps apps"

    /** The kind followed by the app count. */
    fun spoken(kind: String, apps: Int) = "$kind, ${count(apps)}"

    /**
     * How many lines a greedy breaker takes for [words] in [width], with
     * [space] between one word and the next; null when a word alone is wider
     * than [width]. No words take one line.
     */
    fun lines(words: List<Double>, space: Double, width: Double): Int? {
        if (words.isEmpty()) {
            return 1
        }
        var kept = 0.0
        var total = 1
        for (it in words) {
            if (it > width) {
                return null
            }
            // A zero width marks the start of a line, so a word of zero width leaves the next word
            // starting the same line without a space before it.
            if (kept == 0.0) {
                kept = it
            } else if (kept + space + it <= width) {
                kept += space + it
            } else {
                kept = it
                total += 1
            }
        }
        return total
    }

    /** How many lines of [line] pitch, scaled by [size] against [largest], fit in [height], at most [most]. */
    fun allowed(
        size: Double,
        largest: Double,
        line: Double,
        height: Double,
        most: Int,
    ): Int {
        // Line pitch 20 at size 12 of largest 16 is 15, so 50 of height holds 3 lines. The epsilon
        // keeps an exact multiple from losing a line.
        val toppled = floor(height / (line * size / largest) + 1e-9).toInt()
        return minOf(most, toppled)
    }

    /**
     * The largest size, stepping down from [largest] by [step] and ending at
     * [floor], at which every name's words, measured at [largest] and scaled
     * with the size, fit [width] within the lines [allowed] gives; null when
     * no size does.
     *
     * @param line the line pitch at [largest].
     * @param space the gap between words at [largest].
     * @param height the room the lines have.
     */
    fun nameSize(
        names: List<List<Double>>,
        space: Double,
        line: Double,
        largest: Double,
        floor: Double,
        width: Double,
        height: Double,
        most: Int,
        step: Double = 1.0,
    ): Double? = generateSequence(largest) { it - step }
        .takeWhile { it > floor + 1e-9 }
        .plus(floor)
        .firstOrNull {
            // The sizes tried run down from largest while above floor, and floor itself is always
            // tried last. Largest 16, floor 12.5, step 1 tries 16, 15, 14, 13 and 12.5.
            val scale = it / largest
            // A size that leaves room for no line at all is rejected before any name is measured.
            allowed(it, largest, line, height, most) >= 1 && names.all { words ->
                lines(words.map { span -> span * scale }, space * scale, width)
                    ?.let { breadth -> breadth <= allowed(it, largest, line, height, most) }
                    ?: false
            }
        }

    /**
     * Whether a cell of [side], less its inset on both sides and two marks of
     * [small] with their [gap], still leaves room for a name line.
     */
    fun footFits(side: Double, inset: Double, small: Double, gap: Double, nameLine: Double) =
        side - 2 * inset - 2 * (small + gap) >= nameLine - 1e-6

    /**
     * The columns asked for and the columns shown.
     *
     * @property steppedDown whether fewer columns are shown than were asked for.
     */
    data class Columns(val wanted: Int, val shown: Int) {
        val steppedDown get() = shown < wanted
    }

    /** A rectangle by its left, top, width and height. */
    data class Box(
        val left: Double,
        val top: Double,
        val width: Double,
        val height: Double,
    ) {
        val right get() = left + width
        val bottom get() = top + height
    }

    /**
     * The columns for [choice]: FIT takes the fewest from three to five whose
     * square holds [count]. The shown count steps down toward three while a
     * cell in [room] would be narrower than [smallest].
     */
    fun columns(choice: Across, count: Int, room: Double, smallest: Double = SMALLEST): Columns {
        val wanted = when (choice) {
            Across.THREE -> 3
            Across.FOUR -> 4
            Across.FIVE -> 5
            // Count 10 gives 4 columns, since 16 >= 10. Any count up to 9 gives 3, and past 25 the
            // pick falls back to 5.
            Across.FIT -> (3..5).firstOrNull { it * it >= count } ?: 5
        }
        var shown = wanted
        // The step-down never passes COLUMNS, even if cells stay narrow. Room 220 asking for 5
        // gives 44 < 48, then 55, so 4 are shown.
        while (shown > COLUMNS && room / shown < smallest - 1e-9) {
            shown -= 1
        }
        return Columns(wanted, shown)
    }

    /** The least side for [columns] columns, scaled from three columns and never below [smallest]. */
    fun least(columns: Int, least: Double, smallest: Double) =
        maxOf(smallest, least * COLUMNS / columns)

    /** The column choices; FIT lets the count decide. */
    enum class Across(val columns: Int) { THREE(3), FOUR(4), FIVE(5), FIT(0) }
}
