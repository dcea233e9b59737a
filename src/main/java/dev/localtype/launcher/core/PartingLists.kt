package dev.localtype.launcher.core

import kotlin.math.roundToInt

/**
 * Layout arithmetic for a sectioned list of apps and its letter index.
 *
 * Everything here is pure: numbers go in, numbers come out, and nothing touches
 * Compose. Composables drive, this computes, so the arithmetic can be tested
 * without a device.
 */
object PartingLists {

  /**
   * How many spans a jump may cover before [glideFrom] moves its start closer
   * to the target.
   */
  private const val GLIDE_SCREENS = 2.0

  /**
   * The smallest scale names may be drawn at while their counts still sit
   * beside them. Below it the counts are dropped instead.
   */
  const val COUNTED_SHRINK = 0.94

  /**
   * Builds a reel from [lines], keeping only the first item for each [key]
   * across all lines and dropping lines that end up empty.
   */
  fun <T> reel(lines: List<Pair<String, List<T>>>, key: (T) -> Any?): Reel<T> {
    // The set is shared by all lines, so an item listed under several lines stays only under the
    // first; a line whose items were all taken earlier is dropped.
    val seen = HashSet<Any?>()
    return Reel(
      lines.mapNotNull { (name, apps) ->
        apps.filter { seen.add(key(it)) }.takeIf { it.isNotEmpty() }?.let { name to it }
      }
    )
  }

  /** Sorts the items of every line by their [name], in [order]. */
  fun <T> alphabetical(
    lines: List<Pair<String, List<T>>>,
    name: (T) -> String,
    order: Comparator<in String>,
  ): List<Pair<String, List<T>>> =
    lines.map { (line, apps) -> line to apps.sortedWith { a, b -> order.compare(name(a), name(b)) } }

  /**
   * The top of every row of [reel], headings [head] tall and apps [row] tall,
   * followed by the bottom of the last row.
   */
  fun tops(reel: Reel<*>, head: Int, row: Int): IntArray {
    val tops = IntArray(reel.rows.size + 1)
    // With head 40 and row 56, a heading and two apps give tops 0, 40, 96, 152.
    reel.rows.forEachIndexed { i, r -> tops[i + 1] = tops[i] + if (r.heading) head else row }
    return tops
  }

  /** Tops for [count] rows of equal [pitch], followed by the bottom of the last. */
  fun evenTops(count: Int, pitch: Int): IntArray = IntArray(count + 1) { it * pitch }

  /**
   * How far the reel reads: [scroll] plus the share of the content past [max]
   * (up to [end]) that the last screen has already covered. Over the last
   * screen the reading position runs ahead of the scroll so that sections
   * near the end can still become current.
   */
  fun reading(scroll: Double, max: Int, viewport: Int, end: Double): Double {
    if (max <= 0) return 0.0
    val s = scroll.coerceIn(0.0, max.toDouble())
    val glideable = minOf(viewport, max).toDouble()
    val leaving = (end - max).coerceIn(0.0, viewport.toDouble())
    if (glideable <= 0.0 || leaving <= 0.0) return s
    // Runs from 0 to 1 over the last glideable pixels of scroll. With max 1000, viewport 800 and
    // end 1300: leaving is 300, scroll 600 reads 750 and scroll 1000 reads 1300.
    val through = ((s - (max - glideable)) / glideable).coerceIn(0.0, 1.0)
    return s + leaving * through
  }

  /** The scroll that reads at [at]: the inverse of [reading]. */
  fun scrollFor(at: Double, max: Int, viewport: Int, end: Double): Double {
    if (max <= 0) return 0.0
    val glideable = minOf(viewport, max).toDouble()
    val leaving = (end - max).coerceIn(0.0, viewport.toDouble())
    val floor = max.toDouble() - glideable
    if (glideable <= 0.0 || leaving <= 0.0 || at <= floor) return at.coerceIn(0.0, max.toDouble())
    // Solves at = floor + (s - floor) * (1 + leaving / glideable) for s. With the numbers in
    // reading, floor is 200 and at 1300 gives (1100 / 1.375) + 200 = 1000.
    return (floor + (at - floor) / (1 + leaving / glideable)).coerceIn(0.0, max.toDouble())
  }

