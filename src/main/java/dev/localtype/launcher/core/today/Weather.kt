package dev.localtype.launcher.core.today

import dev.localtype.launcher.core.StrictJson
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Pure core for the one-sentence forecast and its offline memory:
 * the fetch URL, the parse, the cache format and the phrase are all
 * data-in, data-out. No network, no clock.
 */
object Weather {
    /** How long a fetched forecast counts as fresh. */
    const val FRESH_MS = 30 * 60_000L

    /** Beyond this age the remembered forecast is not phrased at all. */
    const val STALE_MS = 3 * 60 * 60_000L

    /** Re-fetch interval while the stored forecast is stale. */
    const val RETRY_MS = 30 * 60_000L

    /** Cache key for a coordinate pair. */
    fun rounded(lat: Double, lon: Double): String =
        String.format(Locale.ROOT, "%.1f,%.1f", lat, lon)

    /** The full fetch URL; its address is the setting `launcher.weather.url`, Open-Meteo's by default. */
    fun url(place: String): String {
        val (lat, lon) = place.split(',')
        return System.getProperty("launcher.weather.url", "https://api.open-meteo.com/v1/forecast") +
            "?latitude=$lat&longitude=$lon" +
            "&hourly=weather_code&forecast_hours=24&timeformat=unixtime"
    }

    data class Hour(val at: Long, val code: Int)
    data class Forecast(val place: String, val fetchedAt: Long, val hours: List<Hour>)

