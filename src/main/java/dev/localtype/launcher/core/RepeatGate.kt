package dev.localtype.launcher.core

/**
 * Lets one kind of repaint happen at most once per window. It keeps no clock of its own;
 * callers pass the time in.
 */
class RepeatGate {
    /**
     * Half of Long.MIN_VALUE keeps at - openedAt from overflowing for any at from zero to
     * Long.MAX_VALUE / 2, so the first check passes.
     */
    private var openedAt = Long.MIN_VALUE / 2

    /** Record that this kind of repaint just happened. */
    fun opened(at: Long) {
        openedAt = at
    }

    /** May this kind of repaint happen at [at] under [window]? True once window has
     *  elapsed since the last opening. A non-positive window never gates. */
    fun allows(at: Long, window: Long): Boolean =
        window <= 0 || at - openedAt >= window
}
