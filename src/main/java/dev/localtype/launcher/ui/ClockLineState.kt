package dev.localtype.launcher.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.localtype.launcher.core.today.Place
import dev.localtype.launcher.core.today.Weather
import dev.localtype.launcher.system.ClockWeather
import dev.localtype.launcher.system.TodayReader
import kotlin.concurrent.thread

/**
 * The clock line's source of truth: the resolved home place and the last known forecast.
 * Process-scoped; all mutation goes through the main thread.
 */
class ClockLineState private constructor(context: Context) {
    private val weather = ClockWeather(context)
    private val reader = TodayReader(context)
    private val main = Handler(Looper.getMainLooper())

    /** Last known forecast, seeded from disk. */
    var forecast: Weather.Forecast? by mutableStateOf(weather.load())
        private set
    /** Resolved home place. */
    var place: Place? by mutableStateOf<Place?>(null)
        private set
    /** What [place] is resolved for - a place is never shown for a different home. */
    var placeFor: String? by mutableStateOf<String?>(null)
        private set

    @Volatile private var working = false
    @Volatile private var forgets = 0
    private var triedAt = 0L
    private var triedFor: String? = null

    /**
     * Re-resolve the home place if it changed and, when [wantWeather] is set and the grid call
     * is due, fetch weather off the main thread; the results are committed on the main thread.
     * Nothing is started while a previous refresh is still running.
     */
    fun refresh(placeText: String, wantWeather: Boolean, now: Long = System.currentTimeMillis()) {
        if (working) return
        val cached = placeFor == placeText
        val cachedKey = if (cached) place?.let { Weather.rounded(it.lat, it.lon) } else null
        // A cached place with no fetch due needs no thread at all.
        if (cached && !(wantWeather && cachedKey != null && weatherDue(cachedKey, now))) return
        working = true
        // Captured before the thread starts so a later forget() can be detected at commit time.
        val epoch = forgets
        thread(name = "clock-line") {
            // On any failure nothing is committed and placeFor stays stale, so the next refresh
            // resolves the place again.
            val resolved = runCatching {
                val p = if (cached) place else reader.place(placeText)
                // Only a key that is actually fetched is passed on.
                val key = p?.let { Weather.rounded(it.lat, it.lon) }
                    ?.takeIf { wantWeather && weatherDue(it, now) }
                Triple(p, key, if (key != null) weather.fetch(key, now) else null)
            }.getOrNull()
            main.post {
                resolved?.let { (p, key, fresh) ->
                    place = p
                    placeFor = placeText
                    // Record the attempt so a failed fetch is not retried before the interval; an
                    // attempt made before a forget() does not count.
                    if (key != null && forgets == epoch) { triedAt = now; triedFor = key }
                    val grid = p?.let { Weather.rounded(it.lat, it.lon) }
                    // A forget() made while the fetch ran bumps forgets, so the fresh forecast is
                    // dropped rather than bringing back what was forgotten.
                    if (fresh != null && forgets == epoch) {
                        forecast = fresh
                        weather.save(fresh)
                    } else if (forecast != null && forecast?.place != grid) {
                        // Home moved to a different grid cell: drop the old place's forecast,
                        // in memory and on disk.
                        forecast = null
                        weather.clear()
                    }
                }
                // Cleared on the main thread after the commit, and also when resolution failed, so
                // refreshes cannot start while results are pending.
                working = false
            }
        }
    }

    /** Whether a fetch for the grid cell [place] is due: neither a forecast for it was fetched
     * nor a fetch for it was attempted within the last half hour. */
    private fun weatherDue(place: String, now: Long): Boolean {
        // A negative age, as after the clock is set back, counts as not fresh; 1800000 ms is the
        // half hour.
        val fresh = forecast?.let { it.place == place && now - it.fetchedAt in 0L until 1800000L } ?: false
        val tried = triedFor == place && now - triedAt in 0L until 1800000L
        return !fresh && !tried
    }

    /** Forget the forecast, in memory and on disk; the refetch is left to the next [refresh]. */
    fun forget() {
        forgets++
        triedFor = null
        if (forecast != null) forecast = null
        weather.clear()
    }

    companion object {
        @Volatile private var instance: ClockLineState? = null
        fun of(context: Context): ClockLineState = instance ?: synchronized(this) {
            // The application context is kept because this instance lives for the process.
            instance ?: ClockLineState(context.applicationContext).also { instance = it }
        }
    }
}
