package dev.localtype.launcher.core.today

import dev.localtype.launcher.core.DisplayText
import dev.localtype.launcher.core.StrictJson
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Turns typed market names into quote symbols, validates fetched quotes and speaks their daily
 * moves as one sentence. It talks about the moves alone; it never quotes a price.
 */
object Markets {

    /** One recognised mover: the symbol we fetch, how to speak it, and whether it trades around the clock. */
    data class Quote(
        val symbol: String,     // Yahoo symbol, e.g. ^GSPC, BTC-USD, AAPL
        val name: String,       // display / spoken name, e.g. "the S&P 500", "NVIDIA"
        val crypto: Boolean,
        val price: Double,
        val previousClose: Double,
        // The last trade and the current regular trading period, in epoch seconds.
        val tradedAt: Long,
        val sessionStart: Long,
        val sessionEnd: Long,
        val zone: String,
        // App-local receipt time in milliseconds, not Yahoo's market timestamp.
        val fetchedAt: Long
    ) {
        /**
         * Percent change from the previous close, e.g. price 101 over previousClose 100 gives 1.0.
         * previousClose is never zero here, because parse and validated reject any non-positive
         * close.
         */
        val change: Double get() = (price / previousClose - 1.0) * 100.0
    }

    /** Reads a chart response's meta; null when a required field is missing or the quote is invalid. */
    fun parse(json: String, fetchedAt: Long): Quote? = runCatching {
        // Only JSON strings count, so a bare number is not taken as text.
        fun JsonObject.text(key: String): String? =
            get(key)?.jsonPrimitive?.takeIf { it.isString }?.contentOrNull

        // Quoted numbers are rejected, so "1.5" as a string yields null.
        fun JsonObject.number(key: String): Double? =
            get(key)?.jsonPrimitive?.takeIf { !it.isString }?.doubleOrNull

        // Epoch values must be unquoted integers.
        fun JsonElement?.epoch(): Long? =
            this?.jsonPrimitive?.takeIf { !it.isString }?.longOrNull

        // Any missing or mistyped field throws here or in the `!!` below, and runCatching turns
        // that into null.
        val meta = StrictJson.parseObject(json)!!["chart"]!!
            .jsonObject["result"]!!.jsonArray[0].jsonObject["meta"]!!.jsonObject
        val symbol = meta.text("symbol")!!
        val price = meta.number("regularMarketPrice")!!
        // chartPreviousClose is preferred, and previousClose is only the fallback.
        val previousClose = (meta.number("chartPreviousClose") ?: meta.number("previousClose"))!!
        if (previousClose <= 0.0 || price <= 0.0) return@runCatching null
        // A missing or non-object period leaves both session times at zero. A regular period
        // present without start or end fails the parse.
        val period = meta["currentTradingPeriod"] as? JsonObject
        val regular = period?.get("regular") as? JsonObject
        val name = meta.text("shortName") ?: meta.text("longName") ?: symbol
        val quote = Quote(
            symbol = symbol,
            name = speak(symbol, name),
            crypto = meta.text("instrumentType") == "CRYPTOCURRENCY",
            price = price,
            previousClose = previousClose,
            tradedAt = meta["regularMarketTime"].epoch()!!,
            sessionStart = if (regular == null) 0L else regular["start"].epoch()!!,
            sessionEnd = if (regular == null) 0L else regular["end"].epoch()!!,
            zone = meta.text("exchangeTimezoneName") ?: "America/New_York",
            fetchedAt = fetchedAt
        )
        validated(quote)
    }.getOrNull()

    /** Null unless every field is in range; otherwise the quote with a usable zone and spoken name. */
    private fun validated(raw: Quote): Quote? {
        // The session times must be both zero, meaning unknown, or a positive start before the
        // end.
        if (!SYMBOL.matches(raw.symbol)
            || !raw.price.isFinite() || raw.price <= 0.0
            || !raw.previousClose.isFinite() || raw.previousClose <= 0.0
            // Bounded so the tenths rounding in clause stays within Int range.
            || !raw.change.isFinite() || abs(raw.change) > Int.MAX_VALUE / 10.0
            || raw.fetchedAt < 0
            || raw.tradedAt !in 0..LAST_EPOCH_SECOND
            || raw.sessionStart !in 0..LAST_EPOCH_SECOND
            || raw.sessionEnd !in 0..LAST_EPOCH_SECOND
            || (raw.sessionStart != 0L || raw.sessionEnd != 0L) &&
            (raw.sessionStart <= 0L || raw.sessionStart >= raw.sessionEnd)
        ) return null
        // A zone name longer than 80 characters or not known to ZoneId falls back to New York.
        val zone = raw.zone.takeIf { it.length <= 80 && runCatching { ZoneId.of(it) }.isSuccess }
            ?: "America/New_York"
        val known = ALIASES.firstOrNull { it.second.first == raw.symbol }
        // An alias name wins over the fetched one. A name that is blank after cleaning falls back
        // to the symbol.
        val name = known?.second?.second ?: DisplayText.clean(raw.name).ifBlank { raw.symbol }
        return raw.copy(name = name, zone = zone)
    }

