/*
 * Stand-in for the host the model file is downloaded from: serves [body] over HTTP on 127.0.0.1 at
 * [address], honouring "Range: bytes=N-" with 206 (and 416 past the end) so that a stopped download
 * goes on where it stopped. [ranges] records the Range header of each request (null without one).
 */
package dev.localtype.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ModelFileServer(private val body: ByteArray) : AutoCloseable {
    val ranges = CopyOnWriteArrayList<String?>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    val address: String
        get() = "http://127.0.0.1:${server.address.port}/model.litertlm"

    private fun serve(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")
        ranges += range
        val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toInt() } ?: 0
        if (from >= body.size && range != null) {
            exchange.responseHeaders.add("Content-Range", "bytes */${body.size}")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        exchange.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
        exchange.responseBody.write(body, from, body.size - from)
    }

    override fun close() = server.stop(0)
}
