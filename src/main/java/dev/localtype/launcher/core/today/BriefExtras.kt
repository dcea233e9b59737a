package dev.localtype.launcher.core.today

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.abs

/**
 * Pure policy for the extra lines of the Today brief: the next thing coming up, the time since the
 * last look, and a short diary of one line per day.
 */
object BriefExtras {

    /** How far ahead [soon] looks for the next thing. */
    val SOON: Duration = Duration.ofHours(6)

    /**
     * The soonest future thing: a timed calendar event later today, the alarm, sunrise or sunset.
     * Null if there is none or it is further away than [SOON].
     */
    fun soon(f: TodayFacts, on: Segments = Segments()): String? {
        val now = f.now

        // Only things still ahead of now count; the soonest of them is picked.
        val next = buildList {
            if (on.calendar && f.calendarAllowed) {
                f.events.filter { !it.allDay && it.start > now && it.start.toLocalDate() == now.toLocalDate() }
                    .minByOrNull { it.start }?.let { add(it.start to it.title) }
            }
            if (on.alarm) f.alarm?.takeIf { it > now }?.let { add(it to "your alarm") }
            if (on.sun) {
                f.sun?.rise?.takeIf { it > now }?.let { add(it to "sunrise") }
                f.sun?.set?.takeIf { it > now }?.let { add(it to "sunset") }
                // After today's sun events have passed, tomorrow's sunrise is the next one.
                f.sunriseTomorrow?.takeIf { it > now }?.let { add(it to "sunrise") }
            }
        }.minByOrNull { it.first } ?: return null

        val (at, what) = next
        val gap = Duration.between(now, at)
        // Only speak about what is close.
        if (gap > SOON) return null
        return "The next thing is $what, in ${span(gap)}."
    }

    /**
     * Coarse wording for a duration: at least one minute, exact up to ten minutes, then rounded to
     * five minutes, and from an hour on rounded to the nearest half hour.
     */
    fun span(d: Duration): String {
        // toMinutes truncates, so any gap under a minute, including zero, reads "a minute".
        val minutes = d.toMinutes().coerceAtLeast(1)
        if (minutes < 60) {
            if (minutes == 1L) return "a minute"
            // Above ten, adding 2 before the integer division rounds to the nearest five, so 12
            // becomes 10 and 13 becomes 15.
            return if (minutes <= 10) "$minutes minutes"
            else "${(minutes + 2) / 5 * 5} minutes"
        }
        // Adding 15 before dividing rounds to the nearest half hour. 75 minutes gives 3 halves,
        // which reads "about an hour and a half". 104 minutes also gives 3, and 105 gives 4, which
        // reads "about 2 hours".
        val halves = (minutes + 15) / 30 // rounded to the nearest half hour
        val hours = halves / 2
        val rest = halves % 2 == 1L
        val words = when {
            hours == 1L && !rest -> "an hour"
            hours == 1L /* and a half */ -> "an hour and a half"
            rest -> "$hours and a half hours"
            else -> "$hours hours"
        }
        return "about $words"
    }

    /**
     * How long ago the last look was. Null if there was none, if it was less than [SAME_LOOK] ago,
     * or if it lies in the future. The battery change is added only within a day and only when the
     * level moved by at least [BATTERY_STEP] points.
     */
    fun since(last: Visit?, f: TodayFacts): String? {
        if (last == null) return null
        val gap = Duration.between(last.at, f.now)
        // A last look later than now gives no line rather than a negative span.
        if (gap.isNegative || gap < SAME_LOOK) return null

        val spanWords = run {
            // This counts midnights crossed, not 24-hour periods, so 23:50 to 00:10 counts as one
            // day.
            val days = Duration.between(last.at.toLocalDate().atStartOfDay(),
                                        f.now.toLocalDate().atStartOfDay()).toDays()
            // Within a day, the gap is given in hours if both looks are on the same calendar day
            // or under 12 hours apart. So 23:00 seen at 07:00 reads "about 8 hours ago", but 18:00
            // seen at 09:00 reads "yesterday".
            if (gap < Duration.ofHours(24) && (days == 0L || gap < Duration.ofHours(12)))
                "${span(gap)} ago"
            else if (days <= 1L) "yesterday"
            else "$days days ago"
        }

        val wasBattery = last.battery
        val nowBattery = f.battery?.level
        // A move from 80% to 78% is only 2 points, below BATTERY_STEP, so nothing is added.
        val batteryLine = if (wasBattery != null && nowBattery != null
            && gap < Duration.ofHours(24)
            && abs(nowBattery - wasBattery) >= BATTERY_STEP)
            ", and the battery has gone from $wasBattery% to $nowBattery%"
        else ""

        return "You last looked $spanWords$batteryLine."
    }

