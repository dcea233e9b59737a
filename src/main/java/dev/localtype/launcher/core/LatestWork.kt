package dev.localtype.launcher.core

import java.util.concurrent.Executor

/**
 * Keep only the newest requested piece of work, one pass at a time (coalescing, not
 * queueing): a newer [request] overwrites the pending one, and at most one pass runs at
 * any instant.
 */
class LatestWork<T : Any>(
  private val executor: Executor,
  private val run: (T) -> Unit,
) {
  private var latest: T? = null
  private var running = false

  @Synchronized
  fun request(value: T) {
    latest = value
    // A pass is already draining, so it will pick up the value just stored; starting a second pass
    // would break the one-at-a-time rule.
    if (running) return
    running = true
    executor.execute {
      // The lock is released before the pass runs, so request can overwrite latest while a pass is
      // working.
      while (true) {
        val next = synchronized(this) {
          val pending = latest
          latest = null
          // running is cleared under the same lock that request holds, so a request that comes
          // after this point starts a fresh pass and is never lost.
          if (pending == null) running = false
          pending
        } ?: return@execute
        // keep draining: one bad pass must not wedge the loop forever
        runCatching { run(next) }
      }
    }
  }
}