  /**
   * Where a move from [from] to [to] should start: a move longer than
   * two [span]s starts one span short of [to], a shorter one from [from].
   */
  fun glideFrom(from: Double, to: Double, span: Double): Double {
    val pull = to - from
    // From 0 to 5000 with span 1000, the move starts at 4000; a move upward starts one span below
    // its target.
    return if (kotlin.math.abs(pull) > GLIDE_SCREENS * span) to - kotlin.math.sign(pull) * span else from
  }

  /** The scroll range or the top of the last section's heading, whichever is further. */
  private fun end(reel: Reel<*>, strip: Strip): Double =
    maxOf(strip.max, if (reel.starts.isEmpty()) 0 else strip.tops[reel.starts.last()]).toDouble()

  /**
   * The section under the reading position moved down by [lead], or -1 when
   * nothing scrolls or there are no rows.
   */
  fun current(reel: Reel<*>, strip: Strip, scroll: Double, lead: Double): Int {
    if (strip.max <= 0 || strip.rows == 0) return -1
    val probe = reading(scroll, strip.max, strip.viewport, end(reel, strip)) + lead
    return reel.lineOf(strip.rowAt(probe.coerceAtMost(strip.tops[strip.rows] - 0.5)))
  }

  /**
   * The scroll that reads at the heading of section [line]; 0 when nothing
   * scrolls or there is no such section.
   */
  fun jumpTo(reel: Reel<*>, strip: Strip, line: Int): Double =
    if (strip.max <= 0 || line !in reel.starts.indices) 0.0
    else scrollFor(strip.tops[reel.starts[line]].toDouble(), strip.max, strip.viewport, end(reel, strip))

  /**
   * The index line under [scroll]: each line spans [pitch], and a line is
   * current from half a pitch before its top. Clamped to the lines there are.
   */
  fun indexLine(scroll: Double, pitch: Int, count: Int): Int {
    if (count <= 0) return -1
    return kotlin.math.floor((scroll + pitch / 2.0) / pitch).toInt().coerceIn(0, count - 1)
  }

  /** The scroll that brings [line] to the top of the index. */
  fun indexScroll(line: Int, pitch: Int): Int = maxOf(0, line) * pitch

  /**
   * How far the index must pad past its last entry so every line can be
   * scrolled to the top; nothing when the index fits whole.
   */
  fun indexPadding(count: Int, pitch: Int, viewport: Int): Int =
    if (indexFits(count, pitch, viewport)) 0 else maxOf(0, viewport - pitch)

  /** Whether [count] lines of [pitch] fit into [viewport] whole. */
  fun indexFits(count: Int, pitch: Int, viewport: Int): Boolean = count * pitch <= viewport

  /**
   * The row under [y] on a strip of rows [pitch] tall.
   *
   * With a [current] row given, the answer stays on it until [y] leaves that
   * row by more than [hold] on either side, so a finger resting on a boundary
   * does not flip between two rows.
   */
  fun slide(y: Double, pitch: Double, count: Int, current: Int = -1, hold: Double = 0.0): Int {
    if (count <= 0) return -1
    // With pitch 40, hold 8 and current 2, the answer stays 2 for y from 72 up to 128.
    if (current in 0 ..< count && y >= current * pitch - hold && y < (current + 1) * pitch + hold) {
      return current
    }
    // A y above the first row or below the last is clamped to the nearest row.
    return kotlin.math.floor(y / pitch).toInt().coerceIn(0, count - 1)
  }

