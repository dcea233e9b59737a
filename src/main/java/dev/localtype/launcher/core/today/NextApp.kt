package dev.localtype.launcher.core.today

import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * The "next app" logic. Four parts are combined by a handful of weights that
 * learn from you, one launch at a time:
 * - what you use at this time of day
 * - what comes after the last app
 * - what you've used recently
 * - what you've been in lately
 *
 * Pure — no Android, no clock — so it's unit-testable and replayable.
 */
object NextApp {
    /* ---- tunables ---- */
    const val SHARE = 0.02            // flat share every part keeps in the blend
    const val RATE      = 0.5         // how hard the rule bends toward what you actually use
    const val SMOOTH    = 0.05        // probability floor in the learning update — keeps every part alive
    const val TIME_MIN = 1.5          // "usual" score that earns a slot in the shelf
    const val RECENT_MIN = 3.0        // decayed visits needed to count as recent
    const val LATELY_MIN = 3.0        // presence score that earns a "lately" slot
    const val FOLLOWS_MIN = 1.5       // follow score that earns an "after" slot
    const val LATELY_APPS = 4         // how many of the latest apps the "lately" part ranks
    private const val HALF_LIFE_DAYS = 14.0 // days until a launch counts half
    val FOLLOWS_WITHIN = Duration.ofMinutes(30)  // past this, the last app isn't "what you open next"
    val SAME_USE = Duration.ofMinutes(5) // a return to the same app this soon after leaving it is the same visit

    /** Fraction of weight left after N days untouched. */
    fun decay(days: Double) = exp(-days * ln(2.0) / HALF_LIFE_DAYS)

    /**
     * toMinutes truncates seconds. 2160 minutes gives 1.5 days, and decay(1.5) is about 0.93. The
     * result goes negative when `to` comes before `from`.
     */
    private fun days(from: LocalDateTime, to: LocalDateTime) =
        Duration.between(from, to).toMinutes() / 1440.0

    /**
     * Collapse raw events into sessions. The home app coming to the front ends
     * whatever was running, and a new front app starts a session; a pause of
     * the open app moves its end. "From home" means the session came straight
     * from the home app with no other app between.
     */
    fun launches(events: List<Seen>, home: String): List<Launch> {
        val sessions = mutableListOf<Launch>()
        var open: Launch? = null
        // Set when the home app resumes. The next app's resume takes it as its fromHome flag and
        // clears it.
        var shelf = false

        fun close(at: LocalDateTime) {
            open?.let {
                // A session that never saw a pause ends where the next one begins.
                sessions += if (it.end == it.at) it.copy(end = maxOf(it.at, at)) else it
            }
            open = null
        }

        // sortedBy is stable, so events with the same timestamp keep their input order.
        for (e in events.sortedBy { it.at }) {
            if (e.packageName == home) {
                // A pause of the home app is ignored. Only its coming to the front ends a session.
                if (e.resumed) { close(e.at); shelf = true }
            } else if (e.resumed) {
                // A resume of the app that is already open is ignored, so its start time stands.
                if (open?.packageName == e.packageName) continue // still running — a repeated resume
                close(e.at)
                val previous = sessions.lastOrNull()
                open = if (previous != null && previous.packageName == e.packageName
                    && Duration.between(previous.end, e.at) < SAME_USE) {
                    sessions.removeAt(sessions.lastIndex) // same visit after all — reopen it
                } else {
                    Launch(e.packageName, e.at, e.at, shelf)
                }
                shelf = false
            } else open?.let {
                // A pause from any app but the open one is dropped.
                if (it.packageName == e.packageName) open = it.copy(end = e.at)
            }
        }
        // The last session is kept as it is. If it was never paused, its end equals its start.
        open?.let { sessions += it }
        return sessions
    }

