package dev.localtype.launcher.core

/**
 * The pure rules of touch: given numbers measured from a contact, decide whether
 * it is a tap, a moved contact, a flick, or one to reject.
 */
object Touch {

    // ─── Timing ─────────────────────────────────────────────────────────────

    const val QUIET_MS = 300L

    const val SHADE_MS = 100L

    /** Travel, in dp, a contact must exceed before it can be read as a flick. */
    const val DRIFT_DP = 4f

    /** Travel per millisecond of contact, in dp, at or above which a contact is a flick. */
    const val FLICK_DP_PER_MS = 0.05f

    const val LIFT_DP_PER_MS = 0.3f

    const val LIFT_WINDOW_MS = 40L

    /** Below this, a contact is too brief to count as a tap. */
    enum class Shortest(val ms: Long) { ANY(0), BRIEF(100), FIRM(250), LONG(500) }

    /** The hold length the user asked for; see [Timing.holdFor]. */
    enum class Hold(val ms: Long) { STANDARD(500), LONGER(800), LONGEST(1200) }

    enum class Repeats(val ms: Long) { OFF(0), SHORT(300), MEDIUM(600), LONG(1000) }

    /** Added on top of the hold length to give the rest length; see [Timing.restFor]. */
    enum class Settle(val ms: Long) { QUICK(150), STEADY(300), SLOW(600) }

    data class Timing(
        val hold: Hold = Hold.STANDARD,
        val settle: Settle = Settle.QUICK,
        val repeats: Repeats = Repeats.SHORT,
        val shortest: Shortest = Shortest.ANY,
    ) {
        /** The longest a contact may last and still be a tap: whichever is longest
         *  of the chosen hold, the system long-press length, and 400 ms above the
         *  shortest tap length. */
        fun holdFor(system: Long): Long =
            maxOf(hold.ms, system, shortest.ms + 400)

        /**
         * With STANDARD hold, system 400 and FIRM shortest, hold is max(500, 400, 650) = 650, and
         * QUICK settle makes rest 800.
         */
        fun restFor(system: Long): Long = holdFor(system) + settle.ms
    }

    enum class Verdict { TAP, MOVED, FLICK, TOO_SHORT, TOO_LONG, UNQUIET }

    /**
     * Order matters: an unquiet contact is rejected first, travel past slop is MOVED whatever its
     * timing, and too-brief contacts never reach the flick test.
     */
    fun judge(timing: Timing, system: Long, quiet: Boolean, hasHold: Boolean, held: Long,
              travel: Float, ended: Float, slop: Float, drift: Float, flick: Float): Verdict {
        if (!quiet) return Verdict.UNQUIET
        if (travel > slop) return Verdict.MOVED
        // Without a hold, no contact is ever TOO_LONG.
        if (hasHold && held >= timing.holdFor(system)) return Verdict.TOO_LONG
        // The flick test floors held at 1 ms, so a zero-length contact still needs ended of at
        // least flick; held 200 at 0.05 needs 10.
        if (held < timing.shortest.ms) return Verdict.TOO_SHORT
        // Past the drift distance and fast enough for how long it was held: a flick.
        if (ended > drift &&
            ended >= flick * held.coerceAtLeast(1)
        ) return Verdict.FLICK
        return Verdict.TAP
    }
}
