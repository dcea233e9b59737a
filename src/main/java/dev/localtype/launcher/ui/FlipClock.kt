package dev.localtype.launcher.ui

import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.channels.Channel

/** One shared frame loop for every flip cell. A cell joins when it is let go
 *  and leaves once it has landed; all turning cells are advanced on the same
 *  time axis [now], which moves with frame time divided by [speed].
 *
 *  The loop sleeps until a cell is woken and goes back to sleep when the last
 *  one lands, so resting cells cost no frames. */
internal class FlipClock(private val speed: () -> Float) {
    private var now = 0.0
    private val turning = LinkedHashSet<FlipState>()

    /** Conflated: a wake sent before the reader is waiting is still seen. */
    private val wake = Channel<Unit>(
        Channel.CONFLATED,
    )

    /** Join the sweep. A cell already turning is already on the axis. */
    fun wake(state: FlipState) {
        turning.add(state)
        wake.trySend(Unit)
    }

    suspend fun run() {
        wake.receive()
        while (true) {
            // Speed is read once per wake; the first frame after it only sets the base time.
            var then = -1L
            // The floor keeps the division below finite; a speed of 0 would push the axis to
            // infinity.
            val tempo = speed().coerceAtLeast(0.01f)
            while (true) {
                if (turning.isEmpty()) {
                    // Breaking out re-reads speed and resets the base frame, so time spent asleep
                    // is never added to the axis.
                    wake.receive()
                    break
                }
                withFrameMillis { frame ->
                    if (then >= 0) now += (frame - then).toDouble() / tempo
                    then = frame
                    // Cells see whole units; the fraction stays in the axis.
                    val at = now.toLong()
                    turning.removeAll { cell ->
                        val stillTurning = cell.cell.advance(at)
                        // Pull comes after advance so a landing cell still publishes its final
                        // pose before leaving.
                        cell.pull(at)
                        !stillTurning
                    }
                }
            }
        }
    }
}