    /** "Advanced Micro Devices, Inc." → "Advanced Micro Devices"; the suffix is never spoken. */
    fun speak(symbol: String, name: String): String {
        ALIASES.firstOrNull { it.second.first == symbol }?.let { return it.second.second }
        // For example, "Bitcoin USD" becomes "Bitcoin". Only one trailing corporate suffix is then
        // removed.
        var n = name.removeSuffix(" USD")
        n = n.replace(SUFFIX, "").trim()
        return n.ifEmpty { symbol }
    }

    /** How long a closed market's quote may stay current while waiting for the next open. */
    private const val LONGEST_MS = 4L * 24 * 60 * 60 * 1000

    /** How long a quote from an open session or a crypto market stays current. */
    const val MOVING_MS = 60L * 60 * 1000

    /** Whether the quote was fetched while its regular session was open. */
    private fun readOpen(q: Quote): Boolean {
        // A sessionEnd of zero means no session is known, so the quote never counts as read while
        // open.
        if (q.sessionEnd > 0) {
            // fetchedAt is in milliseconds and the session bounds are in seconds. The end second
            // itself is outside the session.
            val renderedSecond = q.fetchedAt / 1000
            if (renderedSecond in q.sessionStart until q.sessionEnd) return true
        }
        return false
    }

    /** Whether the quote may still be spoken at [now]. */
    fun current(q: Quote, now: Instant): Boolean {
        val freshness = now.toEpochMilli() - q.fetchedAt
        // A fetch time later than now is never spoken.
        if (freshness < 0) return false
        if (q.crypto) return freshness <= MOVING_MS
        if (readOpen(q)) {
            return freshness <= MOVING_MS && now.epochSecond < q.sessionEnd
        }
        return when {
            // A quote with no known session stays current for STALE_MS after fetching.
            q.sessionStart <= 0 -> freshness <= STALE_MS
            // A quote fetched while closed stays current only until sessionStart is reached, and
            // at most LONGEST_MS after fetching.
            now.epochSecond >= q.sessionStart -> false
            now.toEpochMilli() - q.fetchedAt > LONGEST_MS -> false
            else -> true
        }
    }

    /** The spoken clause: "the S&P 500 is down 0.4%", "closed down 1.2% on Friday". */
    fun clause(q: Quote, now: Instant): String {
        // Rounded to tenths on the magnitude, so a rise and a fall of the same size read alike.
        val mag = (abs(q.change) * 10).roundToInt() / 10.0
        // Anything under 0.1% after rounding is "flat". For example, 1.26 gives 12.6, which rounds
        // to 13 and reads "up 1.3%".
        val moved =
            if (mag < 0.1) "flat"
            else (if (q.change > 0) "up " else "down ") + String.format(Locale.US, "%.1f%%", mag)
        if (q.crypto) return "${q.name} is $moved today"
        if (readOpen(q)) return "${q.name} is $moved"
        if (now.epochSecond - q.tradedAt < RECENT_CLOSE_S) return "${q.name} closed $moved"
        val zone = runCatching { ZoneId.of(q.zone) }.getOrDefault(ZoneId.of("America/New_York"))
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so it indexes WEEKDAYS after
        // subtracting 1.
        val day = ZonedDateTime.ofInstant(Instant.ofEpochSecond(q.tradedAt), zone).dayOfWeek.value
        return "${q.name} closed $moved on ${WEEKDAYS[day - 1]}"
    }

    /** One sentence, flat or oriented by the sign. Null when no quote is still current. */
    fun sentence(quotes: List<Quote>, symbols: List<String>, now: Instant): String? {
        // Only validated quotes are spoken, in the order the symbols were typed.
        val bySymbol = quotes.mapNotNull { validated(it) }.associateBy { it.symbol }
        // Symbols without a quote are skipped. If two quotes share a symbol, the later one wins.
        val read = symbols.mapNotNull { bySymbol[it] }
            .filter { current(it, now) }
            .map { clause(it, now) }
        if (read.isEmpty()) return null
        // Three or more clauses are joined with a serial comma before "and".
        val body = when (read.size) {
            1 -> read[0]
            2 -> "${read[0]} and ${read[1]}"
            else -> read.dropLast(1).joinToString(", ") + ", and " + read.last()
        }.replaceFirstChar { it.uppercaseChar() }
        return "$body."
    }

    /** At most five markets are read. */
    const val MOST = 5

