package dev.localtype.launcher.core.today

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * The sky as numbers — sunrise and sunset for the day, the moon's age, computed locally.
 */
internal object Sky {

    private const val UNIX_EPOCH_JD = 2440587.5
    private const val J2000 = 2451545.0
    private const val NEW_MOON_JD = 2451550.26     // a known new moon, as a Julian day
    private const val SYNODIC_MONTH = 29.530588853 // days from one new moon to the next, mean
    private fun rad(d: Double) = d * PI / 180
    private fun deg(r: Double) = r * 180 / PI

    /**
     * There are 86,400,000 ms per day, and epoch millisecond 0 maps to JD 2440587.5.
     */
    private fun julian(instant: Instant) = instant.toEpochMilli() / 86_400_000.0 + UNIX_EPOCH_JD
    private fun instant(jd: Double): Instant =
        Instant.ofEpochMilli(((jd - UNIX_EPOCH_JD) * 86_400_000.0).toLong())

    /** Today's sunrise/sunset at (lat, lng), as local wall-clock times. Both are null when
     *  the sun never rises or never sets that day, and [Polar] says which. */
    fun sun(date: LocalDate, latitude: Double, longitude: Double, zone: ZoneId): SunDay {
        // Sunrise equation, all in degrees unless noted.
        val n = date.toEpochDay() + UNIX_EPOCH_JD + 0.5 - J2000 + 0.0008
        // East longitude is positive, so at 90° the transit moves 0.25 day earlier.
        val jStar = n - longitude / 360.0
        val m = (0.98560028 * jStar + 357.5291).mod(360.0)
        val c = 1.9148 * sin(rad(m)) + 0.0200 * sin(rad(2 * m)) + 0.0003 * sin(rad(3 * m))
        val lambda = (m + c + 180 + 102.9372).mod(360.0)
        val jTransit = jStar + J2000 + 0.0053 * sin(rad(m)) - 0.0069 * sin(rad(2 * lambda))
        val delta = asin(sin(rad(lambda)) * sin(rad(23.4397)))
        // Sunrise happens when the sun's upper limb clears the horizon, hence the -0.833.
        val cosOmega = ((sin(rad(-0.833)) - sin(rad(latitude)) * sin(delta)) /
            (cos(rad(latitude)) * cos(delta)))
        // The sun stays below the horizon all day, so this is polar night with no times.
        if (cosOmega > 1.0) return SunDay(polar = Polar.NIGHT)
        if (cosOmega < -1.0) return SunDay(polar = Polar.DAY)
        // Half the day arc as a fraction of a day: acos of 0 gives 90°, so 0.25 day, and sunrise
        // comes six hours before transit.
        val omega = deg(acos(cosOmega)) / 360.0
        fun local(jd: Double): LocalDateTime = LocalDateTime.ofInstant(instant(jd), zone)
        return SunDay(
            rise = local(jTransit - omega),
            set = local(jTransit + omega),
        )
    }

    /** The moon's age in days since its last new moon, 0..SYNODIC_MONTH, at [at]. */
    fun moonAge(at: Instant): Double = (julian(at) - NEW_MOON_JD).mod(SYNODIC_MONTH)

    /** Whether the moon is within a day of half-way through its cycle. */
    fun fullMoon(at: Instant): Boolean = abs(moonAge(at) - SYNODIC_MONTH / 2) < 1.0

    /** Parse "lat,lng" (or "lat lng") into a pair, or null if it is not numeric or out of range. */
    fun parsePlace(text: String): Pair<Double, Double>? {
        // Splitting on both separators leaves empties; for example "52.5, 13.4" gives "52.5", ""
        // and "13.4", and the filter drops the empty one.
        val parts = text.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size != 2) return null
        val lat = parts[0].toDoubleOrNull() ?: return null
        val lng = parts[1].toDoubleOrNull() ?: return null
        // Both bounds are inclusive, so 90 and -180 pass.
        return if (lat !in -90.0..90.0 || lng !in -180.0..180.0) null else lat to lng
    }
}