    /**
     * The rule's inputs for one moment — what's true when you pick up the
     * phone. The time and follow parts come from the habits cache when there
     * is one, else are rebuilt from the log. Built once per launch and shared
     * by ranking, learning, and the replay.
     */
    fun parts(now: LocalDateTime, past: List<Launch>, prev: Launch?, habits: Habits? = null): Parts {
        val time = if (habits != null) habits.timeScores(now)
            else Suggestions.usual(now, past.map { AppUse(it.packageName, it.at) }).toMap()

        // The follow part is used only when the previous app ended at most 30 minutes ago,
        // counting the boundary. Otherwise it is empty.
        val followers = if (prev != null && Duration.between(prev.end, now) <= FOLLOWS_WITHIN) {
            if (habits != null) habits.followers(prev.packageName) else HashMap<String, Double>().also { m ->
                past.zipWithNext().forEach { (a, b) ->
                    if (a.packageName == prev.packageName && Duration.between(a.end, b.at) <= FOLLOWS_WITHIN && b.at <= now)
                        // Each follower counts once per pair, decayed by age. One launch 14 days
                        // back adds 0.5.
                        m.merge(b.packageName, decay(days(b.at, now)), Double::plus)
                }
            }
        } else emptyMap()

        // Decayed visit counts. Three launches today come to about 3.0 and meet RECENT_MIN, while
        // six launches from two weeks back give the same total.
        val recent = HashMap<String, Double>().also { m ->
            past.forEach { if (it.at <= now) m.merge(it.packageName, decay(days(it.at, now)), Double::plus) }
        }

        val lately = LinkedHashMap<String, Double>()
        // Walks from newest to oldest, so `past` must be in time order. Launches after `now` are
        // skipped.
        for (l in past.asReversed()) {
            if (l.at > now || l.packageName in lately) continue
            // The newest distinct app gets 4, then 3, 2 and 1. With LATELY_MIN at 3.0, only the
            // two newest apps can earn a slot.
            lately[l.packageName] = (LATELY_APPS - lately.size).toDouble()
            if (lately.size == LATELY_APPS) break
        }

        return Parts(
            raw = mapOf(
                Part.TIME to time,
                Part.FOLLOWS to followers,
                Part.RECENT to recent,
                Part.LATELY to lately,
            ),
            after = prev?.packageName,
        )
    }

    /** The worthiness bar for being in the shelf at all, as an absolute score. */
    private fun minimum(part: Part) = when (part) {
        Part.TIME -> TIME_MIN
        Part.FOLLOWS -> FOLLOWS_MIN
        Part.RECENT -> RECENT_MIN
        Part.LATELY -> LATELY_MIN
    }

