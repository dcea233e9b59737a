/*
 * Stand-in for the chart service that MarketQuotes asks (Yahoo Finance's public chart endpoint):
 * serves on 127.0.0.1 at [address] (set it as `launcher.markets.url`), answering
 * `<address><symbol>` with the `chart.result[0].meta` that Markets.parse reads. The previous close
 * comes from the symbol and the move (-2.0% to +2.0%) from the symbol and the day; symbols ending
 * in -USD trade around the clock, the others in New York's 9:30 to 16:00 session (the next one once
 * today's has ended). [asked] lists the symbols asked for.
 */
package dev.localtype.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList

class QuoteServer : AutoCloseable {
    val asked = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    val address: String
        get() = "http://127.0.0.1:${server.address.port}/v8/finance/chart/"

    private fun serve(exchange: HttpExchange) {
        val symbol = URLDecoder.decode(exchange.requestURI.rawPath.substringAfterLast('/'), "UTF-8")
        asked += symbol
        val now = ZonedDateTime.now(NEW_YORK)
        val close = previousClose(symbol)
        val price = close * (1 + move(symbol, now.toLocalDate()) / 100)
        val crypto = symbol.endsWith("-USD")
        val (start, end) = session(now)
        val body = """{"chart":{"result":[{"meta":{"symbol":"$symbol","shortName":"$symbol",""" +
            """"instrumentType":"${if (crypto) "CRYPTOCURRENCY" else "EQUITY"}",""" +
            """"regularMarketPrice":$price,"chartPreviousClose":$close,"regularMarketTime":${now.toEpochSecond() - 60},""" +
            """"currentTradingPeriod":{"regular":{"start":$start,"end":$end}},""" +
            """"exchangeTimezoneName":"America/New_York"}}],"error":null}}"""
        val bytes = body.encodeToByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        private val NEW_YORK = ZoneId.of("America/New_York")

        fun previousClose(symbol: String): Double = 100.0 + Math.floorMod(symbol.hashCode(), 400)

        /** The day's move in percent, in tenths from -2.0 to 2.0. */
        fun move(symbol: String, day: LocalDate): Double = (Math.floorMod("$symbol $day".hashCode(), 41) - 20) / 10.0

        /** Today's session, or the next weekday's once today's has ended, in epoch seconds. */
        fun session(now: ZonedDateTime): Pair<Long, Long> {
            var day = now.toLocalDate()
            while (day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY ||
                !now.isBefore(day.atTime(16, 0).atZone(NEW_YORK))
            ) day = day.plusDays(1)
            return day.atTime(9, 30).atZone(NEW_YORK).toEpochSecond() to day.atTime(16, 0).atZone(NEW_YORK).toEpochSecond()
        }
    }
}
