/*
 * Replacement for PubNub's network, which cannot be had: a small HTTP server on a free loopback
 * port that answers only what pubnub-gson 6.4.5 asks while it follows channels (the subscribe
 * long-poll and the presence calls, such as leave). The chat service stand-in publishes its
 * agents' messages and signals here, and each reaches the clients subscribed to its channel.
 */
package com.dranebex.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PubnubServer {
    private class Published(val timetoken: Long, val channel: String, val payload: Any?, val signal: Boolean)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val published = mutableListOf<Published>()
    private var timetoken = 1L

    /** The URL that the SDK is set up with as PubNub's origin. */
    val origin: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Long-polls wait on their own threads.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> answer(exchange) }
    }

    fun start(): PubnubServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }

    /** A message, or with signal a signal, on the channel. */
    @Synchronized
    fun publish(channel: String, payload: Any?, signal: Boolean = false) {
        published += Published(++timetoken, channel, payload, signal)
    }

    private fun answer(exchange: HttpExchange) {
        // /v2/subscribe/<subscribe key>/<channels>/0?tt=<timetoken>
        val path = exchange.requestURI.path.split('/')
        val since = Regex("(^|&)tt=(\\d+)").find(exchange.requestURI.rawQuery.orEmpty())?.groupValues?.get(2)?.toLong() ?: 0
        // Every request other than a subscribe, publish and history included, gets the same fixed
        // Presence OK here, and any subscribe key is accepted, unlike PubNub, which answers each
        // call by its kind and rejects unknown keys.
        val document = if (path.getOrNull(2) == "subscribe") subscribe(path[3], path[4].split(','), since)
        else mapOf("status" to 200, "message" to "OK", "service" to "Presence")
        val bytes = json.toJson(document).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The first poll (timetoken 0) gets the current timetoken at once; a later one what was
     * published on its channels after its timetoken, waiting up to 10 s for something.
     */
    private fun subscribe(subscribeKey: String, channels: List<String>, since: Long): Map<String, Any?> {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val (now, found) = synchronized(this) {
                timetoken to published.filter { since > 0 && it.timetoken > since && it.channel in channels }
            }
            if (since == 0L || found.isNotEmpty() || System.currentTimeMillis() > deadline) {
                val next = found.lastOrNull()?.timetoken ?: if (since == 0L) now else since
                return mapOf("t" to mapOf("t" to "$next", "r" to 1), "m" to found.map {
                    mapOf("a" to "1", "f" to 0, "i" to "dranebex-agents", "p" to mapOf("t" to "${it.timetoken}", "r" to 1),
                        "k" to subscribeKey, "c" to it.channel, "d" to it.payload, "e" to if (it.signal) 1 else null)
                })
            }
            Thread.sleep(20)
        }
    }
}
