package dev.localtype.launcher.core

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Dust over apps that haven't been opened in a while: how long each has been ignored, in words, and the motes
 * drawn for it.
 *
 * Everything here is pure and clock-free: the caller passes "now" and the zone, and the seed for the motes.
 * Every age carries the instant it runs from ([Age.Opened.at] or [Age.NotSince.from]), so the UI can say "not
 * opened since records began" instead of claiming a span the usage record doesn't cover.
 */
object Dust {

    /** Age in days at which the dust reaches full density. */
    const val FULL_DAYS = 90

    /** Upper bound on the number of motes. */
    const val MAX_MOTES = 480

    /** Canvas area (dp²) per mote. */
    const val DP2_PER_MOTE = 60f

    /** Time after which the dust has fully settled. */
    const val SETTLE_MS = 60_000L

    /** Spread of the motes' arrival times; see [arrivesAt]. */
    const val ARRIVE_SPREAD_MS = 3_200L

    /** Duration of a drift. */
    const val DRIFT_MS = 1_600L

    /** How far a puffed mote flies, in dp, for a reach of 0 and of 1. */
    const val PUFF_NEAR_DP = 6f
    const val PUFF_FAR_DP = 20f

    /** How far a drifting mote travels, in dp, for a reach of 0 and of 1, and how far it sways sideways. */
    const val DRIFT_NEAR_DP = 6f
    const val DRIFT_FAR_DP = 14f
    const val SWAY_DP = 1.5f

    /** Duration of a puff. */
    const val PUFF_MS = 300L

    /** Time before which the dust hasn't begun to settle. */
    private const val MOTION_END_MS = 1_900L

    /**
     * How long a package has been ignored.
     *
     * [NotSince.installed] true means [NotSince.from] is the install time; false means it is when the usage
     * record begins.
     */
    sealed interface Age {
        /** The last time it was opened ([at]), [days] days ago. */
        data class Opened(val at: Long, val days: Int) : Age

        /** Not opened since [from], for [days] days. [installed] true means [from] is when it was installed;
         * false means [from] is when the record begins. */
        data class NotSince(val from: Long, val days: Int, val installed: Boolean) : Age

        /**
         * Neither a usable opening nor a usable start time is known.
         */
        data object Unknown : Age
    }

    /** What the dust page can show, given the habits setting and usage access. */
    enum class Page { NOT_WATCHING, NO_ACCESS, WATCHING }

    /**
     * Habits are checked first, so with both off the page reads NOT_WATCHING.
     */
    fun page(habitsOn: Boolean, usageAccess: Boolean): Page = when {
        !habitsOn -> Page.NOT_WATCHING
        !usageAccess -> Page.NO_ACCESS
        else -> Page.WATCHING
    }

    /** The note shown for [page], or null when dust can be shown. */
    fun note(page: Page): String? = when (page) {
        Page.NOT_WATCHING -> "No dust yet. I haven't been watching."
        Page.NO_ACCESS -> "No dust yet. I need usage access to see when each app was last opened."
        Page.WATCHING -> null
    }