    /**
     * Parses what to watch: the typed list is split on commas, semicolons and line breaks, known
     * names are matched case-insensitively to their symbols, other tokens must be valid symbols once
     * uppercased, and the first [MOST] distinct ones are kept.
     */
    fun symbols(typed: String): List<String> = typed
        .split(',', ';', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { token ->
            ALIASES.firstOrNull { token.lowercase(Locale.ROOT) in it.first }?.second?.first
                ?: token.uppercase(Locale.ROOT).takeIf { it.matches(SYMBOL) }
        }
        .distinct()
        .take(MOST)

    /**
     * Aliases match the whole lowercased token, not a part of it. Each maps to a symbol and its
     * spoken name.
     */
    private val ALIASES: List<Pair<List<String>, Pair<String, String>>> = listOf(
        listOf("s&p 500", "s&p", "sp500", "s&p500", "spx", "^gspc") to ("^GSPC" to "the S&P\u00a0500"),
        listOf("dow", "dow jones", "djia", "^dji") to ("^DJI" to "the Dow"),
        listOf("nasdaq", "^ixic") to ("^IXIC" to "the Nasdaq"),
        listOf("russell 2000", "russell", "^rut") to ("^RUT" to "the Russell\u00a02000"),
        listOf("bitcoin", "btc", "btc-usd") to ("BTC-USD" to "Bitcoin"),
        listOf("ethereum", "eth", "eth-usd") to ("ETH-USD" to "Ethereum")
    )

    /** Letters, digits, the index caret, the crypto dash, the class/pair dot, and the futures equals sign: TSLA, BTC-USD, ^DJI. */
    private val SYMBOL = Regex("""[A-Z0-9^][A-Z0-9.=^-]{0,14}""")

    /** Corporate suffixes are trimmed from the spoken name. */
    private val SUFFIX = Regex(
        """,?\s+(Inc\.?|Incorporated|Corporation|Corp\.?|Co\.|Company|Ltd\.?|plc|N\.V\.|S\.A\.)$""",
        RegexOption.IGNORE_CASE
    )

    private val WEEKDAYS = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    )

    /** Within sixteen hours of the last trade a close is spoken without its weekday. */
    private const val RECENT_CLOSE_S = 16L * 60 * 60

    /** The largest epoch second accepted for any quote time. */
    private const val LAST_EPOCH_SECOND = 31_556_889_832_715_999L

    // A quote fetched this recently, or a symbol asked for this recently, is not fetched again.
    const val FRESH_MS = 10 * 60 * 1000L

    // How long a quote stays current when no trading session is known.
    const val STALE_MS = 12 * 60 * 60 * 1000L

    /**
     * Keeps quotes fetched within [FRESH_MS], fetches the others unless asked for within
     * [FRESH_MS] or [stopped], and returns the known quotes in the order of [symbols].
     * `fetch(symbol)` returns null on failure; the previous quote, if any, is then kept.
     */
    fun refresh(
        symbols: List<String>,
        kept: List<Quote>,
        now: Long,
        askedAt: MutableMap<String, Long>,
        stopped: () -> Boolean = { false },
        fetch: (String) -> Quote?
    ): List<Quote> {
        // Kept quotes are validated again. With duplicate symbols, the last one is kept.
        val byCode = kept.mapNotNull { validated(it) }.associateBy { it.symbol }
        val out = mutableListOf<Quote>()
        for (symbol in symbols) {
            var quote = byCode[symbol]
            // A fetchedAt later than now falls outside 0 until FRESH_MS, so such a quote is
            // fetched again rather than trusted.
            val proven = quote != null && now - quote.fetchedAt in 0 until FRESH_MS
            val recentlyAsked = askedAt[symbol]?.let { now - it in 0 until FRESH_MS } == true
            if (!proven && !recentlyAsked && !stopped()) {
                // Recorded before fetching, so a failed fetch also waits FRESH_MS before the
                // symbol is asked for again.
                askedAt[symbol] = now
                // The result is keyed by the requested symbol even if the response names another,
                // then checked like any kept quote.
                val fetched = fetch(symbol)?.copy(symbol = symbol)?.let { validated(it) }
                if (fetched != null) quote = fetched
            }
            // A symbol with neither a kept nor a fetched quote is left out of the result.
            if (quote != null) out.add(quote)
        }
        return out
    }

    /** One validated quote per line, fields separated by '|'. */
    fun encode(quotes: List<Quote>): String =
        quotes.mapNotNull { validated(it) }.joinToString("\n") { quote ->
            listOf(
                quote.symbol,
                quote.name.replace('|', ' '),
                quote.crypto,
                quote.price,
                quote.previousClose,
                quote.tradedAt,
                quote.sessionStart,
                quote.sessionEnd,
                quote.zone,
                quote.fetchedAt
            ).joinToString("|")
        }

    /**
     * Null text yields an empty list. Malformed or invalid lines are skipped one by one.
     */
    fun decode(text: String?): List<Quote> = buildList {
        for (line in text.orEmpty().lines()) {
            val quote = runCatching {
                val fields = line.split('|')
                // encode replaces '|' in names, so a well-formed line splits into exactly ten
                // fields.
                require(fields.size == 10 && fields[2] in listOf("true", "false"))
                validated(
                    Quote(
                        symbol = fields[0],
                        name = fields[1],
                        crypto = fields[2].toBoolean(),
                        price = fields[3].toDouble(),
                        previousClose = fields[4].toDouble(),
                        tradedAt = fields[5].toLong(),
                        sessionStart = fields[6].toLong(),
                        sessionEnd = fields[7].toLong(),
                        zone = fields[8],
                        fetchedAt = fields[9].toLong()
                    )
                )
            }.getOrNull()
            quote?.let(::add)
        }
    }
}
