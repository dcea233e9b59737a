package dev.localtype.launcher.core

import kotlin.math.sqrt

/**
 * How fast the finger is moving, judged from its most recent moments: the newest sample
 * against just the samples in the last 40 ms before it.
 *
 * Pure: time and position are plain numbers, the caller owns the clock.
 */
class LiftSpeed {
  private val times = LongArray(SIZE)
  private val xs = FloatArray(SIZE)
  private val ys = FloatArray(SIZE)
  private var count = 0
  private var next = 0

  fun reset() {
    count = 0
    next = 0
  }

  fun add(at: Long, x: Float, y: Float) {
    times[next] = at; xs[next] = x; ys[next] = y
    // This is a ring of SIZE slots, so once full, each add overwrites the oldest sample.
    next = (next + 1) % SIZE
    if (count < SIZE) count++
  }

  /** Px/ms between the oldest slot still in the last 40 ms and the newest sample. */
  fun speed(): Float {
    if (count < 2) return 0f
    // next points one past the newest sample, and adding SIZE keeps the index non-negative.
    val newest = (next + SIZE - 1) % SIZE
    var oldest = newest
    for (i in 1 until count) {
      val slot = (newest - i + SIZE) % SIZE
      // Samples are assumed to arrive in time order, so the first one older than 40 ms ends the
      // search.
      if (times[newest] - times[slot] > 40) break
      oldest = slot
    }
    val dt = times[newest] - times[oldest]
    // Samples with equal timestamps yield 0 instead of an infinite speed.
    if (dt <= 0) return 0f
    val dx = xs[newest] - xs[oldest]
    val dy = ys[newest] - ys[oldest]
    return sqrt(dx * dx + dy * dy) / dt
  }

  private companion object {
    const val SIZE = 16
  }
}
