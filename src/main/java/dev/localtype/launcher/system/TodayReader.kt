package dev.localtype.launcher.system

import android.Manifest
import android.app.AlarmManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.text.format.DateFormat
import androidx.core.content.ContextCompat
import dev.localtype.launcher.core.DisplayText
import dev.localtype.launcher.core.today.Battery
import dev.localtype.launcher.core.today.DayEvent
import dev.localtype.launcher.core.today.Launch
import dev.localtype.launcher.core.today.NextApp
import dev.localtype.launcher.core.today.Place
import dev.localtype.launcher.core.today.Roles
import dev.localtype.launcher.core.today.Seen
import dev.localtype.launcher.core.today.Segments
import dev.localtype.launcher.core.today.Sky
import dev.localtype.launcher.core.today.TodayFacts
import dev.localtype.launcher.core.today.ZipCodes
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Everything Today needs from outside the process, gathered in one place.
 *
 * All of it is optional: a missing permission or a failed query quietly contributes
 * nothing to the facts rather than an error.
 */
class TodayReader(context: Context) {

    /**
     * The application context is held, so a reader kept for a long time never pins an activity.
     */
    private val appContext = context.applicationContext

    /**
     * Gathers the enabled segments into one snapshot; the calendar covers today and tomorrow.
     */
    fun facts(
        settings: TodaySettings,
        on: Segments = settings.segments,
        now: LocalDateTime = LocalDateTime.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): TodayFacts {
        // The place is resolved once and used for both sunrise computations. It returns from the
        // cache when the text is unchanged.
        val place = place(settings.place)
        // The permission is checked only when the segment is on. Events are queried only when both
        // hold.
        val canReadCalendar = on.calendar && canReadCalendar()
        return TodayFacts(
            now = now,
            is24Hour = DateFormat.is24HourFormat(appContext),
            sun = if (on.sun && place != null)
                Sky.sun(now.toLocalDate(), place.lat, place.lon, zone) else null,
            sunriseTomorrow = if (on.sun && place != null)
                Sky.sun(now.toLocalDate().plusDays(1), place.lat, place.lon, zone).rise else null,
            fullMoon = on.moon && Sky.fullMoon(java.time.Instant.now()),
            calendarAllowed = canReadCalendar,
            events = if (canReadCalendar) events(now, zone) else emptyList(),
            alarm = if (on.alarm) nextAlarm(zone) else null,
            battery = if (on.battery) battery() else null,
        )
    }

    /**
     * Resolves the settings text to a place: a zip code via the bundled zip centers,
     * otherwise coordinates parsed from the text. The last answer is kept per text.
     */
    fun place(text: String): Place? {
        // Only one entry is cached, keyed by the exact text. A null answer is cached too, so
        // unresolvable text is not parsed again.
        val packed = placeFor
        if (packed?.first == text) return packed.second
        val zip = ZipCodes.zipIn(text)
        if (zip != null) {
            // If the asset is missing or unreadable, or the zip is absent, the text falls through
            // to coordinate parsing.
            val centered = runCatching {
                appContext.assets.open("zip-centers.txt").bufferedReader().use {
                    ZipCodes.find(zip, it.lineSequence())
                }
            }.getOrNull()
            val found = centered?.let { (lat, lon) -> Place(lat, lon, zip) }
            if (found != null) {
                placeFor = text to found
                return found
            }
        }
        val named = Sky.parsePlace(text)?.let { (lat, lon) -> Place(lat, lon) }
        placeFor = text to named
        return named
    }

    private var placeFor: Pair<String, Place?>? = null

