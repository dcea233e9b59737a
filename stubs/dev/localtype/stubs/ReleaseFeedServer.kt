/*
 * Stand-in for the download page's release feed: serves latest.json over HTTP on 127.0.0.1 at
 * [address], announcing the release it was started with (version code, name and ABI tags), in the
 * form ReleaseInfo.parse reads. The feed sits under the requested package's folder
 * (".../apps/<package>/latest.json"); another file or package answers 404. Started with the
 * installed version a check reads "up to date", with a higher one "update available".
 */
package dev.localtype.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class ReleaseFeedServer(
    private val versionCode: Int,
    private val versionName: String,
    private val abis: List<String> = emptyList(),
    private val pack: String = "locallauncher",
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    val address: String
        get() = "http://127.0.0.1:${server.address.port}/apps/$pack/latest.json"

    private fun serve(exchange: HttpExchange) {
        val asked = Regex("/apps/([^/]+)/latest\\.json").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
        if (asked != pack) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val tags = abis.joinToString(",") { "\"$it\"" }
        val body = """{"versionCode":$versionCode,"versionName":"$versionName","abis":[$tags]}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
