package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * The index's touch geometry, as pure functions over plain numbers.
 *
 * Everything is a [Float] in one coordinate space and nothing touches Android; the same
 * formulas place the visible lens and the zoom the content inside it must render at.
 */
object Lens {

  /** A slot in window coordinates. */
  data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    val centerX get() = (left + right) / 2f
    val centerY get() = (top + bottom) / 2f
  }

  /** One letter's slot and the bounds of the name it heads: what scrubbing and reading measure. */
  data class Name(val row: Box, val text: Box)

  data class Point(val x: Float, val y: Float)

  /** The most columns the index lays out by default. */
  const val MOST_COLUMNS = 3

  /** Columns that fit [room] when one must fit at least [least] (both plus one gap between),
   * never more than [most] and never fewer than one. */
  fun columns(room: Float, gap: Float, least: Float, most: Int = MOST_COLUMNS): Int {
    // Zero or negative space or width still yields one column rather than dividing by a
    // meaningless size.
    if (room <= 0f || least <= 0f) return 1
    // Adding one gap to the room accounts for n columns having only n-1 gaps. For example, room
    // 300, gap 10 and least 90 give floor(310 / 100) = 3.
    val fit = floor((room + gap) / (least + gap)).toInt()
    // A most below one is treated as one, so the range passed to coerceIn is never empty.
    return fit.coerceIn(1, max(1, most))
  }

  /** The magnifier's diameter: [SHORT_SHARE] of the short screen side, capped at [most] and
   * never negative. */
  fun diameter(shortSide: Float, most: Float) = max(0f, min(shortSide * 0.52f, most))

  /** The magnification that makes a [labelSp]-tall name read at ~[READ_SP] inside the lens,
   * clamped between [LEAST_ZOOM] and [MOST_ZOOM]. [labelSp] 0 asks for the most
   * magnification. */
  fun zoom(labelSp: Float): Float =
    if (labelSp <= 0f) MOST_ZOOM else (READ_SP / labelSp).coerceIn(LEAST_ZOOM, MOST_ZOOM)

  const val READ_SP = 28f
  const val LEAST_ZOOM = 1.5f
  const val MOST_ZOOM = 2.6f

  const val TICK_DP = 10f

  /** Share of the short screen side the lens may spend on its diameter. */
  const val SHORT_SHARE = 0.52f

  /** How far above the fingertip the lens floats. */
  const val LIFT_DP = 28f

  /** Upper bound on the lens diameter. */
  const val MOST_DP = 240f

  const val FADE_MS = 160L

  const val WAKE_MS = 200L

  /** The row under ([x], [y]) for a scrub that started nowhere: inside [view], within [reach]
   * vertically of the row's area and horizontally [gap]/2 of its span. Overlaps break to the
   * nearest row. */
  fun rowAt(names: List<Name?>, x: Float, y: Float, view: Box, gap: Float, reach: Float): Int {
    if (x < view.left || x > view.right || y < view.top || y > view.bottom) return -1
    var index = -1
    var best = Float.MAX_VALUE
    names.forEachIndexed { i, name ->
      val row = name?.row ?: return@forEachIndexed
      // Half a gap on each side splits the gutter between neighbouring columns evenly.
      if (x >= row.left - gap / 2 && x <= row.right + gap / 2 && y >= row.top - reach && y <= row.bottom + reach) {
        val distance = abs(y - row.centerY)
        // Strict < keeps the earlier row when two rows are equally close.
        if (distance < best) { best = distance; index = i }
      }
    }
    return index
  }

  /** Where a living scrub is now. A finger still over [current] stays there; one that has
   * drifted away tracks afresh from where it is. [keep] is the generous tolerance that holds
   * a read against re-targeting jumps between adjacent names. */
  fun track(
    names: List<Name?>, x: Float, y: Float, current: Int,
    view: Box, gap: Float, reach: Float, keep: Float,
  ): Int {
    val held = names.getOrNull(current)
    // The held row is judged with keep instead of reach, so a read sticks until the finger clearly
    // leaves it.
    if (held != null && x >= view.left && x <= view.right && y >= view.top && y <= view.bottom) {
      val row = held.row
      if (x >= row.left - gap / 2 && x <= row.right + gap / 2 && y >= row.top - keep && y <= row.bottom + keep) {
        return current
      }
    }
    return rowAt(names, x, y, view, gap, reach)
  }

  /** The point a name's reading is judged from: its centre when it fits the lens
   * ([halfSeen]), otherwise [halfSeen] in from its right end when [rtl], from its left end
   * otherwise. Vertical position is the row's centre. */
  fun readingPoint(finger: Point, name: Name?, halfSeen: Float, rtl: Boolean): Point {
    name ?: return finger
    val t = name.text
    val x = when {
      // The whole name fits inside the lens, so it is read from its middle.
      t.width <= 2 * halfSeen -> t.centerX
      rtl -> t.right - halfSeen
      else -> t.left + halfSeen
    }
    return Point(x, name.row.centerY)
  }

  /** Where the lens sits for a [finger], centred on [rowY] (null when the press left no row).
   * It rides above the finger, or moves beside it at the row's height, toward the roomier
   * side, when the band above would leave the top edge; it is clamped inside [bounds]. */
  fun place(finger: Point, rowY: Float?, radius: Float, lift: Float, bounds: Box): Point {
    val fx = finger.x
    // Example: rowY 500, lift 28 and radius 120 put the centre at 352, with the top edge of the
    // lens at 232.
    var cy = (rowY ?: finger.y) - lift - radius
    var cx = fx
    if (cy - radius < bounds.top) {
      cy = rowY ?: finger.y
      // Ties go to the right of the finger.
      cx = if (bounds.right - fx >= fx - bounds.left) fx + lift + radius else fx - lift - radius
    }
    return Point(clampInto(cx, radius, bounds.left, bounds.right), clampInto(cy, radius, bounds.top, bounds.bottom))
  }

  private fun clampInto(v: Float, r: Float, lo: Float, hi: Float): Float =
    if (hi - lo < 2 * r) (lo + hi) / 2 else v.coerceIn(lo + r, hi - r)

  /** Where a content point [q] must be drawn for the lens centred at [center] under
   * magnification [k] to show it: every point is pushed outward by [k] around the reading
   * [reading], so the reading lands on the centre while neighbours spread toward the rim.
   * Rendering content at `q*k + (center - k*reading)` produces exactly this mapping. */
  fun magnify(q: Point, reading: Point, center: Point, k: Float): Point =
    Point(center.x + (q.x - reading.x) * k, center.y + (q.y - reading.y) * k)
}
