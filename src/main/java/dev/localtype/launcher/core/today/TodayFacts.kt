package dev.localtype.launcher.core.today

import java.time.LocalDateTime

/**
 * Everything the suggestions read about the moment. Only now is required, and every other fact
 * defaults to absent, false or empty.
 */
data class TodayFacts(
    val now: LocalDateTime,
    val is24Hour: Boolean = false,
    /** Today's sunrise and sunset. */
    val sun: SunDay? = null,
    /** Tomorrow's sunrise. */
    val sunriseTomorrow: LocalDateTime? = null,
    /** Whether the Moon is full. */
    val fullMoon: Boolean = false,
    /** Whether calendar access is allowed. */
    val calendarAllowed: Boolean = false,
    /** Today's events, all-day ones included. */
    val events: List<DayEvent> = emptyList(),
    /** The next alarm. */
    val alarm: LocalDateTime? = null,
    /** Last-known battery state. */
    val battery: Battery? = null
)
