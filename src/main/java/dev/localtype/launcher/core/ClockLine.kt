package dev.localtype.launcher.core

import dev.localtype.launcher.core.today.TodayNote
import java.time.LocalDate

/**
 * The speakable clock: the date said in WORDS, for the line beneath
 * the clock.
 *
 * The weekday and month names are shared with
 * [dev.localtype.launcher.core.today.TodayNote].
 */
object ClockLine {

    /**
     * The longest date the line is measured against.
     */
    const val LONGEST_DATE = "on Wednesday, the twenty-seventh of September"

    /** The size for the date line: tries [largest], then 90% and 80%
     *  of it on one line; failing that, steps down by one from the
     *  smallest of those until it [fits] on two lines, never below 1. */
    fun dateSize(largest: Float, fits: (size: Float, lines: Int) -> Boolean): Float {
        val top = largest.coerceAtLeast(1f)
        // distinct drops repeats when top is small: at 1 all three tries are 1. Largest 40 tries
        // 40, 36 and 32.
        val shown = listOf(top, maxOf(1f, top * 0.9f), maxOf(1f, top * 0.8f)).distinct()
        return shown.firstOrNull { fits(it, 1) }
            ?: run {
                var size = shown.last()
                // From 32 this tries 32, 31, 30 and so on at two lines; at 1 the loop stops and
                // returns 1 even if it still does not fit.
                while (size > 1f && !fits(size, 2)) size = maxOf(1f, size - 1f)
                size
            }
    }

    /** Ordinal words for days 1-19; later days compose from [TENS]. */
    private val ORDINALS = listOf(
        "first", "second", "third", "fourth", "fifth", "sixth", "seventh",
        "eighth", "ninth", "tenth", "eleventh", "twelfth", "thirteenth",
        "fourteenth", "fifteenth", "sixteenth", "seventeenth", "eighteenth",
        "nineteenth",
    )

    /**
     * Days go no higher than 31, so only twenty and thirty are needed.
     */
    private val TENS_ORDINAL = mapOf(20 to "twentieth", 30 to "thirtieth")
    private val TENS = mapOf(20 to "twenty", 30 to "thirty")

    /** "twenty-first", "thirtieth", "ninth" --- the day of the month. */
    fun ordinal(day: Int): String {
        // Days outside 1..31 throw IllegalArgumentException; the index arithmetic below relies on
        // that range.
        require(day in 1..31)
        if (day < 20) return ORDINALS[day - 1]
        // Integer division: 27 gives 20, and 27 - 20 - 1 = 6 picks "seventh".
        val tens = day / 10 * 10
        if (day == tens) return TENS_ORDINAL.getValue(tens)
        return "${TENS.getValue(tens)}-${ORDINALS[day - tens - 1]}"
    }

    /** The date as one utterance --- "on Wednesday, the twenty-seventh
     *  of September" (no trailing stop; callers join the lines). */
    fun date(d: LocalDate): String =
        "on ${TodayNote.WEEKDAYS[d.dayOfWeek.value - 1]}, " +
                "the ${ordinal(d.dayOfMonth)} of " +
                "${TodayNote.MONTHS[d.monthValue - 1]}"

    /**
     * The line to show and say: the date, weather, sun and [more] as
     * sentences joined by spaces; null when there is nothing to say.
     * With [lower] the whole line is lowercased and loses its final stop.
     */
    fun text(
        date: LocalDate?,
        weather: String?,
        sun: String?,
        lower: Boolean,
        more: List<String> = emptyList(),
    ): String? = join(date?.let { ClockLine.date(it) }, weather, sun, more, lower)

    /**
     * [text] joined from already formatted date words.
     */
    fun textOf(
        date: String?,
        weather: String?,
        sun: String?,
        lower: Boolean,
        more: List<String> = emptyList(),
    ): String? = join(date, weather, sun, more, lower)

    /**
     * The line for the digital clock: a bare date is returned as is,
     * anything more is joined as in [textOf], never lowercased.
     */
    fun digital(
        date: String?,
        weather: String?,
        sun: String?,
        more: List<String> = emptyList(),
    ): String? {
        // A bare date is kept without the stop join would add.
        if (date != null && weather == null && sun == null && more.isEmpty()) {
            return date
        }
        return join(date, weather, sun, more, lowercaseDate = false)
    }

    private fun join(
        date: String?,
        weather: String?,
        sun: String?,
        more: List<String>,
        lowercaseDate: Boolean,
    ): String? {
        // Weather and sun together become one sentence.
        val other = when {
            // "Rain later." with "The sun sets at 19:40." makes "Rain later, and the sun sets at
            // 19:40."; only one trailing stop is removed.
            weather != null && sun != null ->
                "${weather.removeSuffix(".")}, and ${sun.replaceFirstChar { it.lowercaseChar() }}"
            weather != null -> weather
            else -> sun
        }
        // Only the date gains a stop; weather, sun and more are used as given.
        val said = listOfNotNull(date?.let { "$it." }, other) + more
        if (said.isEmpty()) return null
        val line = said.joinToString(" ")
        // Lowercasing covers weather and more too, not just the date; only the final stop goes.
        return if (lowercaseDate) line.lowercase().removeSuffix(".") else line
    }

    /** The longest line the facts in [says] can produce, built from
     *  [date] and long sample sentences, for measuring. */
    fun longest(
        says: Collection<ClockSetup.Fact>,
        lower: Boolean,
        date: String = LONGEST_DATE,
    ): String? = join(
        date = if (ClockSetup.Fact.DATE in says) date else null,
        weather = if (ClockSetup.Fact.WEATHER in says) "This evening there may be thunderstorms." else null,
        sun = if (ClockSetup.Fact.SUN in says) "The sun comes up at 12:59 tomorrow." else null,
        more = listOfNotNull(
            "There's a full moon tonight.".takeIf { ClockSetup.Fact.MOON in says },
            "Next is an event at 12:59 this afternoon.".takeIf { ClockSetup.Fact.NEXT_EVENT in says },
            "Your next alarm is at 12:59 on Wednesday.".takeIf { ClockSetup.Fact.ALARM in says },
            "Your phone is charging, at 100%.".takeIf { ClockSetup.Fact.BATTERY in says },
        ),
        lowercaseDate = lower,
    )

    /** The facts [adds] turns on, in the line's order. */
    fun facts(adds: ClockAdds): List<ClockSetup.Fact> = listOfNotNull(
        ClockSetup.Fact.DATE.takeIf { adds.date },
        ClockSetup.Fact.WEATHER.takeIf { adds.weather },
        ClockSetup.Fact.SUN.takeIf { adds.sun },
    )
}