    /**
     * Strict parse of an Open-Meteo hourly body — any schema surprise
     * is `null`, never a partial forecast. Extra fields are ignored;
     * `weather_code: null` hours are skipped, but the time/code series
     * must still line up exactly.
     */
    fun parse(json: String, place: String, fetchedAt: Long): Forecast? {
        val hourly = StrictJson.parseObject(json)?.get("hourly") as? JsonObject ?: return null
        val times = hourly["time"] as? JsonArray ?: return null
        val codes = hourly["weather_code"] as? JsonArray ?: return null
        if (times.size != codes.size || times.size !in 1..MOST_HOURS) return null
        var last = -1L
        val out = ArrayList<Hour>(times.size)
        for ((t, c) in times.zip(codes)) {
            // Integers only: a fractional or string time is a malformed
            // schema, reject.
            val at = (t as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null
            // Times must lie in the supported instant range and strictly increase.
            if (at !in 0..LAST_EPOCH_SECOND || at <= last) return null
            last = at
            if (c is JsonNull) continue
            // WMO codes are 0..99.
            val code = (c as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: return null
            if (code !in 0..99) return null
            out += Hour(at, code)
        }
        return Forecast(place, fetchedAt, out).takeIf { valid(it) }
    }

    /** `place|fetchedAt|at:code,at:code,…` — the cache format. */
    fun encode(f: Forecast): String =
        "${f.place}|${f.fetchedAt}|${f.hours.joinToString(",") { "${it.at}:${it.code}" }}"

    fun decode(text: String?): Forecast? = runCatching {
        val (place, at, series) = text!!.split('|')
        val fc = Forecast(place, at.toLong(), series.split(',').map {
            val (t, c) = it.split(':')
            Hour(t.toLong(), c.toInt())
        })
        fc.takeIf { valid(it) }
    }.getOrNull()

    /** Whether a forecast is well-formed; shared by `parse` and `decode`. */
    private fun valid(f: Forecast): Boolean {
        if (f.fetchedAt < 0) return false
        if (f.hours.size !in 1..MOST_HOURS) return false
        var last = -1L
        return f.hours.all { h ->
            h.at in 0..LAST_EPOCH_SECOND &&
                h.at > last &&
                h.code in 0..99 &&
                h.also { last = it.at } != null
        }
    }

    /** The WMO code buckets the sentence is phrased in. */
    enum class Kind { THUNDER, FREEZING, SNOW, RAIN, DRIZZLE, FOG, CLOUDY, PARTLY, MOSTLY_CLEAR, CLEAR }

    fun kind(code: Int): Kind? = when (code) {
        0 -> Kind.CLEAR
        1 -> Kind.MOSTLY_CLEAR
        2 -> Kind.PARTLY
        3 -> Kind.CLOUDY
        45, 48 -> Kind.FOG
        51, 53, 55 -> Kind.DRIZZLE
        61, 63, 65, 80, 81, 82 -> Kind.RAIN
        56, 57, 66, 67 -> Kind.FREEZING
        71, 73, 75, 77, 85, 86 -> Kind.SNOW
        95, 96, 99 -> Kind.THUNDER
        else -> null
    }

    /**
     * One composed sentence, or `null` when the remembered forecast is
     * missing, stale, too far ahead of [at], or covers fewer than two
     * known hours.
     *
     * The window is the rest of the day: "Today" from 05:00, "This
     * evening" from 17:00, "Tonight" from 21:00 until 06:00. Inside it:
     * any thunder or freezing rain wins; else a precipitation kind seen
     * for at least two hours; else one seen for a single hour; else fog
     * covering at least half the window; else the dominant calm kind.
     */
    fun phrase(f: Forecast?, at: ZonedDateTime): String? {
        f ?: return null
        val zone = at.zone
        val now = at.toLocalDateTime()
        val nowMs = at.toInstant().toEpochMilli()
        // Both directions: too old, or fetched more than five minutes
        // after the given time.
        if (nowMs - f.fetchedAt > STALE_MS) return null
        if (f.fetchedAt - nowMs > 300_000L) return null
        val hour = now.hour
        val (when_, tomorrow) = when {
            hour in 5..16 -> "Today" to now.toLocalDate().plusDays(1).atStartOfDay()
            hour in 17..20 -> "This evening" to now.toLocalDate().plusDays(1).atStartOfDay()
            hour in 21..23 -> "Tonight" to now.toLocalDate().plusDays(1).atTime(6, 0)
            else -> "Tonight" to now.toLocalDate().atTime(6, 0)
        }
        // The current hour counts from its start.
        val from = at.withMinute(0).withSecond(0).withNano(0).toEpochSecond()
        val until = tomorrow.atZone(zone).toEpochSecond()
        val window = f.hours.filter { it.at in from..<until }
            .mapNotNull { kind(it.code) }
        if (window.size < 2) return null
        fun has(k: Kind) = window.count { it == k }

        if (has(Kind.THUNDER) > 0) return "$when_ there may be thunderstorms."
        if (has(Kind.FREEZING) > 0) return "$when_ there may be freezing rain."
        val wet = listOf(Kind.SNOW to "snow", Kind.RAIN to "rain", Kind.DRIZZLE to "drizzle")
        wet.firstOrNull { has(it.first) >= 2 }?.let { (_, word) -> return "$when_ it will $word." }
        wet.firstOrNull { has(it.first) == 1 }?.let { (_, word) -> return "$when_ there may be $word." }
        if (has(Kind.FOG) * 2 >= window.size) return "$when_ will be foggy."
        // Ties go to the earlier kind in this list.
        val best = listOf(Kind.CLOUDY, Kind.PARTLY, Kind.MOSTLY_CLEAR, Kind.CLEAR)
            .maxByOrNull { has(it) } ?: return null
        if (has(best) == 0) return null
        val word = when (best) {
            Kind.CLOUDY -> "cloudy"
            Kind.PARTLY -> "partly cloudy"
            Kind.MOSTLY_CLEAR -> if (when_ == "Today") "mostly sunny" else "mostly clear"
            else -> if (when_ == "Today") "sunny" else "clear"
        }
        return "$when_ will be $word."
    }

    private const val MOST_HOURS = 24 * 7
    private const val LAST_EPOCH_SECOND = 31_556_889_832_715_999L
}
