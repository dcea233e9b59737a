package dev.localtype.launcher.core

object TileLines {
    const val OTHER = "Other"

    /** The app-tile line. Precedence: per-tile `line` override, else the app's category, else
     *  [OTHER]. */
    fun of(tile: Tile, kind: AppKind?): String = tile.line ?: kind?.line ?: OTHER

    /**
     * groupBy keeps first-seen order, so lines appear in the order of their first tile.
     */
    fun group(tiles: List<Tile>, kindOf: (Tile) -> AppKind?): List<Pair<String, List<Tile>>> =
        tiles.groupBy { of(it, kindOf(it)) }.toList()

    /** Order each line's tiles by use (ranked by [order]), but pinned tiles keep their own
     *  positions at the front of their line; only the unpinned remainder is use-sorted. */
    fun byUse(
        lines: List<Pair<String, List<Tile>>>,
        pinned: Set<String>,
        order: UseOrder,
    ): List<Pair<String, List<Tile>>> {
        // With no use data, lines come back unchanged, with pins left unsorted too.
        if (order.isEmpty) return lines
        return lines.map { (kind, list) ->
            val (p, rest) = list.partition { it.key in pinned }
            // sortedBy is stable, so tiles with equal rank keep their current relative order.
            kind to (p + rest.sortedBy { order.rank(it) })
        }
    }

    /** Like [byUse] but most-recently-installed first. Pins keep their own (front) positions;
     *  only the unpinned remainder sorts by install time. Shortcut tiles and apps with no
     *  recorded install count as 0 and sink to the end. */
    fun byNewest(
        lines: List<Pair<String, List<Tile>>>,
        pinned: Set<String>,
        installed: Map<String, Long>,
    ): List<Pair<String, List<Tile>>> {
        if (installed.isEmpty()) return lines
        return lines.map { (kind, list) ->
            val (p, rest) = list.partition { it.key in pinned }
            // A stable descending sort turns install times 5, 0, 9 into 9, 5, 0.
            kind to
                (p + rest.sortedByDescending { (it.target as? TileTarget.App)?.packageName?.let(installed::get) ?: 0L })
        }
    }

    /** Trim, cap at 80 chars, blank -> null. */
    fun normalize(name: String?): String? = name?.trim()?.take(80)?.trimEnd()?.ifEmpty { null }
}
