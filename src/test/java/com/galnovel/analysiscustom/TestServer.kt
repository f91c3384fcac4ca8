package com.galnovel.analysiscustom

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.fail

/**
 * A report server on 127.0.0.1: answers each POST with status and, for a 200, keeps the events
 * its base64 body carries, one batch a list.
 */
class TestServer : Closeable {
    @Volatile
    var status = 200
    @Volatile
    var requests = 0
    val batches: MutableList<List<JSONObject>> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 takes a free port; url reads the one bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val body = String(Base64.getMimeDecoder().decode(exchange.requestBody.readBytes()))
            // status is read once, so the answer sent and the keeping of events agree even if a
            // test changes it mid-request.
            val answer = status
            requests++
            if (answer == 200) batches.add(body.lines().filter { it.isNotBlank() }.map { JSONObject(it) })
            // -1 sends the answer with no body.
            exchange.sendResponseHeaders(answer, -1)
            exchange.close()
        }
        server.start()
    }

    /**
     * Copied under the list's own lock, since flatten iterates it.
     */
    fun events(): List<JSONObject> = synchronized(batches) { batches.flatten() }

    /** Waits until at least count events have arrived and returns them all. */
    fun awaitEvents(count: Int, seconds: Long = 10): List<JSONObject> {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (events().size >= count) return events()
            Thread.sleep(50)
        }
        // fail throws, so this return is never reached.
        fail("expected $count events, got ${events().map { it.getString("event_name") }}")
        return emptyList()
    }

    override fun close() = server.stop(0)
}

fun List<JSONObject>.names() = map { it.getString("event_name") }
