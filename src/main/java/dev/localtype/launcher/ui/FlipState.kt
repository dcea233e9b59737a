package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.localtype.launcher.core.FlipCell

internal class FlipState(first: String, firstKey: String) {
    val cell = FlipCell()
    var face by mutableStateOf(first)
        private set
    var faceKey by mutableStateOf(firstKey)
        private set
    var angle by mutableFloatStateOf(0f)
        private set
    private var toKey = firstKey
    private var fromKey = firstKey

    init {
        // Seeded without animation, so the first give turns away from this text.
        cell.show(first, animate = false)
    }

    /** Hands [text] (tagged with [key]) to the cell. If that starts a turn the
     *  cell joins [clock]; otherwise, when the cell is at rest, its pose is
     *  published right away. */
    fun give(text: String, key: String, animate: Boolean, clock: FlipClock) {
        val flips = cell.flips
        val next = toKey
        val turning = cell.show(text, animate)
        // A new flip turns away from the key that was the target before it.
        if (cell.flips != flips) fromKey = next
        toKey = key
        // A cell still mid-turn without a new flip is already on the clock, so no pose is forced
        // here.
        if (turning) clock.wake(this) else if (!cell.turning) pull(0L)
    }

    /** Publish the cell's pose at [now]. */
    fun pull(now: Long) {
        val pose = cell.pose(now)
        face = pose.text
        faceKey = if (pose.old) fromKey else toKey
        angle = pose.angle
    }
}
