package dev.localtype.launcher.core

import kotlin.math.floor

/** The shared disclosure policy: one open row, comma-joined previews, and the
 *  announced open/closed state. A row either expands in place or fits. */
object Accordion {
    const val SEPARATOR = ", "

    /** Open row, or null: a row not open opens (collapsing the other), the
     *  open row closes. At most one row is ever open. */
    fun toggle(open: String?, tapped: String): String? = if (open == tapped) null else tapped

    /** The open row if it still exists; a row that is gone closes the panel. */
    fun kept(open: String?, groups: List<String>): String? = open?.takeIf(groups::contains)

    /** Names joined by the separator, capped at k. */
    fun joined(names: List<String>, k: Int): String = names.take(k).joinToString(SEPARATOR)

    /** "N more" past the cap, prefixed with " and " when some names are shown.
     *  Null when nothing is left over. */
    fun more(n: Int, k: Int): String? =
        if (k >= n) null else "${if (k > 0) " and " else ""}${n - k} more"

    data class Preview(val shown: Int, val wrap: Boolean = false, val hidden: Boolean = false)

    /** The row's preview: fits(k) asks whether k names fit the line. Only a row
     *  whose full list overflows binary-searches, so it takes O(log n)
     *  measurements rather than a probe per index. When not even one name
     *  fits, a compressed group hides the names; an uncompressed one wraps its
     *  single name. */
    fun fit(n: Int, compressed: Boolean, fits: (Int) -> Boolean): Preview {
        /**
         * An empty or negative count never calls fits.
         */
        if (n <= 0) return Preview(0)
        /**
         * The search below assumes fits is monotone: if k names fit, every smaller count fits too.
         */
        if (fits(n)) return Preview(n)
        var lo = 1
        var hi = n - 1
        var best = 0
        while (lo <= hi) {
            // ushr treats the sum as unsigned, so the midpoint stays correct even when lo + hi
            // passes Int.MAX_VALUE.
            val mid = (lo + hi) ushr 1
            if (fits(mid)) {
                best = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return if (best > 0) Preview(best)
               else if (compressed) Preview(0, hidden = true)
               else Preview(1, wrap = true)
    }

    /** Room size below which the single-column accordion is used, and the
     *  width each grid column needs. */
    const val WIDE_DP = 520.0
    const val TALL_DP = 560.0
    const val COLUMN_DP = 176.0
    const val GRID_ROWS = 2
    const val MOST_COLUMNS = 3

    /** As many columns as fit the width less a gutter on both sides, kept
     *  between 2 and MOST_COLUMNS; 1 (the accordion) when the room is narrow
     *  or short. */
    fun columns(widthDp: Double, roomHeightDp: Double, gutterDp: Double = 24.0): Int =
        if (widthDp < WIDE_DP || roomHeightDp < TALL_DP) 1
        else floor((widthDp - 2 * gutterDp) / COLUMN_DP).toInt().coerceIn(2, MOST_COLUMNS)

    data class Grid(val columns: Int, val rows: Int, val names: Int, val more: Int)

    /** Shape of at most GRID_ROWS rows. Names that fit all show, in
     *  ceiling-divided rows; past that the first 2k-1 names fill the tiles and
     *  the last tile counts the rest. */
    fun grid(n: Int, columns: Int): Grid {
        // Zero or negative columns count as 1, so the ceiling division never divides by zero.
        val c = columns.coerceAtLeast(1)
        // With 3 columns, 5 names give 2 rows and no count; 8 names show 5 and the last tile
        // counts 3.
        if (n <= c * GRID_ROWS) return Grid(c, (n + c - 1) / c, n, 0)
        val names = c * GRID_ROWS - 1
        return Grid(c, GRID_ROWS, names, n - names)
    }

    fun state(open: Boolean): String = if (open) "open" else "closed"
}
