package dev.localtype.launcher.core

/** Tracks a drag to tell when it has settled. The first point starts the clock. */
class Slide {
    private val speed = LiftSpeed()
    private var since = 0L
    /**
     * Stillness is measured up to the latest event time, not the clock, so it can only become
     * settled as events arrive.
     */
    private var last = 0L

    /** Begins a new gesture at its first point. */
    fun start(at: Long, x: Float, y: Float) {
        // Reset so points from the previous gesture do not count toward speed.
        speed.reset(); speed.add(at, x, y)
        since = at; last = at
    }

    /** Records a motion event. */
    fun move(at: Long, x: Float, y: Float) {
        speed.add(at, x, y); last = at
    }

    /** Restarts the stillness window when the caller's target changes. */
    fun changed(at: Long) { since = at }

    /**
     * True once at least [settle] has passed since the last change and the current speed is below
     * [limit].
     */
    fun settled(settle: Long, limit: Float): Boolean = last - since >= settle && speed.speed() < limit
}
