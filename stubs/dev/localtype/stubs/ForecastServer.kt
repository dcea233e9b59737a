/*
 * Stand-in for the forecast service that Weather.url asks (Open-Meteo's hourly forecast): serves
 * on 127.0.0.1 at [address] (set it as `launcher.weather.url`), answering each request with
 * `hourly.time` (unix seconds, from the current hour on) and `hourly.weather_code`, as many hours
 * as `forecast_hours` asks. The code is one WMO code for the place, picked from its latitude and
 * longitude, so a place always has the same weather. [asked] lists the query of each request.
 */
package dev.localtype.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToInt

class ForecastServer : AutoCloseable {
    val asked = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    val address: String
        get() = "http://127.0.0.1:${server.address.port}/v1/forecast"

    private fun serve(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty()
        asked += query
        val args = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val lat = args["latitude"]?.toDoubleOrNull()
        val lon = args["longitude"]?.toDoubleOrNull()
        val hours = args["forecast_hours"]?.toIntOrNull() ?: 24
        if (lat == null || lon == null) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val code = codeAt(lat, lon)
        val first = System.currentTimeMillis() / 1000 / 3600 * 3600
        val times = (0 until hours).map { first + it * 3600L }
        val body = """{"latitude":$lat,"longitude":$lon,"hourly":{"time":[${times.joinToString(",")}],""" +
            """"weather_code":[${times.joinToString(",") { code.toString() }}]}}"""
        val bytes = body.encodeToByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        /** Clear, mostly clear, partly cloudy, cloudy, fog, drizzle, rain, snow. */
        private val CODES = listOf(0, 1, 2, 3, 45, 51, 61, 71)

        fun codeAt(lat: Double, lon: Double): Int = CODES[abs((lat * 10).roundToInt() + (lon * 10).roundToInt()) % CODES.size]
    }
}
