package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.max

/** Decides whether a drag belongs to a row's swipe tray or to the list, and where the tray settles. */
object RowSwipe {
    const val EDGE_DP = 24f

    /** Share of the tray that must be revealed for it to stay open. */
    const val OPEN_SHARE = 0.4f

    /** How many times the along motion must exceed the across motion for the row to claim it. */
    const val SLANT = 2f

    fun claim(along: Float, across: Float, slop: Float, open: Boolean): Claim = when {
        // Across motion past the slop hands the drag to the list even when along is larger.
        abs(across) > slop -> Claim.LIST
        abs(along) <= slop -> Claim.UNDECIDED
        abs(along) < abs(across) * SLANT -> Claim.LIST
        // A closing swipe only belongs to a row that is already open.
        along > 0f || open -> Claim.ROW
        else -> Claim.LIST
    }

    fun reveal(from: Float, along: Float, tray: Float): Float =
        (from + along).coerceIn(0f, max(tray, 0f))

    fun step(reveal: Float, tray: Float): Float =
        if (staysOpen(reveal, tray)) tray else 0f

    fun settle(reveal: Float, tray: Float): Float = step(reveal, tray)

    fun landsInside(x: Float, width: Float, left: Float, right: Float): Boolean =
        x >= left && x <= width - right

    /**
     * A tray of 100 stays open from a reveal of 40. A zero tray never stays open.
     */
    fun staysOpen(reveal: Float, tray: Float): Boolean = tray > 0f && reveal >= tray * OPEN_SHARE

    enum class Claim { UNDECIDED, ROW, LIST }
}
