/*
 * Holds an event's title, start, end, all-day flag and optional location.
 */
package dev.localtype.launcher.core.today

import java.time.LocalDateTime

data class DayEvent(
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean = false,
    val location: String? = null,
)