    /** Whole days from [fromMs] to [nowMs] in [zone], clamped at zero so a future-dated clock can't go negative. */
    fun days(fromMs: Long, nowMs: Long, zone: ZoneId): Int {
        val from = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate()
        val now = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Counts calendar-date boundaries in the zone, so 23:59 to 00:01 the next day is 1 day.
        return ChronoUnit.DAYS.between(from, now).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Age from the most recent opening (preferred) or, failing that, from where the record begins
     * ([Age.NotSince]). A non-positive or absent open time counts as none; an install or record-begin time
     * that is non-positive or in the future is ignored.
     *
     * [installed] (the package's install time) is the floor for "ignored": an app installed after the record
     * began, or after its last recorded opening, only counts from its install.
     */
    fun age(lastUsed: Long?, recordBegins: Long?, installed: Long?, nowMs: Long, zone: ZoneId): Age {
        // An install time of zero or below, or one after now, is dropped.
        val installed = installed?.takeIf { it in 1..nowMs }
        lastUsed?.takeIf { it > 0 }?.let { at ->
            // Last opened before the install time: count from the install instead.
            if (installed != null && at < installed) {
                return Age.NotSince(installed, days(installed, nowMs, zone), installed = true)
            }
            return Age.Opened(at, days(at, nowMs, zone))
        }
        // With no usable opening and no usable record start, nothing can be said.
        val begins = recordBegins?.takeIf { it in 1..nowMs } ?: return Age.Unknown
        return when {
            // Without an install time the app may not have existed when the record began, so no
            // span is claimed.
            installed == null -> Age.Unknown
            // Installed after the record began, so it only counts from its install.
            installed > begins -> Age.NotSince(installed, days(installed, nowMs, zone), installed = true)
            else -> Age.NotSince(begins, days(begins, nowMs, zone), installed = false)
        }
    }

    /** A span of [days] in words: "today", "1 day", "90 days". */
    fun span(days: Int): String = when (days) {
        0 -> "today"
        1 -> "1 day"
        else -> "$days days"
    }

    /** How long it has been ignored, in words: "today", "1 day", "90 days"; a [Age.NotSince] of zero days
     * reads "not yet". Null when nothing is known. */
    fun words(age: Age): String? = when (age) {
        is Age.Opened -> span(age.days)
        is Age.NotSince -> if (age.days == 0) "not yet" else span(age.days)
        Age.Unknown -> null
    }

    /** The remark under the [words] saying what a [Age.NotSince] runs from; null for other ages. */
    fun remark(age: Age): String? {
        return when (age) {
            is Age.Opened -> null
            is Age.Unknown -> null
            is Age.NotSince -> if (age.days == 0) {
                // days is 0 here, so the words read "not yet" and this says why.
                if (age.installed) "installed today" else "records began today"
            } else if (age.installed) {
                "not since it was installed"
            } else {
                "not since records began"
            }
        }
    }

    /** The spoken form of [age] for the app [name], for example:
     *  - "Maps, not opened in 90 days";
     *  - "Maps, not opened since it was installed 6 days ago".
     */
    fun spoken(name: String, age: Age): String {
        return when (age) {
            is Age.Opened -> "$name, ${span(age.days)}"
            is Age.NotSince -> if (age.days == 0) {
                "$name, not opened yet"
            } else if (age.installed) {
                val exact = if (age.days == 1) "1 day" else "${age.days} days"
                "$name, not opened since it was installed $exact ago"
            } else {
                "$name, not opened in ${span(age.days)}"
            }
            Age.Unknown -> name
        }
    }

    /** Which group [age] sorts into, so every opened name reads before any not-since one before any unknown. */
    private fun orderGroup(age: Age): Int = when (age) {
        is Age.Opened -> 0
        is Age.NotSince -> 1
        Age.Unknown -> 2
    }

    /** The instant [age] measures from, or 0 when unknown (newest first within [orderGroup]). */
    private fun orderTime(age: Age): Long = when (age) {
        is Age.Opened -> age.at
        is Age.NotSince -> age.from
        // All unknowns tie, so the stable sort keeps their input order.
        Age.Unknown -> 0L
    }

    /**
     * [items] sorted by their [age]: opened ones first, then not-since ones, then unknown ones, newest first
     * within each group. The sort is stable, so ties keep their input order.
     */
    fun <T> order(items: List<T>, age: (T) -> Age): List<T> {
        // Each age is computed once per item rather than on every comparison.
        val ages = items.map { it to age(it) }
        return ages.sortedWith(
            compareBy<Pair<T, Age>> { orderGroup(it.second) }
                .thenByDescending { orderTime(it.second) },
        ).map { it.first }
    }

    /** 0..1 density for [days]: empty at zero, ramping steeply early and full from [FULL_DAYS] on. */
    fun density(days: Int): Float {
        // Also keeps pow away from negative days.
        if (days <= 0) return 0f
        val t = days.toFloat() / FULL_DAYS
        // Example: 45 days gives t = 0.5 and 0.5^0.75 ≈ 0.59. From 90 days on, t ≥ 1 and the clamp
        // holds it at 1.
        return t.toDouble().pow(0.75).toFloat().coerceAtMost(1f)
    }

    fun density(age: Age): Float = when (age) {
        is Age.Opened -> density(age.days)
        is Age.NotSince -> density(age.days)
        // Unknown ages show no dust.
        Age.Unknown -> 0f
    }

    /** Mote radii in dp, indexed by [Mote.size]. */
    val SIZES_DP = floatArrayOf(0.7f, 1.1f, 1.6f)

    /** Mote alphas, indexed by [Mote.size]. */
    val ALPHAS = floatArrayOf(0.42f, 0.32f, 0.24f)

    /** How many motes to draw over an area of [widthDp] × [heightDp] dp — about one per [DP2_PER_MOTE] dp²,
     * capped at [MAX_MOTES]. */
    fun moteCount(widthDp: Float, heightDp: Float): Int {
        if (widthDp <= 0f || heightDp <= 0f) return 0
        // Example: 360 × 200 dp = 72_000 dp², which is 1_200 motes, capped to 480. 100 × 60 dp
        // gives 100.
        return ((widthDp * heightDp) / DP2_PER_MOTE).roundToInt().coerceIn(0, MAX_MOTES)
    }

    /** [count] motes (clamped to 0..[MAX_MOTES]) derived from [seed]; the same seed always gives the same motes. */
    fun motes(seed: Int, count: Int = MAX_MOTES): List<Mote> {
        val mix = Mix(seed.toLong())
        val n = count.coerceIn(0, MAX_MOTES)
        val list = ArrayList<Mote>(n)
        repeat(n) {
            // Each mote takes exactly seven draws in a fixed order, so motes(seed, n) is always a
            // prefix of motes(seed, MAX_MOTES). Reordering or adding draws changes every mote for
            // a seed.
            val x = mix.next()
            // Maps [0,1) to [0.08, 0.92), keeping motes off the top and bottom edges.
            val y = mix.next() * 0.84f + 0.08f
            val rank = mix.next()
            val roll = mix.next()
            // Roughly 70% small, 25% medium and 5% large.
            val size = if (roll < 0.7f) 0 else if (roll < 0.95f) 1 else 2
            // Mostly upward (−π/2), leaning with the mote's x, plus some scatter.
            val angle = ((x - 0.5f) * 1.6f + -PI / 2 + (mix.next() - 0.5f) * 0.9f).toFloat()
            // Arguments are evaluated left to right, so reach takes the sixth draw and lag the
            // seventh.
            list.add(Mote(x, y, rank, size, angle, mix.next(), mix.next()))
        }
        return list
    }

    /**
     * One mote of dust, in the area's own geometry.
     *
     * @param x     area-normalised x (0..1) across the area.
     * @param y     area-normalised y (0.08..0.92) down the area.
     * @param rank  0..1 priority; lower ranks show first as density grows.
     * @param size  index into [SIZES_DP] and [ALPHAS].
     * @param angle the direction (radians) this mote flies in when puffed.
     * @param reach 0..1, how far this mote travels when puffed or drifting.
     * @param lag   0..1, how late this mote arrives ([arrivesAt]) and which way it sways.
     */
    data class Mote(
        val x: Float,
        val y: Float,
        val rank: Float,
        val size: Int,
        val angle: Float,
        val reach: Float,
        val lag: Float,
    )

    /**
     * Where [m] is at puff [progress] (0..1): it flies straight out along its angle, [PUFF_NEAR_DP] to
     * [PUFF_FAR_DP] depending on its reach, easing out while it fades to transparent.
     */
    fun puff(m: Mote, progress: Float): Step {
        val p = progress.coerceIn(0f, 1f)
        /**
         * Ease-out quadratic: it covers 75% of the travel by the halfway point.
         */
        val eased = 1f - (1f - p) * (1f - p)
        val travel = PUFF_NEAR_DP + (PUFF_FAR_DP - PUFF_NEAR_DP) * m.reach
        return Step(
            cos(m.angle) * travel * eased,
            sin(m.angle) * travel * eased,
            (1f - p),
        )
    }

    /** One frame of a puff or drift: the offset in dp from the mote's rest position, and its alpha. */
    data class Step(val dx: Float, val dy: Float, val alpha: Float)

    /**
     * Where [m] is at drift [progress] (0..1): it starts [DRIFT_NEAR_DP] to [DRIFT_FAR_DP] above its rest
     * position, depending on its reach, and settles onto it, swaying sideways by up to [SWAY_DP] and fading in.
     */
    fun drift(m: Mote, progress: Float): Step {
        val p = progress.coerceIn(0f, 1f)
        val eased = 1f - (1f - p).pow(3) // ease-out cubic
        val travel = DRIFT_NEAR_DP + (DRIFT_FAR_DP - DRIFT_NEAR_DP) * m.reach
        /**
         * sin(πp) is zero at both ends and peaks at p = 0.5. The lag picks left or right.
         */
        val sway = sin(PI.toFloat() * p) * SWAY_DP * if (m.lag < 0.5f) -1f else 1f
        /**
         * A negative dy is above the rest position, shrinking to 0 at p = 1. Alpha is full from p
         * = 0.4.
         */
        return Step(sway, -travel * (1f - eased), (p * 2.5f).coerceAtMost(1f))
    }

    /**
     * How settled the dust is [sinceMs] after it began, 0..1. With [motion] it eases (smoothstep) from 0 at
     * [MOTION_END_MS] to 1 at [SETTLE_MS]; without, it jumps to 1 at [SETTLE_MS].
     */
    fun settled(sinceMs: Long, motion: Boolean): Float {
        if (motion) {
            val span = (SETTLE_MS - MOTION_END_MS).toFloat()
            // Before MOTION_END_MS this clamps to 0. At 30_950 ms t is 0.5, and smoothstep gives
            // 0.5.
            val t = ((sinceMs - MOTION_END_MS) / span).coerceIn(0f, 1f)
            return t * t * (3f - 2f * t)
        }
        // Without motion there is no easing: 0 until SETTLE_MS, then 1.
        return if (sinceMs >= SETTLE_MS) 1f else 0f
    }

    /** The time (ms) at which [settled] with motion reaches [share], clamped to 0..1. */
    fun landsAt(share: Float): Long {
        val rank = share.coerceIn(0f, 1f)
        // Inverse of smoothstep t²(3−2t) = rank: t = 1/2 − sin(asin(1−2·rank)/3)
        val t = 0.5f - sin(asin(1f - 2f * rank) / 3f)
        return MOTION_END_MS + ((SETTLE_MS - MOTION_END_MS).toFloat() * t.coerceIn(0f, 1f)).roundToInt()
    }

    /** When [m] arrives, in ms, spread over [ARRIVE_SPREAD_MS] by its lag. */
    fun arrivesAt(m: Mote): Long = (m.lag * ARRIVE_SPREAD_MS).roundToInt().toLong()

    /** Deterministic floats in [0,1) from a seed, using SplitMix64. */
    private class Mix(seed: Long) {
        private var state = seed
        fun next(): Float {
            // Long overflow wraps here, and the mixing relies on that wrap-around arithmetic.
            state += GOLDEN
            var z = state
            z = (z xor (z ushr 30)) * MIX_1
            z = (z xor (z ushr 27)) * MIX_2
            z = z xor (z ushr 31)
            // The top 24 bits divided by 2^24 fit a float's mantissa exactly, so the result is
            // always below 1, never equal to it.
            return ((z ushr 40) / 16_777_216f)
        }
    }

    /**
     * The unsigned literal doesn't fit a signed Long, so it is converted bit for bit and comes out
     * negative.
     */
    private val GOLDEN: Long = 0x9E3779B97F4A7C15u.toLong() // 2^64 / φ

    // The reference SplitMix64 multipliers.
    private val MIX_1: Long = -0x40A7B892E31B1A47L
    private val MIX_2: Long = -0x6B2FB644ECCEEE15L
}
