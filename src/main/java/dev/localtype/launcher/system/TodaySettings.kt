package dev.localtype.launcher.system

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dev.localtype.launcher.core.today.Segments
import dev.localtype.launcher.core.today.Tone

/**
 * Today's settings, kept in their own preferences file.
 *
 * Tone and the custom line only apply when the model is included, markets only
 * when markets are included.
 */
class TodaySettings(
    private val prefs: SharedPreferences,
    private val marketsIncluded: Boolean = true,
    private val modelIncluded: Boolean = true,
) {
    /**
     * This constructor uses the defaults, so markets and the model both count as included.
     */
    constructor(context: Context) : this(
        HomePersistence.of(context).preferences(FILE),
    )

    var enabled: Boolean
        get() = prefs.getBoolean(ENABLED, true)
        set(v) = prefs.edit { putBoolean(ENABLED, v) }

    /**
     * The calendar defaults to off because reading it needs a permission. The other segments
     * default to on.
     */
    var segments: Segments
        get() = Segments(
            sun = prefs.getBoolean(SUN, true),
            moon = prefs.getBoolean(MOON, true),
            calendar = prefs.getBoolean(CALENDAR, false),
            alarm = prefs.getBoolean(ALARM, true),
            battery = prefs.getBoolean(BATTERY, true),
        )
        set(v) = prefs.edit {
            // All five flags are written in one edit and applied together, so a reader never sees
            // a half-updated set.
            putBoolean(SUN, v.sun)
            putBoolean(MOON, v.moon)
            putBoolean(CALENDAR, v.calendar)
            putBoolean(ALARM, v.alarm)
            putBoolean(BATTERY, v.battery)
        }

    /** Whether suggestions are on. */
    var suggest: Boolean
        get() = prefs.getBoolean(SUGGEST, true)
        set(v) = prefs.edit { putBoolean(SUGGEST, v) }

    /** Whether a calendar consent has been shown. */
    var calendarOffered: Boolean
        get() = prefs.getBoolean(CALENDAR_OFFERED, false)
        set(v) = prefs.edit { putBoolean(CALENDAR_OFFERED, v) }

    /**
     * Offer the calendar only while permission is missing and it has not been offered yet.
     */
    fun shouldOfferCalendar(granted: Boolean): Boolean =
        !granted && !calendarOffered

    /**
     * The writing tone; always PLAIN without the model or when the stored value is unreadable.
     */
    var tone: Tone
        get() = if (!modelIncluded) Tone.PLAIN else try {
            // An unknown name makes valueOf throw. A value stored under another type makes
            // getString throw. Both fall back to PLAIN.
            Tone.valueOf(prefs.getString(TONE, Tone.PLAIN.name)!!)
        } catch (_: Throwable) { Tone.PLAIN }
        set(v) = if (modelIncluded) prefs.edit { putString(TONE, v.name) } else Unit

    /**
     * A custom line for the writer; empty without the model.
     */
    var custom: String
        get() = if (modelIncluded) prefs.getString(CUSTOM, "") ?: "" else ""
        set(v) = if (modelIncluded) prefs.edit { putString(CUSTOM, v) } else Unit

    /** Whether habits may be remembered; off by default. */
    var rememberHabits: Boolean
        get() = prefs.getBoolean(REMEMBER_HABITS, false)
        set(v) = prefs.edit { putBoolean(REMEMBER_HABITS, v) }

    /**
     * The user's markets; empty when markets are not included.
     */
    var markets: String
        get() = if (marketsIncluded) prefs.getString(MARKETS, "") ?: "" else ""
        set(v) = if (marketsIncluded) prefs.edit { putString(MARKETS, v) } else Unit

    /**
     * The place text Today reads its location from.
     */
    var place: String
        get() = prefs.getString(PLACE, "") ?: ""
        set(v) = prefs.edit { putString(PLACE, v) }

    /**
     * These keys are the stored names. Renaming one silently drops whatever users had saved under
     * it.
     */
    private companion object {
        const val FILE = "today_settings"
        const val ENABLED = "enabled"
        const val SUN = "sun"
        const val MOON = "moon"
        const val CALENDAR = "calendar"
        const val ALARM = "alarm"
        const val BATTERY = "battery"
        const val PLACE = "place"
        const val CALENDAR_OFFERED = "calendar_offered"
        const val TONE = "tone"
        const val CUSTOM = "custom"
        const val REMEMBER_HABITS = "remember_habits"
        const val MARKETS = "markets"
        const val SUGGEST = "suggest"
    }
}
