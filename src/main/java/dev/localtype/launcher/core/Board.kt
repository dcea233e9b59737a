package dev.localtype.launcher.core

import kotlin.math.roundToInt

/**
 * The board's arrangement: which rows show, in what order, and with what
 * grouping. Pure.
 *
 * When any row carries an open count, the board is one unheaded group
 * ordered by opens. Otherwise rows are grouped by their line, in the order
 * each line first appears.
 */
object Board {

    /**
     * @param name the row's name.
     * @param line the group title.
     * @param remark the shown remark, or null when there is none.
     * @param opens the rounded open count of the tile's app, or null when
     *     the row is not counted.
     */
    data class Row(val tile: Tile, val name: String, val line: String, val remark: String?, val opens: Int?)

    /**
     * One arranged line, told apart by [id].
     *
     * Header ids count downward from -1 and entry slots count upward from
     * zero, so no id is shared between kinds.
     */
    sealed interface Line {
        val id: Int

        /** A group header; [first] marks the first group's header. */
        data class Break(val index: Int, val heading: String?, val first: Boolean) : Line {
            /**
             * Break index 0 gets id -1 and index 1 gets -2, so header ids stay negative and never
             * meet an entry slot, which is zero or more.
             */
            override val id get() = -(index + 1)
        }

        data class Entry(val slot: Int, val row: Row) : Line {
            override val id get() = slot
        }
    }

    data class Group(val heading: String?, val rows: List<Row>)

    /**
     * Rows from each tile's name, line, optional remark (an empty one counts
     * as none), and, when [opens] is given, the rounded opens of the tile's app.
     */
    fun rows(
        tiles: List<Tile>,
        name: (Tile) -> String,
        line: (Tile) -> String,
        kind: (Tile) -> String?,
        opens: Map<String, Double>?,
    ): List<Row> = tiles.map { tile ->
        val app = tile.target as? TileTarget.App
        Row(
            tile = tile,
            name = name(tile),
            line = line(tile),
            remark = kind(tile)?.takeIf { it.isNotEmpty() },
            // Only app tiles are counted; an app missing from the map has zero opens.
            opens = opens?.let { counts -> app?.let { (it.packageName?.let(counts::get) ?: 0.0).roundToInt() } },
        )
    }

    /** Whether any row carries an open count. */
    fun counted(rows: List<Row>): Boolean = rows.any { it.opens != null }

    /**
     * The opens order: the most-opened first across the whole board, with
     * uncounted rows last.
     */
    fun mostOpened(rows: List<Row>): List<Row> =
        rows.sortedByDescending { it.opens ?: -1 }

    /** The uncounted order: by use rank, then by folded name, then by the tile key. */
    fun uncounted(rows: List<Row>, order: UseOrder = UseOrder.EMPTY): List<Row> =
        rows.sortedWith(
            compareBy<Row> { order.rank(it.tile) }
                .thenBy { AppSearch.fold(it.name) }
                .thenBy { it.tile.key }
        )

    /**
     * A single unheaded group for the count order, where sorting ignores
     * what group a row is in; otherwise one group per line.
     */
    fun groups(rows: List<Row>): List<Group> = when {
        // No rows give no groups, so lines() adds no lone header.
        rows.isEmpty() -> emptyList()
        // One count anywhere sorts the whole board as one group. The sort is stable, so equal
        // counts keep their input order.
        counted(rows) -> listOf(Group(null, mostOpened(rows)))
        else -> rows.groupBy { it.line }.map { (heading, rows) -> Group(heading, rows) }
    }

    /** The arranged lines, every group opened by a break row, slots counted across breaks. */
    fun lines(groups: List<Group>): List<Line> = buildList {
        // The slot is shared across groups, so entries are numbered without gaps, e.g. two rows
        // then one give slots 0, 1, 2.
        var slot = 0
        groups.forEachIndexed { index, group ->
            add(Line.Break(index, group.heading, first = index == 0))
            group.rows.forEach { row -> add(Line.Entry(slot++, row)) }
        }
    }

    /** "2.4K", "240K", "1M" for the announced open counts; below a thousand, the number as it reads. */
    fun count(n: Int): String {
        // Below a thousand there is no unit, e.g. 999 reads "999".
        if (n < 1000) return n.toString()
        var unit = 1000L
        var index = 0
        // Moves to the next unit when rounding would show 1000 of the current one. For example
        // 999_500 would read "1000K", so it becomes "1M". It stops at "B" because Int never
        // reaches a thousand billions.
        while (index < UNITS.lastIndex && (n + unit / 2) / unit >= 1000L) {
            unit *= 1000L
            index++
        }
        // Tenths of the unit, rounded.
        val tenths = (n.toLong() * 10 + unit / 2) / unit
        // Ten units or more show whole units, e.g. 240_000 gives 2400 tenths and "240K". Less
        // shows one decimal, e.g. 2_400 gives 24 tenths and "2.4K".
        val figure = if (tenths >= 100L) {
            // From ten units up, whole units only.
            ((n.toLong() + unit / 2) / unit).toString()
        } else {
            val whole = tenths / 10
            val tenth = tenths % 10
            if (tenth == 0L) whole.toString() else "$whole.$tenth"
        }
        return figure + UNITS[index]
    }

    private val UNITS = listOf("K", "M", "B")
}
