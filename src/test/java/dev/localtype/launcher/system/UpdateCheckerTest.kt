/*
 * Serves release feeds from a local HttpServer on a free port and points UpdateChecker at it
 * through the launcher.updates.url system property. A well-formed feed parses into ReleaseInfo. A
 * path with no context, or a feed padded with 20,000 spaces, gives null. After each test the
 * server stops and the property is cleared.
 */
package dev.localtype.launcher.system

import com.sun.net.httpserver.HttpServer
import dev.localtype.launcher.core.ReleaseInfo
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateCheckerTest {
    /**
     * Port 0 lets the system choose a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/latest.json") { reply(it, """{"versionCode":12,"versionName":"1.2","abis":["arm64-v8a"]}""") }
        createContext("/huge.json") { reply(it, """{"versionCode":12,"versionName":"1.2"}""" + " ".repeat(20_000)) }
        start()
    }

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
        // A length of 0 sends the body chunked, ending when the stream closes.
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { it.write(body.encodeToByteArray()) }
    }

    private fun latestAt(path: String): ReleaseInfo? {
        // The property is set before every call, so each call fetches the path given.
        System.setProperty("launcher.updates.url", "http://127.0.0.1:${server.address.port}$path")
        return UpdateChecker.latest()
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("launcher.updates.url")
    }

    @Test
    fun theFeedAtTheSetAddressIsRead() {
        assertEquals(ReleaseInfo(12, "1.2", listOf("arm64-v8a")), latestAt("/latest.json"))
        // Not found, or too long to be a feed: no release.
        assertNull(latestAt("/missing.json"))
        assertNull(latestAt("/huge.json"))
    }
}