    /** A previous look at the brief: when it was, and the battery level then. */
    data class Visit(val at: LocalDateTime, val battery: Int?)

    /** Looks closer together than this count as the same look. */
    val SAME_LOOK: Duration = Duration.ofMinutes(15)

    /** Smallest battery change worth mentioning, in percentage points. */
    const val BATTERY_STEP = 3

    // ── Read-back ─────────────────────

    /** One diary line, written on [day]. */
    data class Line(val day: LocalDate, val text: String)

    /** Longest stored line, in characters. */
    const val MAX_LINE = 160

    /** Number of lines kept in the diary. */
    const val KEPT = 7

    /** Number of earlier lines shown. */
    const val SHOWN = 3

    /**
     * Adds the user's line for [day] with whitespace collapsed. It replaces any line of the same day
     * and any line with the same text; the newest [KEPT] lines are kept. Blank text leaves the
     * diary unchanged.
     */
    fun remember(lines: List<Line>, day: LocalDate, text: String): List<Line> {
        // Collapsing whitespace also turns tabs and newlines into spaces. This keeps the text to
        // one row in the tab-separated format of encode.
        val clean = text.trim().replace("\\s+".toRegex(), " ").take(MAX_LINE)
        if (clean.isEmpty()) return lines
        // The new line goes first, and same-day or same-text lines are dropped. After sorting
        // newest first, take then drops only the oldest.
        return (listOf(Line(day, clean)) + lines.filterNot { it.day == day || it.text == clean })
            .sortedByDescending { it.day }.take(KEPT)
    }

    /**
     * Lines from before [today], newest first, at most [SHOWN], leaving out one equal to [current].
     * Each is labelled "Yesterday", by weekday within a week, or by month and day.
     */
    fun earlier(lines: List<Line>, today: LocalDate, current: String? = null): List<String> =
        lines.filter { it.day < today && it.text != current?.trim() }.sortedByDescending { it.day }.take(SHOWN).map { line ->
            val days = Duration.between(line.day.atStartOfDay(),
                                        today.atStartOfDay()).toDays()
            val whenWords = when {
                days == 1L -> "Yesterday"
                // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, hence the minus one.
                days < 7L -> TodayNote.WEEKDAYS[line.day.dayOfWeek.value - 1]
                else -> "${TodayNote.MONTHS[line.day.monthValue - 1]} ${line.day.dayOfMonth}"
            }
            "$whenWords: ${line.text}"
        }

    // Stored as one row per line: ISO day, a tab, then the text.

    fun encode(lines: List<Line>): String =
        lines.joinToString("\n") { "${it.day}\t${it.text.replace('\t', ' ')}" }

    /**
     * When rows share a day, the first one in the text is kept, because the sort is stable and
     * distinctBy keeps the first.
     */
    fun decode(text: String?): List<Line> =
        (text ?: "").lineSequence().mapNotNull { raw ->
            val tab = raw.indexOf('\t')
            // -1 means no tab and 0 means an empty day field; both rows are skipped.
            if (tab <= 0) return@mapNotNull null // no day, no note
            // A day that does not parse drops only its own row, not the whole diary.
            val day = runCatching { LocalDate.parse(raw.substring(0, tab)) }.getOrNull() ?: return@mapNotNull null
            val line = raw.substring(tab + 1).trim().take(MAX_LINE)
            if (line.isEmpty()) null else Line(day, line)
        }.sortedByDescending { it.day }.distinctBy { it.day }.take(KEPT).toList()

}
