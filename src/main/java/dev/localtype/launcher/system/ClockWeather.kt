/*
 * Keeps the last weather forecast in a private preferences file, encoded by Weather under one key,
 * and fetches new ones over HTTP. fetch() only returns the parsed forecast, so callers store it
 * with save(), and load() gives back whatever was saved last. fetch() blocks on the network, so it
 * has to run off the main thread.
 */
package dev.localtype.launcher.system

import android.content.Context

import androidx.core.content.edit

import dev.localtype.launcher.core.today.Weather

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a weather forecast and keeps the last one saved.
 */
class ClockWeather(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("clock_weather", Context.MODE_PRIVATE)

    /**
     * Weather.decode is passed null when nothing has been saved yet.
     */
    fun load(): Weather.Forecast? = Weather.decode(prefs.getString("forecast", null))

    fun save(f: Weather.Forecast) {
        prefs.edit { putString("forecast", Weather.encode(f)) }
    }

    fun clear() {
        // Clears the whole file, not only the forecast key.
        prefs.edit { clear() }
    }

    /**
     * Fetches the forecast for [place]; null on any failure, a non-200
     * response or an oversized body.
     */
    fun fetch(place: String, now: Long = System.currentTimeMillis()): Weather.Forecast? {
        return runCatching {
            val connection = URL(Weather.url(place)).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so any 3xx answer is a non-200 response and gives null.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "LocalLauncher")
            try {
                // Returning null here still runs the finally block, so the connection is always
                // disconnected.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                val body = read(connection.inputStream) ?: return@runCatching null
                Weather.parse(body, place, now)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** Reads up to [MAX_BYTES] as UTF-8; a longer body gives null. */
    private fun read(input: InputStream): String? = input.use { stream ->
        val buf = ByteArray(MAX_BYTES + 1)
        var n = 0
        // The buffer is one byte bigger than the limit, so reading one byte past MAX_BYTES proves
        // the body too long; the loop ends at end of stream or when the buffer is full.
        while (n < buf.size) {
            val read = stream.read(buf, n, buf.size - n)
            if (read < 0) break
            n += read
        }
        // With MAX_BYTES at 32,768, a body of exactly 32,768 bytes is decoded and one of 32,769
        // gives null.
        if (n > MAX_BYTES) null else String(buf, 0, n, Charsets.UTF_8)
    }

    private companion object {
        /**
         * Applied separately to connecting and to each read, so a slow body can take longer than
         * this in total.
         */
        const val TIMEOUT_MS = 10_000

        const val MAX_BYTES = 32 * 1024
    }
}
