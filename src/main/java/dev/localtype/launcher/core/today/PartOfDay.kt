/*
 * Maps a LocalDateTime to one of five named bands of the day, each carrying a display word.
 */
package dev.localtype.launcher.core.today

import java.time.LocalDateTime

/** Coarse bands of the day, by hour. */
enum class PartOfDay(val word: String) {
    MORNING("morning"),      // 4–12
    AFTERNOON("afternoon"),  // 12–17
    EVENING("evening"),      // 17–21
    NIGHT("night"),          // 21–24
    SMALL_HOURS("small");    // 0–4

    companion object {
        /**
         * Only the hour is read, so 11:59 gives MORNING, 12:00 AFTERNOON and 3:00 SMALL_HOURS.
         */
        fun of(t: LocalDateTime): PartOfDay = when (t.hour) {
            in 4..11 -> MORNING
            in 12..16 -> AFTERNOON
            in 17..20 -> EVENING
            in 21..23 -> NIGHT
            else -> SMALL_HOURS
        }
    }
}
