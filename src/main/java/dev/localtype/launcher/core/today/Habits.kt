package dev.localtype.launcher.core.today

import dev.localtype.launcher.core.AppSearch
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The habit memory: plain counts learned from observed behaviour (launches,
 * which prediction rows showed or got tapped, typed prefixes).
 *
 * Everything exponentially ages ([factor]) so habits adapt if they change
 * without any reset button, same deal for every counter here.
 */
@Serializable
data class Habits(
    val version: Int = VERSION,
    /** Epoch ms of this map's last aging. 0 = never. */
    val stamp: Long = 0,
    /** Epoch ms of the newest launch this map has already absorbed. */
    val through: Long = 0,
    /** package → package that followed it → weight. */
    val transitions: Map<String, Map<String, Double>> = emptyMap(),
    /** package → 96 30-minute bins (48 weekday, then 48 weekend) of past launches. */
    val times: Map<String, List<Double>> = emptyMap(),
    /** prefix (1..3 letters or digits) → package → weight. */
    val picks: Map<String, Map<String, Double>> = emptyMap(),
    /** reason name → how often a prediction with that reason was shown. */
    val shown: Map<String, Double> = emptyMap(),
    /** reason name → how often a prediction with that reason was taken. */
    val taken: Map<String, Double> = emptyMap(),
    /** package → how often it has been opened. */
    val launched: Map<String, Double> = emptyMap(),
) {
    /** The factor an amount from [fromMs] keeps by [toMs]. */
    private fun factor(fromMs: Long, toMs: Long): Double =
        if (toMs <= fromMs) 1.0 else 0.5.pow((toMs - fromMs) / DAY_MS / HALF_LIFE_DAYS)

    /** Age everything to [nowMs]; tiny counts vanish rather than lingering. */
    fun fadedTo(nowMs: Long): Habits {
        // A never-aged map only takes nowMs as its stamp. There is nothing to age yet.
        if (stamp == 0L) return copy(stamp = nowMs)
        val f = factor(stamp, nowMs)
        // f is 1.0 when nowMs is not after stamp. Returning unchanged keeps a clock that went
        // backwards from moving stamp back.
        if (f == 1.0) return this
        // For example, 15 days give f = 0.5^0.5 ≈ 0.707, and counts that fall under FLOOR are
        // dropped.
        fun Map<String, Double>.faded() = mapValues { it.value * f }.filterValues { it >= FLOOR }
        return copy(
            stamp = nowMs,
            transitions = transitions.mapValues { it.value.faded() }.filterValues { it.isNotEmpty() },
            times = times.mapValues { it.value.map { c -> c * f } }
                .filterValues { it.any { c -> c >= FLOOR } },
            picks = picks.mapValues { it.value.faded() }.filterValues { it.isNotEmpty() },
            shown = shown.faded(),
            taken = taken.faded(),
            launched = launched.faded(),
        )
    }

    /**
     * Absorbs the launches newer than [through] and not after [nowMs]: each
     * adds its aged weight to its time bin and, when it came soon enough
     * after the previous launch, to that transition. Only the [MAX_APPS]
     * busiest apps are kept.
     */
    fun withLaunches(launches: List<Launch>, zone: ZoneId, nowMs: Long): Habits {
        // Fading first puts old counts and new weights on the same nowMs footing. A launch 30 days
        // before nowMs adds 0.5, one at nowMs adds 1.0.
        val faded = fadedTo(nowMs)
        val times = faded.times.mapValues { it.value.toMutableList() }.toMutableMap()
        val transitions = faded.transitions
            .mapValues { it.value.toMutableMap() }.toMutableMap()
        var through = faded.through
        launches.forEachIndexed { i, launch ->
            val e = ms(launch.at, zone)
            // Launches at or before the through watermark were already absorbed, so replaying the
            // same list never counts them twice. Launches after nowMs are skipped too.
            if (e <= faded.through || e > nowMs) return@forEachIndexed
            val f = factor(e, nowMs)
            times.getOrPut(launch.packageName) { MutableList(BINS) { 0.0 } }[bin(launch.at)] += f
            // followed by: only when the previous launch was recent enough
            // for the continuation to mean anything
            launches.getOrNull(i - 1)
                ?.takeIf { Duration.between(it.end, launch.at) <= NextApp.FOLLOWS_WITHIN }
                ?.let { prev ->
                    transitions
                        .getOrPut(prev.packageName) { HashMap() }
                        .merge(launch.packageName, f) { a, b -> a + b }
                }
            through = maxOf(through, e)
        }
        // bounded: the busiest apps keep their full history
        val keep = times.entries.sortedByDescending { it.value.sum() }
            .take(MAX_APPS).mapTo(HashSet()) { it.key }
        // The cap ranks apps by time-bin total. Transitions from or to an app outside the kept set
        // are dropped with it.
        val timesFinal = times.filterKeys { it in keep }
        val transitionsFinal = transitions
            .filterKeys { it in keep }
            .mapValues { (_, v) -> v.filterKeys { it in keep } }
            .filterValues { it.isNotEmpty() }
        return faded.copy(through = through, transitions = transitionsFinal, times = timesFinal)
    }

    /** Counts one open of [packageName]. Returns the updated map. */
    fun withOpen(packageName: String, nowMs: Long): Habits {
        val faded = fadedTo(nowMs)
        // Only the MAX_APPS - 1 strongest other apps are kept, plus this one. The total stays at
        // MAX_APPS, and the opened app survives even when its count is the lowest.
        val count = (faded.launched[packageName] ?: 0.0) + 1.0
        // bounded like times: the busiest apps keep their counts
        val kept = faded.launched.entries.filter { it.key != packageName }
            .sortedByDescending { it.value }
            .take(MAX_APPS - 1).associate { it.key to it.value }
        return faded.copy(launched = kept + (packageName to count))
    }

    /** Every known app with how much it is opened: the larger of its
     *  time-bin total and its launch count. */
    fun opens(): Map<String, Double> {
        val counts = HashMap<String, Double>()
        times.forEach { (pkg, bins) -> counts[pkg] = bins.sum() }
        // Both numbers measure the same opens, so the larger one is taken rather than their sum.
        launched.forEach { (pkg, n) -> counts.merge(pkg, n) { a, b -> maxOf(a, b) } }
        return counts
    }

    /** A tap on a prediction, credited to every prefix length of what was
     *  typed. */
    fun withPick(query: String, app: String, nowMs: Long): Habits {
        val prefix = prefix(query)
        // With no usable prefix the map is returned unaged, and its stamp stays as it was.
        if (prefix.isEmpty()) return this
        val faded = fadedTo(nowMs)
        val picks = faded.picks.mapValues { it.value.toMutableMap() }.toMutableMap()
        // For the prefix "abc", each of "a", "ab" and "abc" gains 1.0 for app.
        for (len in 1..prefix.length) {
            picks.getOrPut(prefix.take(len)) { HashMap() }
                .merge(app, 1.0) { a, b -> a + b }
        }
        return faded.copy(picks = picks)
    }

    /** Apps picked for this query's prefix, strongest first. */
    fun picksFor(query: String): List<String> {
        val prefix = prefix(query)
        if (prefix.isEmpty()) return emptyList()
        // Lookup is by the exact normalized prefix. Ties are broken by package name so the order
        // stays stable.
        return picks[prefix].orEmpty().entries
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            .map { it.key }
    }

    /** Every shown row's reason gets credited as shown. */
    fun withShown(whys: List<Why>, nowMs: Long): Habits {
        // An empty list leaves the map as it is, without aging it.
        if (whys.isEmpty()) return this
        val faded = fadedTo(nowMs)
        val shown = faded.shown.toMutableMap()
        whys.forEach { shown.merge(it.name, 1.0) { a, b -> a + b } }
        return faded.copy(shown = shown)
    }

    /** A prediction was tapped: its reason is credited as taken. */
    fun withTaken(why: Why, nowMs: Long): Habits {
        val faded = fadedTo(nowMs)
        val taken = faded.taken.toMutableMap()
        taken.merge(why.name, 1.0) { a, b -> a + b }
        return faded.copy(taken = taken)
    }

    /** How well each app fits this time of day; apps with no score are left out. */
    fun timeScores(now: LocalDateTime): Map<String, Double> {
        val b = bin(now)
        // the own half of the week (weekday or weekend) counts fully, the other less
        val (primary, other) = if (b >= 48) 48 to 0 else 0 to 48
        val slot = b - primary
        val scores = HashMap<String, Double>()
        times.forEach { (pkg, bins) ->
            // a ±2-bin halo around the slot, wrapping within the day, and a
            // 0.4 weight for the other half of the week
            val s = (-2..2).sumOf { d ->
                val eff = (slot + d + 48) % 48
                (1 - abs(d) * 30.0 / 90.0) * (bins[primary + eff] + bins[eff + other] * 0.4)
            }
            // Bins are never negative, so a zero sum means no launches near this slot in either
            // half.
            if (s > 0) scores[pkg] = s
        }
        return scores
    }

    /** What has followed [from], with its weights. */
    fun followers(from: String): Map<String, Double> = transitions[from].orEmpty()

    companion object {
        const val VERSION = 1
        /** 48 slots × weekday/weekend, 30 minutes each. */
        const val BINS = 96
        const val MAX_PREFIX = 3
        const val MAX_APPS = 64
        /** Counts below this round away. */
        const val FLOOR = 0.01
        /** Half-life of every count, about a month. */
        const val HALF_LIFE_DAYS = 30.0
        private const val DAY_MS = 86_400_000.0

        // Unknown keys let maps with extra fields still decode. encodeDefaults writes version and
        // other default values out explicitly.
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun encode(h: Habits): String = json.encodeToString(serializer(), h)

        /** A decode failure yields an empty map rather than a crash. */
        fun decode(text: String): Habits =
            runCatching { json.decodeFromString(serializer(), text) }.getOrNull() ?: Habits()

        /** 0..95: slot within the day, +48 on weekends. */
        fun bin(t: LocalDateTime): Int =
            (if (t.dayOfWeek.value >= 6) 48 else 0) + t.hour * 2 + t.minute / 30

        /** The normalized key for pick learning: the first letters or digits only. */
        fun prefix(query: String): String =
            AppSearch.fold(query).filter { it.isLetterOrDigit() }.take(MAX_PREFIX)

        private fun ms(t: LocalDateTime, zone: ZoneId): Long =
            t.atZone(zone).toInstant().toEpochMilli()
    }
}
