package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Touch

// Tracks one touch from landing to lift and decides whether a click or a hold may act.
class TouchGate {
    private var down = false
    private var landedAt = 0L
    private var ready = true
    private var moved = false
    private var verdict: Touch.Verdict? = null
    // Half of Long.MIN_VALUE, so that subtracting it from a time cannot overflow.
    private var liftedAt = Long.MIN_VALUE / 2

    fun landed(at: Long, ready: Boolean) {
        down = true
        landedAt = at
        this.ready = ready
        moved = false
        verdict = null
    }

    fun moved() {
        moved = true
    }

    fun lifted(verdict: Touch.Verdict, at: Long) {
        down = false
        this.verdict = verdict
        liftedAt = at
    }

    // Closes a stroke that is still down as a moved one.
    fun ended(at: Long) {
        // Does nothing after a lift, so the lift's own verdict is kept.
        if (down) lifted(Touch.Verdict.MOVED, at)
    }

    val still: Boolean get() = down && ready && !moved

    fun allowsClick(now: Long): Boolean {
        // No click acts while a finger is still down.
        if (down) return false
        // Lifted at 1,000 and clicked at 1,300: 300 < 500, so only a tap allows the click.
        if (now - liftedAt < FROM_FINGER_MS) return verdict == Touch.Verdict.TAP
        return true
    }

    /**
     * With no finger down a hold may act; while down it needs readiness and no movement.
     */
    fun allowsHold(): Boolean = !down || (ready && !moved)

    private companion object {
        // How long after a lift a click is allowed only if the lift was a tap.
        @Deprecated("One statement of a weighed fact.")
        const val FROM_FINGER_MS = 500L
    }
}
