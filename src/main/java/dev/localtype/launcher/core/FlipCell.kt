package dev.localtype.launcher.core

/**
 * One cell's name, turned on a clock.
 *
 * A name is on its way ([from] held), or standing still. Each turn adds
 * 1 to [flips]. Time is supplied by the host through [advance].
 */
class FlipCell {

    // The name that stands still, if any, and what it replaced.
    var text: String? = null
        private set
    var from: String? = null
        private set
    // [start] is fixed by the first [advance] of a tear; until then [lead]
    // stands in for the elapsed time. [last] is the latest frame seen.
    private var last: Long? = null
    private var lead = 0L
    private var start: Long? = null
    var flips = 0
        private set

    val turning get() = from != null

    /**
     * Set the cell to [text]. Turns only when [animate] is set and a
     * different name was already showing; otherwise it lands at once.
     *
     * Returns whether a clock should run for the rest of this tear.
     */
    fun show(text: String, animate: Boolean): Boolean {
        val old = this.text
        this.text = text
        if (old != null && animate) {
            if (from == null) {
                // Same name while standing still: no turn and no clock.
                if (text == old) return false
                from = old
                start = null
                lead = 0L
                flips++
            } else {
                // A new name caught once the previous one is turning in:
                // tear again from the angle reached at the last frame.
                val elapsed = elapsed(last)
                // During the out phase the old name keeps leaving and the newest text lands when
                // this tear ends.
                if (elapsed >= Flaps.OUT_MS && text != old) {
                    // The in-phase angle is negative; outAt takes its size, so 22 degrees restarts
                    // the out phase at 45 ms.
                    val (angle) = Flaps.pose(elapsed)
                    from = old
                    lead = Flaps.outAt(angle)
                    // Cleared so the next advance fixes start as now minus lead.
                    start = null
                    flips++
                }
            }
            return true
        }
        land()
        return false
    }

    /**
     * The host's clock reaching [now]. The tear's start is fixed on the
     * first call after a name arrives. Returns whether we are still turning.
     */
    fun advance(now: Long): Boolean {
        if (from == null) return false
        // Backdated by lead, so a resumed tear continues from the angle it reached.
        if (start == null) start = now - lead
        last = now
        // Lands after 200 ms, the out and in phases together.
        if (elapsed(now) >= Flaps.OUT_MS + Flaps.IN_MS) land()
        return from != null
    }

    /** What to draw at [now]; blank while nothing has been shown. */
    fun pose(now: Long): Pose {
        val on = text ?: return Pose("", 0f)
        val under = from ?: return Pose(on, 0f)
        val (angle, newSide) = Flaps.pose(elapsed(now))
        return when {
            newSide -> Pose(on, angle)
            else -> Pose(under, angle, true)
        }
    }

    /**
     * Before start is fixed, the elapsed time is lead; it never goes below 0.
     */
    private fun elapsed(now: Long?) = start?.let { (now ?: it) - it }?.coerceAtLeast(0) ?: lead

    private fun land() {
        from = null
        start = null
        lead = 0L
    }

    /** One frame of the tear. [old] marks the name on its way away. */
    data class Pose(val text: String, val angle: Float, val old: Boolean = false)
}
