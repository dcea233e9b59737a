package dev.localtype.launcher.system

import android.content.Context
import androidx.core.content.edit
import dev.localtype.launcher.core.today.Markets
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads prices from Yahoo's public chart endpoint and keeps the last known quotes in preferences.
 */
class MarketQuotes(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("markets_cache", Context.MODE_PRIVATE)
    /** When each symbol was last asked for. */
    private val askedAt = ConcurrentHashMap<String, Long>()

    /** The quotes kept last. */
    fun load(): List<Markets.Quote> = Markets.decode(prefs.getString(KEY, null))

    fun save(quotes: List<Markets.Quote>) = prefs.edit { putString(KEY, Markets.encode(quotes)) }

    /**
     * This wipes every key in "markets_cache". KEY is the only key this class writes there.
     */
    fun clear() = prefs.edit { clear() }

    /**
     * Refreshes the quotes for [symbols] through [Markets.refresh], fetching each symbol over the
     * network until [stopped] says otherwise.
     */
    fun read(
        symbols: List<String>,
        kept: List<Markets.Quote>,
        now: Long = System.currentTimeMillis(),
        stopped: () -> Boolean = { false },
    ): List<Markets.Quote> = Markets.refresh(symbols, kept, now, askedAt, stopped) { fetch(it, now) }

    private fun fetch(symbol: String, now: Long): Markets.Quote? =
        runCatching {
            val conn = URL(url(symbol)).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx reply fails the check below and this symbol
            // yields no quote.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "LocalLauncher")
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                val body = read(conn.inputStream) ?: return@runCatching null
                Markets.parse(body, now)
            } finally {
                // This runs on the early null returns as well as after parsing.
                conn.disconnect()
            }
        }.getOrNull()

    /** Read a body but stop at the cap.A larger one counts as a failed request. */
    private fun read(input: InputStream): String? =
        input.use { stream ->
            val buffer = ByteArray(MAX_BYTES + 1)
            var total = 0
            // The buffer holds one byte more than MAX_BYTES, so a body that fills it is known to
            // be over the cap without reading the rest. The loop stops at end of stream or when
            // the buffer is full.
            while (total < buffer.size) {
                val n = stream.read(buffer, total, buffer.size - total)
                if (n < 0) break
                total += n
            }
            // Filling the buffer means 65,537 bytes or more arrived. That body is rejected whole
            // rather than cut at 64 KiB.
            if (total > MAX_BYTES) null else String(buffer, 0, total)
        }

    companion object {
        private const val KEY = "quotes"
        private const val TIMEOUT_MS = 10_000
        private const val MAX_BYTES = 64 * 1024

        /**
         * The symbol is URL-encoded, so for example "^GSPC" goes out as "%5EGSPC".
         */
        fun url(symbol: String): String =
            System.getProperty("launcher.markets.url", "https://query1.finance.yahoo.com/v8/finance/chart/") +
                java.net.URLEncoder.encode(symbol, "UTF-8") +
                "?range=1d&interval=1d"
    }
}