    fun score(parts: Parts, weights: Weights): List<Scored> {
        val awake = parts.awake
        if (awake.isEmpty()) return emptyList()
        // If every awake weight is zero, dividing by 1.0 avoids a division by zero. Every
        // breakdown is then zero.
        val total = awake.sumOf { weights.get(it) }.takeIf { it > 0.0 } ?: 1.0
        return awake.flatMap { parts.normalized.getValue(it).keys }.toSet()
            .mapNotNull { app ->
                val breakdown = awake.associateWith { (weights.get(it) / total) * (parts.normalized.getValue(it)[app] ?: 0.0) }

                // In the shelf only when some part clears its own bar. A claim
                // as the follower of the last app takes the credit first, else
                // the part that adds the most to the blend.
                val earnedBy = awake.filter { (parts.raw[it]?.get(app) ?: 0.0) >= minimum(it) }
                if (earnedBy.isEmpty()) return@mapNotNull null
                // Follows wins whenever it clears its bar, even if another part adds more. Ties in
                // maxBy go to the first part in `awake` order.
                val attributed = if (Part.FOLLOWS in earnedBy) Part.FOLLOWS else earnedBy.maxBy { breakdown.getValue(it) }
                val why = when (attributed) {
                    Part.TIME -> Why.USUAL; Part.FOLLOWS -> Why.AFTER
                    Part.RECENT -> Why.RECENT; Part.LATELY -> Why.LATELY
                }
                // The named follower is attached only to an AFTER reason.
                Scored(app, breakdown.values.sum(), why, if (why == Why.AFTER) parts.after else null)
            }
            .sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.packageName })
    }

    /** Every app by blended strength — the widgets' view: one rank line. */
    fun ranked(parts: Parts, weights: Weights): List<String> {
        val awake = parts.awake
        // Unlike score, no per-part minimum applies here, so every app in any awake part gets
        // ranked.
        val total = awake.sumOf { weights.get(it) }.takeIf { it > 0.0 } ?: 1.0
        val scores = HashMap<String, Double>()
        for (part in awake) for ((app, p) in parts.normalized.getValue(part))
            scores.merge(app, (weights.get(part) / total) * p, Double::plus)
        // Equal scores are ordered by package name, so the ranking is deterministic.
        return scores.entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key }).map { it.key }
    }

    /** One learning update, from one observed launch. */
    fun learn(parts: Parts, weights: Weights, app: String, apps: Int): Weights {
        val awake = parts.awake
        if (awake.isEmpty()) return weights
        // Keeps SMOOTH / n finite when no apps are counted.
        val n = apps.coerceAtLeast(1)
        val total = awake.sumOf { weights.get(it) }

        /* Each part's probability of the app that actually came next, floored
           so one miss can't zero a part out. */
        val belief = awake.associateWith {
            (parts.normalized.getValue(it)[app] ?: 0.0) * (1 - SMOOTH) + SMOOTH / n
        }

        /* The probability the whole blend gave the app that came next. Parts
           that gave it more than the blend get nudged up, the rest down, by
           the RATE power of the ratio. */
        val blend = awake.sumOf { (weights.get(it) / total) * belief.getValue(it) }

        // A ratio of 4 multiplies a weight by 2 (RATE 0.5), and a ratio of 0.25 halves it. For
        // example, with n = 20, an app a part never gave still gets a belief of 0.0025.
        val raised = Part.entries.associateWith {
            // Parts that are not awake keep their raw weight until renormalization.
            if (it in awake) weights.get(it) * (belief.getValue(it) / blend).pow(RATE) else weights.get(it)
        }

        /* Renormalize and leave a 2% flat mix, so a part that keeps losing
           can't flatten to zero and stick. */
        val sum = raised.values.sum()
        // With four parts, every weight ends at least 0.005, and all weights sum to 1.
        return Weights.of(raised.mapValues { 0.98 * it.value / sum + 0.02 / Part.entries.size })
    }

    /**
     * Learns from every launch from home after `through` (from all of them
     * when `through` is null), rebuilding the parts from the log before each
     * one. Returns the new weights and the time of the last launch learned.
     */
    fun catchUp(
        launches: List<Launch>, weights: Weights, through: LocalDateTime?,
    ): Pair<Weights, LocalDateTime?> {
        var w = weights
        // Distinct apps across the whole log, used as the SMOOTH divisor for every update.
        val apps = launches.map { it.packageName }.toSet().size
        // Stays `through` when nothing new is learned.
        var last = through
        launches.forEachIndexed { i, launch ->
            if (!launch.fromHome || i == 0 || (through != null && launch.at <= through)) return@forEachIndexed
            // Only the launches before i are passed in, so the parts never see the launch being
            // learned.
            w = learn(parts(launch.at, launches.subList(0, i), launches[i - 1]), w, launch.packageName, apps)
            last = launch.at
        }
        return w to last
    }

    data class Record(val name: String, val launches: Int, val top1: Int, val top3: Int, val savesAStep: Int) {
        /**
         * Zero launches give 0% instead of dividing by zero.
         */
        fun percent(x: Int) = if (launches == 0) 0.0 else x * 100.0 / launches
    }

    /**
     * Walk the real sessions in order, and for each launch from home ask what
     * every row would recommend *before that launch updates anything* — then
     * learn from it. Five rows race on one log: the common apps, time of day
     * alone, follows padded with time of day, the fixed blend, and the blend
     * that learns.
     *
     * Scored only once a day of history exists. "Saves a step" counts only
     * top-3 hits on apps that weren't pinned already.
     */
    fun replay(launches: List<Launch>, pinned: Set<String>, common: List<String>): List<Record> {
        val rows = listOf("Common apps", "Time of day (the rule)", "Follows, then the rule", "Fixed blend", "Learned blend")
        val stats = rows.associateWith { IntArray(4) } // launches, top-1 hits, top-3 hits, saves a step
        // An empty log gives no records, not zero-filled ones.
        val first = launches.firstOrNull()?.at ?: return emptyList()
        var weights = Weights()
        val apps = launches.map { it.packageName }.toSet().size

        // The row's own picks first, then the fallbacks in order, each app once.
        fun List<String>.pad(vararg more: List<String>): List<String> {
            // A LinkedHashSet keeps first-seen order and drops repeats, so a row's own picks
            // outrank the fallbacks.
            val set = LinkedHashSet(this)
            for (list in more) set += list
            return set.toList()
        }

        launches.forEachIndexed { i, launch ->
            if (!launch.fromHome || i == 0) return@forEachIndexed
            val past = launches.subList(0, i)
            val prev = launches[i - 1]
            val p = parts(launch.at, past, prev)

            /* What each row recommends right now — what the user saw before
               tapping. Rows with few picks are padded with the common row. */
            val time = Suggestions.usual(launch.at, past.map { AppUse(it.packageName, it.at) })
                .takeWhile { it.second >= TIME_MIN }.map { it.first }
            // Empty when the previous app ended over 30 minutes ago, which leaves this row as time
            // of day, then common.
            val follows = p.normalized.getValue(Part.FOLLOWS).entries
                .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
                .map { it.key }
            val shelves = mapOf(
                rows[0] to common,
                rows[1] to time.pad(common),
                rows[2] to follows.pad(time, common),
                rows[3] to ranked(p, Weights.FIXED).pad(common),
                rows[4] to ranked(p, weights).pad(common),
            )

            // Launches in the first day are not scored, but the learned row still learns from them
            // below.
            if (Duration.between(first, launch.at) >= Duration.ofDays(1)) {
                for ((row, shelf) in shelves) {
                    val s = stats.getValue(row)
                    s[0]++
                    if (shelf.firstOrNull() == launch.packageName) s[1]++
                    val top3 = shelf.take(3)
                    if (launch.packageName in top3) s[2]++
                    if (launch.packageName in top3 && launch.packageName !in pinned) s[3]++
                }
            }

            // Learn only after every row has made its pick.
            weights = learn(p, weights, launch.packageName, apps)
        }
        return rows.map { row -> stats.getValue(row).let { Record(row, it[0], it[1], it[2], it[3]) } }
    }
}