    /** Whether the calendar is readable. */
    fun canReadCalendar(): Boolean = ContextCompat.checkSelfPermission(
        appContext, Manifest.permission.READ_CALENDAR,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Visible, non-declined events of today and tomorrow, up to 20; empty on any failure.
     */
    private fun events(now: LocalDateTime, zone: ZoneId): List<DayEvent> = runCatching {
        val from = now.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        // The window runs from midnight today to midnight after tomorrow. Both full days are
        // covered at any hour, with the end exclusive.
        val to = now.toLocalDate().plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
        // The Instances URI takes begin and end as two trailing path segments, in that order.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, from); ContentUris.appendId(it, to) }
            .build()
        appContext.contentResolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
            ),
            "${CalendarContract.Instances.VISIBLE} = 1 AND " +
                "${CalendarContract.Instances.SELF_ATTENDEE_STATUS} != " +
                "${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}",
            null,
            "${CalendarContract.Instances.BEGIN} ASC",
        )?.use { cursor ->
            buildList {
                // Rows arrive sorted by BEGIN, so the cap of 20 keeps the earliest events. Once 20
                // are added, the next check stops the loop.
                while (cursor.moveToNext() && size < 20) {
                    // Column indexes follow the projection order: 0 title, 1 begin, 2 end, 3
                    // all-day, 4 location.
                    val allDay = cursor.getInt(3) == 1
                    // All-day events are stored as UTC midnights.
                    fun at(millis: Long): LocalDateTime =
                        java.time.LocalDateTime.ofInstant(
                            java.time.Instant.ofEpochMilli(millis),
                            if (allDay) ZoneOffset.UTC else zone,
                        )
                    add(
                        DayEvent(
                            title = DisplayText.clean(cursor.getString(0), 80).ifBlank { "an event" },
                            start = at(cursor.getLong(1)),
                            end = at(cursor.getLong(2)),
                            allDay = allDay,
                            location = DisplayText.clean(cursor.getString(4), 80).ifBlank { null },
                        )
                    )
                }
            }
        }.orEmpty()
    }.getOrDefault(emptyList())

    /** Battery level and charging (sticky broadcast, no receiver). */
    private fun battery(): Battery? = runCatching {
        // With a null receiver the call only returns the current sticky intent, so nothing is
        // registered and nothing needs unregistering. A null here makes battery() return null.
        val intent = ContextCompat.registerReceiver(
            appContext, null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        ) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A level of -1 means the extra was absent. A scale of zero or less would break the
        // division.
        if (level < 0 || scale <= 0) return null
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // A full battery always reads as 100.
        Battery(if (status != BatteryManager.BATTERY_STATUS_FULL) level * 100 / scale else 100, charging)
    }.getOrNull()

    /** The cached launches and when they were read. */
    private var uses: List<Launch>? = null
    private var usesReadAt = 0L

    /** Drops the cached usage read so the next call reads again. */
    fun forgetUsage() {
        // Zeroing the time as well means a later read is never treated as fresh by mistake.
        uses = null
        usesReadAt = 0L
    }

    /**
     * Launches from the last ten days of usage events, kept for half an hour;
     * null without usage access.
     */
    fun launches(apps: Apps, zone: ZoneId = ZoneId.systemDefault()): List<Launch>? {
        if (!apps.canReadUsage()) return null
        val now = System.currentTimeMillis()
        // The window is 30 minutes, or 1,800,000 ms. A failed read stores null, so the next call
        // reads again instead of serving the failure.
        uses?.let { cached ->
            if (now - usesReadAt < 30 * 60 * 1000) return cached
        }
        val usage = appContext.getSystemService(UsageStatsManager::class.java)
        val read = runCatching {
            // Ten days is 864,000,000 ms. The window ends at the same now that is stored as the
            // read time.
            val events = usage.queryEvents(now - 10 * 24 * 60 * 60 * 1000L, now)
                ?: return@runCatching emptyList<Launch>()
            // One Event is reused and overwritten by each getNextEvent. Its fields are copied into
            // a Seen before the next read.
            val event = UsageEvents.Event()
            val seen = mutableListOf<Seen>()
            // The stream is capped so a busy device's ten days stay bounded.
            while (events.hasNextEvent() && seen.size < 40_000) {
                events.getNextEvent(event)
                val launched = event.eventType == UsageEvents.Event.ACTIVITY_RESUMED
                // Only resume and pause events are kept. The launched flag tells which one each
                // entry was.
                if (launched || event.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                    seen += Seen(
                        packageName = event.packageName,
                        at = java.time.LocalDateTime.ofInstant(
                            java.time.Instant.ofEpochMilli(event.timeStamp), zone,
                        ),
                        resumed = launched,
                    )
                }
            }
            NextApp.launches(seen, appContext.packageName)
        }.getOrNull()
        uses = read
        usesReadAt = now
        return read
    }

    /**
     * The apps registered for the three things Today knows how to act on:
     * calendar, map and alarms.
     */
    fun roles(): Roles {
        val pm = appContext.packageManager
        val calendar = Intent.makeMainSelectorActivity(
            Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR,
        )
        // A geo URI with an empty query is used only to find which app handles maps.
        val map = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q="))
        val alarm = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        return Roles(rolesHandler(pm, calendar), rolesHandler(pm, map), rolesHandler(pm, alarm))
    }

    private fun rolesHandler(pm: android.content.pm.PackageManager, intent: Intent): String? =
        runCatching {
            // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, the
            // ones an implicit launch can reach.
            val resolved = pm.resolveActivity(
                intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo ?: return@runCatching null
            // The system resolver ("android") means no default is set; take the first candidate.
            if (resolved.packageName != "android") return@runCatching resolved.packageName
            // This is null when nothing matches or the lookup throws.
            pm.queryIntentActivities(
                intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY,
            ).firstOrNull()?.activityInfo?.packageName
        }.getOrNull()

    /**
     * This is null when no alarm clock is set or the service call fails.
     */
    private fun nextAlarm(zone: ZoneId): LocalDateTime? = runCatching {
        appContext.getSystemService(AlarmManager::class.java)
            .nextAlarmClock
            ?.let {
                java.time.LocalDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(it.triggerTime), zone,
                )
            }
    }.getOrNull()
}