  /**
   * Sizes the index column within [share] of [room].
   *
   * First tries names with their [counts] beside them, [space] apart, at the
   * largest scale up to 1 that fits; this needs at least [COUNTED_SHRINK] (or
   * [shrink], if larger). Then names alone, which need at least [shrink].
   * If neither fits, names are drawn at [shrink] without counts and the
   * column is capped to the room. The width is never below [least], unless
   * the room itself is smaller.
   */
  fun indexFit(
    room: Double,
    names: DoubleArray,
    counts: DoubleArray,
    space: Double,
    least: Double,
    share: Double,
    shrink: Double = 1.0,
  ): IndexFit {
    val fit = room * share
    // floor never exceeds fit, so least can't push the column past its share.
    val floor = minOf(least, fit)
    // With no names there is nothing to size, so the column takes floor and keeps counts on.
    if (names.isEmpty()) return IndexFit(floor, true)

    // A count and its gap are added only when counts are shown; a name without a count entry adds
    // just the gap.
    fun after(i: Int, reflow: Boolean) = if (reflow) counts.getOrElse(i) { 0.0 } + space else 0.0
    // The widest row when names are drawn at [scale].
    fun widest(scale: Double, reflow: Boolean) = names.indices.maxOf { names[it] * scale + after(it, reflow) }

    // The largest scale, up to 1, at which every row fits; null when that is below the allowed minimum.
    fun largest(reflow: Boolean): Double? {
      val widest = names.indices.minOf { i ->
        if (names[i] <= 0.0) 1.0 else (fit - after(i, reflow)) / names[i]
      }.coerceAtMost(1.0)
      // The 1e-9 slack keeps a scale that lands on the minimum from being rejected by rounding.
      return widest.takeIf { it >= if (reflow) maxOf(shrink, COUNTED_SHRINK) - 1e-9 else shrink - 1e-9 }
    }

    // Counts are tried first; names alone are used only when counts would need a scale below the
    // minimum.
    largest(true)?.let { return IndexFit(maxOf(widest(it, true), floor), true, it) }
    largest(false)?.let { return IndexFit(maxOf(widest(it, false), floor), false, it) }
    // Here names at shrink may still be wider than fit, so the width is capped to fit, then raised
    // to floor.
    return IndexFit(maxOf(minOf(widest(shrink, false), fit), floor), false, shrink)
  }

  /** The column width, whether counts are shown, and the scale names are drawn at. */
  data class IndexFit(val width: Double, val counts: Boolean, val scale: Double = 1.0)

  /**
   * Sections laid out as rows: a heading row for each line, followed by one
   * row per app of that line.
   */
  class Reel<T>(val lines: List<Pair<String, List<T>>>) {
    /** The row index of each line's heading. */
    val starts = IntArray(lines.size)

    /** How many apps come before each line. */
    val firsts = IntArray(lines.size)

    val rows: List<Row> =
      buildList {
        var first = 0
        lines.forEachIndexed { line, (_, apps) ->
          starts[line] = size
          firsts[line] = first
          add(Row(line, -1))
          apps.indices.forEach { add(Row(line, it)) }
          first += apps.size
        }
      }

    fun lineOf(row: Int) = rows[row].line

    /** Null on a heading. */
    fun app(row: Int): T? {
      val r = rows[row]
      return if (r.heading) null else lines[r.line].second[r.app]
    }

    val apps get() = lines.sumOf { it.second.size }
  }

  /** A row of a [Reel]: a heading when [app] is negative. */
  data class Row(val line: Int, val app: Int) { val heading get() = app < 0 }

  /**
   * Rows given by their tops; the last entry of [tops] is the bottom of the
   * last row. [padding] adds space below it.
   */
  class Strip(val tops: IntArray, val viewport: Int, val padding: Int = 0) {
    init {
      // A strip with no rows is tops = [0]: the foot alone.
      require(tops.isNotEmpty()) { "tops needs the foot" }
    }

    val rows get() = tops.size - 1
    val height get() = tops.last() + padding
    /**
     * 0 when the content and padding fit in the viewport.
     */
    val max get() = maxOf(0, height - viewport)

    /** The last row whose top is at or above [y]. */
    fun rowAt(y: Double): Int {
      if (rows == 0) return -1
      var lo = 0
      var hi = rows - 1
      while (lo < hi) {
        // The upper midpoint is needed because the hit branch sets lo = mid; with the lower one,
        // lo + 1 == hi would never shrink.
        val mid = (lo + hi + 1) ushr 1
        if (tops[mid] <= y) lo = mid else hi = mid - 1
      }
      return lo
    }

    /** The pixel position of a row plus an offset within it. */
    fun position(index: Int, offset: Int) =
      if (rows == 0) 0 else {
        // Up to rows, not rows - 1, so the foot can be addressed.
        val row = index.coerceIn(0, rows)
        tops[row] + offset
      }

    /** The row at [scroll] and the offset into it. */
    fun item(scroll: Double): Pair<Int, Int> {
      if (rows == 0) return 0 to 0
      val y = scroll.coerceIn(0.0, max.toDouble())
      val row = rowAt(y)
      return row to (y - tops[row]).roundToInt()
    }
  }
}
