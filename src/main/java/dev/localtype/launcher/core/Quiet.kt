package dev.localtype.launcher.core

/**
 * Tells whether enough time has passed since the last movement.
 */
class Quiet {
    /** When something last moved, in whatever monotonic clock the caller times by. */
    private var movedAt = Long.MIN_VALUE / 2

    fun moved(at: Long) {
        if (at > movedAt) movedAt = at
    }

    /**
     * Starts quiet; half of Long.MIN_VALUE keeps the subtraction from overflowing.
     */
    fun isQuiet(at: Long) = at - movedAt >= 300L
}
