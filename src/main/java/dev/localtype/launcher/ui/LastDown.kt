package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset

// The most recent pointer-down position and when it happened.
private class LastDown {
    /**
     * Null until the first down, and recent() returns null until then.
     */
    var at: Offset? = null
    var time: Long = 0

    // The last down position, if it happened less than RECENT_MS before now.
    fun recent(now: Long): Offset? = at?.takeIf { now - time < RECENT_MS }

    private companion object {
        /**
         * A down exactly this old is already stale.
         */
        const val RECENT_MS = 3000L
    }
}
