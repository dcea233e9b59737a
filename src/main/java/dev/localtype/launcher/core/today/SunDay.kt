package dev.localtype.launcher.core.today

import java.time.LocalDateTime

/** Sunrise, sunset and polar state for a day. */
data class SunDay(
    val rise: LocalDateTime? = null,
    val set: LocalDateTime? = null,
    val polar: Polar? = null
)
