package dev.localtype.launcher.core.today

import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min

object Suggestions {
    /** How many suggestions are offered by default. */
    const val COUNT = 3

    /**
     * Rank suggestions for the current moment. Pure: the same inputs always
     * yield the same list, so what the launcher suggests is unit-testable.
     *
     * A non-null [learned] ranking replaces the [usual] cascade.
     * Null [learned] keeps the fallback exactly.
     */
    fun rank(
        facts: TodayFacts,
        uses: List<AppUse>?,
        common: List<String>,
        roles: Roles,
        launchable: Set<String>,
        count: Int = COUNT,
        learned: List<Scored>? = null
    ): List<Pick> {
        val now = facts.now
        val ordered = LinkedHashMap<String, Pick>() // package -> pick, in order

        fun add(packageName: String?, why: Why, after: String? = null) {
            if (packageName == null) return
            if (packageName !in launchable) return       // only apps that can be launched
            // The first step to add a package keeps its reason, and later steps cannot replace it.
            if (packageName in ordered) return
            // Earlier steps take seats first, so common apps only fill what is left.
            if (ordered.size >= count) return
            ordered[packageName] = Pick(packageName, why, after)
        }

        // (1) The earliest timed event starting within the hour, or underway:
        // the maps app when it has a location and hasn't started, then the calendar app.
        val imminent = facts.events
            .filter { !it.allDay && it.end > now && Duration.between(now, it.start) <= Duration.ofHours(1) }
            .minByOrNull { it.start }
        // Without calendar access no event is acted on, even when events are supplied.
        if (imminent != null && facts.calendarAllowed) {
            if (!imminent.location.isNullOrBlank() && imminent.start > now) {
                add(roles.maps, Why.EVENT_PLACE)
            }
            add(roles.calendar, Why.EVENT_SOON)
        }

        // (2) The next alarm, at night or in the small hours, when it rings within twelve hours.
        val part = PartOfDay.of(now)
        val lateOrSmallHours = part == PartOfDay.NIGHT || part == PartOfDay.SMALL_HOURS
        if (lateOrSmallHours && facts.alarm != null && facts.alarm > now &&
            Duration.between(now, facts.alarm) <= Duration.ofHours(12)
        ) {
            add(roles.clock, Why.ALARM)
        }

        // (3) What you usually open around this hour on this kind of day — the
        // learned ranking when one is given, else the half-life weighted usual scores.
        if (learned != null) {
            for (s in learned) add(s.packageName, s.why, s.after)
        } else {
            for ((pkg, weight) in usual(now, uses.orEmpty())) {
                // The list is sorted heaviest first, so nothing after the first weight under 1.5
                // can qualify.
                if (weight < USUAL_MIN) break
                add(pkg, Why.USUAL)
            }
        }

        // (4) The common apps fill the remaining seats.
        for (pkg in common) add(pkg, Why.COMMON)

        return ordered.values.toList()
    }

    // ---- the usual cascade ----------------------------------------------

    private const val HALF_LIFE_DAYS = 14.0
    private const val WINDOW_MINUTES = 90.0
    private const val USUAL_MIN = 1.5
    private val SAME_USE = Duration.ofMinutes(5)

    /**
     * Which apps are usual at this hour on this *kind* of day, worn by age.
     * Each counted use scores: (nearness within 90 minutes, 1..0) ×
     * (1.0 for a same-kind day — weekday with weekdays, weekend with
     * weekends — else 0.4) × (a 14-day half-life). Sorted heaviest first;
     * ties broken by package name so the order is stable.
     */
    fun usual(now: LocalDateTime, uses: List<AppUse>): List<Pair<String, Double>> {
        val today = now.dayOfWeek
        // ISO numbering makes Saturday 6 and Sunday 7.
        val weekend = today.value >= 6
        val minutesPastMidnight = now.hour * 60 + now.minute
        val weight = HashMap<String, Double>()
        val lastSeen = HashMap<String, LocalDateTime>()
        // Sorting by time lets each use be compared with the app's use just before it.
        for (use in uses.sortedBy { it.at }) {
            if (use.at > now) continue
            // Uses older than DAYS days are ignored, so the oldest counted use still weighs about
            // 0.61.
            if (Duration.between(use.at, now) > Duration.ofDays(Suggestions.DAYS.toLong())) continue
            // Uses of the same app within SAME_USE of the previous one count once.
            val previous = lastSeen.put(use.packageName, use.at)
            // lastSeen moves on with every use, even a skipped one, so uses at 9:00, 9:04 and 9:08
            // count once though they span eight minutes.
            if (previous != null && Duration.between(previous, use.at) < SAME_USE) continue

            val minutes = use.at.hour * 60 + use.at.minute
            val around = abs(minutes - minutesPastMidnight)
            // Distance is taken around the clock, so 23:50 and 00:10 are 20 minutes apart, not
            // 1420.
            val wrapped = min(around, 1440 - around)
            if (wrapped > WINDOW_MINUTES) continue
            // A use 45 minutes away gives 0.5, and exactly 90 minutes away gives 0.
            val nearness = 1 - wrapped / WINDOW_MINUTES

            val sameKind = (use.at.dayOfWeek.value >= 6) == weekend
            val kindWeight = if (sameKind) 1.0 else 0.4

            val ageDays = Duration.between(use.at, now).toMinutes() / 1440.0
            // Halves every 14 days, so a use 7 days old weighs about 0.71.
            val age = exp(-ageDays * ln(2.0) / HALF_LIFE_DAYS)

            weight[use.packageName] = (weight[use.packageName] ?: 0.0) + nearness * kindWeight * age
        }
        return weight.entries
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            .map { it.key to it.value }
    }

    const val DAYS = 10
}
