package dev.localtype.launcher.core.today

import dev.localtype.launcher.core.ClockLine
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.WordClock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/** Builds Today's prose from a day's facts. Pure: no Android types. */
object TodayNote {
    val WEEKDAYS = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday",
        "Friday", "Saturday", "Sunday",
    )
    val MONTHS = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )

    /**
     * How the headline gives the time: digits, the word clock's lines,
     * or a spoken phrase.
     */
    enum class TimeStyle { DIGITS, WORDS, SPOKEN }

    /**
     * Milliseconds after which a closing line still being written
     * counts as a slow wait.
     */
    const val WRITING_SLOW_MS = 5_000L

    /**
     * The badge for a closing line still being written. A LocalType
     * load wins over a slow wait.
     */
    fun writingLine(slow: Boolean, loadingLocalType: Boolean = false): String = when {
        loadingLocalType ->
            "LocalType is loading Gemma for a closing line. It can take a minute."
        slow ->
            "Gemma is writing a closing line. It can take a minute when it has to load first."
        else ->
            "Gemma is writing a closing line."
    }

    /**
     * The closing line's fallback badge: why there is no closing line.
     */
    enum class NoLine(val text: String) {
        NO_MODEL(
            "No closing line: no Gemma is set up. " +
                "Settings, Brief has the ways to get one.",
        ),
        SHARING_OFF(
            "No closing line: Share Gemma with LocalLauncher is off " +
                "in LocalType, and LocalLauncher has no Gemma of its own.",
        ),
        OLD_LOCALTYPE(
            "No closing line: LocalType's Gemma isn't loaded, " +
                "and this LocalType can't load it for the Brief. Update LocalType.",
        ),
        NO_ANSWER(
            "No closing line this time: Gemma didn't answer in time.",
        ),
        REFUSED(
            "No closing line this time: Gemma's lines didn't pass the check.",
        ),
    }

    /**
     * Picks the fallback badge from how the wait ended and the state of
     * LocalType's shared model.
     */
    fun noLine(answered: Boolean, ownDownloaded: Boolean, localType: SharedModel.State?): NoLine = when {
        // Order matters. An answer that came back yet left no line means the check refused it.
        // Having LocalLauncher's own model makes LocalType's state irrelevant. A null state falls
        // through to NO_MODEL.
        answered -> NoLine.REFUSED
        ownDownloaded -> NoLine.NO_ANSWER
        localType == SharedModel.State.OFF -> NoLine.SHARING_OFF
        localType == SharedModel.State.NOT_LOADED -> NoLine.OLD_LOCALTYPE
        localType == SharedModel.State.READY || localType == SharedModel.State.CANT_RUN ||
            localType == SharedModel.State.NO_ANSWER -> NoLine.NO_ANSWER
        else -> NoLine.NO_MODEL
    }

    /**
     * A hint for a part of the day that stays quiet for lack of a place
     * or calendar access, with the label of the action that fixes it.
     */
    enum class Quiet(val text: String, val action: String) {
        PLACE(
            "The sun is quiet until you add your place, " +
                "in Settings under Clock.",
            "Add your place",
        ),
        CALENDAR(
            "Your next events are quiet until you allow calendar access, " +
                "in Settings under Privacy and data.",
            "Allow calendar access",
        ),
    }

    /**
     * PLACE when the body says nothing and no place is set; otherwise
     * CALENDAR when calendar access is off; otherwise nothing.
     */
    fun quiet(facts: TodayFacts, body: List<String>): Quiet? =
        when {
            // `all` is true on an empty list, so no lines plus no sun gives PLACE. The calendar
            // hint can show even when the body has lines.
            body.all { it.isBlank() } && facts.sun == null -> Quiet.PLACE
            !facts.calendarAllowed -> Quiet.CALENDAR
            else -> null
        }

    /**
     * Whether the band has anything to write, decided from the whole
     * state rather than any one line of it.
     *
     * @param headline a line the module prepends to the prose
     * @param body the day's lines
     * @param closing the closing line, if one is here
     * @param writing a closing line is being written right now
     */
    fun hasVisibleContent(
        headline: Boolean,
        body: List<String>,
        closing: String?,
        writing: Boolean,
    ): Boolean =
        headline || body.any { it.isNotBlank() } ||
            !closing.isNullOrBlank() || writing

    /**
     * The 12-hour form maps hours 0 and 12 to 12, so 0:07 reads "12:07" and 13:05 reads "1:05".
     * The 24-hour form pads, so 9:05 reads "09:05". Locale.US keeps the digits ASCII.
     */
    fun clock(t: LocalDateTime, is24: Boolean): String =
        if (is24) "%02d:%02d".format(Locale.US, t.hour, t.minute)
        else "%d:%02d"
            .format(Locale.US, t.hour.let { if (it % 12 == 0) 12 else it % 12 }, t.minute)

    /**
     * ISO day values run 1 for Monday to 7 for Sunday, so WEEKDAYS must keep this order.
     */
    private fun weekday(t: LocalDateTime) = WEEKDAYS[t.dayOfWeek.value - 1]

    fun headline(
        facts: TodayFacts,
        style: TimeStyle = TimeStyle.DIGITS,
        dated: Boolean = true,
        before: WordClock.Before = WordClock.Before.TILL,
    ): String =
        headlineParts(facts, style, dated, before).joinToString("") { it.first }

    /**
     * The headline as runs of (text, emphasized). The caller paints
     * them however it looks.
     */
    fun headlineParts(
        facts: TodayFacts,
        style: TimeStyle = TimeStyle.DIGITS,
        dated: Boolean = true,
        before: WordClock.Before = WordClock.Before.TILL,
    ): List<Pair<String, Boolean>> {
        val t = facts.now
        if (style != TimeStyle.DIGITS) {
            // The worded clock leads and the date follows it.
            val words = style == TimeStyle.WORDS
            val clock = if (words)
                WordClock.lines(t.hour, t.minute, before).map { it.text to it.main }
            else WordClock.spoken(t.hour, t.minute, before).words.map { it.text.removeSuffix(".") to it.key }
            val date = ClockLine.date(t.toLocalDate())
                .let { if (words) it.lowercase(Locale.ROOT) else it }
            // Every clock run but the first gets a leading space, so the runs join into one
            // sentence.
            val clockParts = clock.mapIndexed { i, (w, m) -> (if (i == 0) w else " $w") to m }
            return clockParts +
                (if (dated) listOf(" " to false, date to true) else emptyList()) +
                listOf("." to false)
        }
        val date = if (dated)
            listOf(", " to false, "${MONTHS[t.monthValue - 1]} ${t.dayOfMonth}" to true)
        else emptyList()
        val clock = clock(t, facts.is24Hour)
        val part = PartOfDay.of(t)
        // Small hours read "in the morning" instead of a daypart word.
        return when (part) {
            PartOfDay.SMALL_HOURS -> listOf(
                "It's " to false, clock to true, " in the morning on " to false,
                weekday(t) to true,
            ) + date + listOf("." to false)
            else -> listOf(
                "It's " to false, clock to true, " on " to false,
                "${weekday(t)} ${part.word}" to true,
            ) + date + listOf("." to false)
        }
    }

    fun dateSentence(d: LocalDate, form: ClockSetup.DateForm): String = when (form) {
        ClockSetup.DateForm.LONG ->
            "${WEEKDAYS[d.dayOfWeek.value - 1]}, ${MONTHS[d.monthValue - 1]} ${d.dayOfMonth}."
        ClockSetup.DateForm.SHORT ->
            "${WEEKDAYS[d.dayOfWeek.value - 1].take(3)}, ${MONTHS[d.monthValue - 1].take(3)} ${d.dayOfMonth}."
        ClockSetup.DateForm.NUMBERS ->
            "${d.monthValue}/${d.dayOfMonth}."
    }

    /** An event time as it should read in place, daypart included. */
    private fun at(t: LocalDateTime, now: LocalDateTime, is24: Boolean): String {
        val time = "at ${clock(t, is24)}"
        if (is24) return time
        // A daypart like "this morning" only makes sense on today's date.
        if (t.toLocalDate() != now.toLocalDate()) return time
        // Only name the daypart when it is not now.
        val part = PartOfDay.of(t)
        // The bare time is enough when the event falls in the daypart it is now.
        if (part == PartOfDay.of(now)) return time
        return time + when (part) {
            // This `when` covers every PartOfDay, so a new part needs a branch here.
            PartOfDay.SMALL_HOURS, PartOfDay.NIGHT -> " tonight"
            PartOfDay.MORNING -> " this morning"
            PartOfDay.AFTERNOON -> " this afternoon"
            PartOfDay.EVENING -> " this evening"
        }
    }

    /**
     * A next-day event time, with the daypart named on a 12-hour clock
     * for afternoon and later.
     */
    private fun atTomorrow(t: LocalDateTime, is24: Boolean): String {
        val clock = "at ${clock(t, is24)}"
        if (is24) return clock
        // Morning and small-hours times get no suffix.
        return clock + when (PartOfDay.of(t)) {
            PartOfDay.AFTERNOON -> " in the afternoon"
            PartOfDay.EVENING, PartOfDay.NIGHT -> " in the evening"
            else -> ""
        }
    }

    /**
     * The daylight sentence alone, for Today's sun line.
     */
    fun sunNext(
        sun: SunDay,
        sunriseTomorrow: LocalDateTime?,
        now: LocalDateTime,
        is24: Boolean,
    ): String? = when {
        sun.polar == Polar.NIGHT -> "The sun doesn't rise today."
        sun.polar == Polar.DAY -> "The sun doesn't set today."
        // Checks run in order. A polar day or night wins. Then the next of rise or set. After
        // sunset the answer is tomorrow's rise, or null when that is unknown.
        sun.rise != null && now < sun.rise -> "The sun comes up at ${clock(sun.rise, is24)}."
        sun.set != null && now < sun.set -> "The sun sets at ${clock(sun.set, is24)}."
        sunriseTomorrow != null -> "The sun comes up at ${clock(sunriseTomorrow, is24)} tomorrow."
        else -> null
    }

    fun body(facts: TodayFacts, on: Segments = Segments()): List<String> {
        val out = mutableListOf<String>()
        val t = facts.now
        val is24 = facts.is24Hour
        val part = PartOfDay.of(t)

        facts.sun?.let { sun ->
            when {
                // With the sun switched off, no sun line is added, but the later parts still run.
                !on.sun -> Unit
                sun.polar == Polar.NIGHT -> out += "The sun doesn't rise today."
                sun.polar == Polar.DAY -> out += "The sun doesn't set today."
                sun.rise != null && t < sun.rise ->
                    out += "The sun comes up at ${clock(sun.rise, is24)}."
                sun.set != null && t < sun.set ->
                    out += "The sun sets at ${clock(sun.set, is24)}."
                // It has set and tomorrow's rise is known: say both.
                sun.set != null && facts.sunriseTomorrow != null ->
                    out += "The sun set at ${clock(sun.set, is24)} and comes up at ${clock(facts.sunriseTomorrow, is24)} tomorrow."
                sun.set != null -> out += "The sun set at ${clock(sun.set, is24)}."
            }
        }

        // The full moon is only mentioned from evening through the small hours.
        if (on.moon && facts.fullMoon && part in setOf(PartOfDay.EVENING, PartOfDay.NIGHT, PartOfDay.SMALL_HOURS))
            out += "There's a full moon tonight."

        if (on.calendar && facts.calendarAllowed) {
            val today = t.toLocalDate()
            val tomorrow = today.plusDays(1)
            // All-day items first: "today is Pride" before "standup".
            val events = facts.events.sortedWith(compareBy({ !it.allDay }, { it.start }))
            // The end date is exclusive. An all-day event from the 5th to the 6th counts on the
            // 5th only.
            val allDay = events.filter { it.allDay && !it.start.toLocalDate().isAfter(today) && it.end.toLocalDate().isAfter(today) }
            // Only timed events that start today and haven't ended count. One carried over from
            // yesterday is left out.
            val timed = events.filter { !it.allDay && it.start.toLocalDate() == today && it.end > t }

            allDay.firstOrNull()?.let { out += "Today is ${it.title}." }
            // The earliest timed event already under way is the one said to be running.
            timed.firstOrNull { it.start <= t }?.let {
                out += "${it.title} runs until ${clock(it.end, is24)}."
            }
            timed.filter { it.start > t }.let { upcoming ->
                upcoming.firstOrNull()?.let {
                    val place = it.location?.takeIf(String::isNotBlank)?.let { p -> ", at $p" }.orEmpty()
                    out += "Next is ${it.title} ${at(it.start, t, is24)}$place."
                }
                upcoming.getOrNull(1)?.let {
                    val rest = upcoming.size - 2
                    // Five upcoming events give "Next is…", "After that…, and 3 more."
                    out += "After that, ${it.title} ${at(it.start, t, is24)}${if (rest > 0) ", and $rest more" else ""}."
                }
            }
            // Because `events` is sorted, an all-day event tomorrow is named before a timed one.
            if (allDay.isEmpty() && timed.isEmpty()) {
                // Look ahead to tomorrow only when today is empty.
                val next = events.firstOrNull {
                    (it.allDay && it.start.toLocalDate().let { d -> !d.isAfter(tomorrow) && it.end.toLocalDate().isAfter(tomorrow) }) ||
                    (!it.allDay && it.start.toLocalDate() == tomorrow)
                }
                when {
                    next == null -> out += "Nothing is on your calendar today or tomorrow."
                    next.allDay -> out += "Tomorrow is ${next.title}."
                    else -> out += "Tomorrow starts with ${next.title} ${atTomorrow(next.start, is24)}."
                }
            }
        }

        facts.alarm?.let { alarm ->
            if (on.alarm && alarm > t) {
                val ahead = Duration.between(t, alarm)
                // Alarms more than six days out get no line.
                when {
                    // Within a day but on another date, as at 22:00 with an alarm at 06:30, it
                    // reads "tomorrow".
                    ahead <= Duration.ofHours(24) && alarm.toLocalDate() != t.toLocalDate() ->
                        out += "Your alarm is set for ${clock(alarm, is24)} tomorrow."
                    ahead <= Duration.ofHours(24) ->
                        out += "Your alarm is set for ${at(alarm, t, is24).removePrefix("at ")}."
                    ahead <= Duration.ofDays(6) ->
                        out += "Your next alarm is at ${clock(alarm, is24)} on ${weekday(alarm)}."
                }
            }
        }

        if (on.battery) facts.battery?.let { b ->
            when {
                // While charging, the level is always given. When not charging, it is only given
                // at 20% or below.
                b.charging && b.level >= 100 -> out += "Your phone is fully charged."
                b.charging -> out += "Your phone is charging, at ${b.level}%."
                b.level <= 20 -> out += "Your battery is at ${b.level}%."
            }
        }
        return out
    }
}
