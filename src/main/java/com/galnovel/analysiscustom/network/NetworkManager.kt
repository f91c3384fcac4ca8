/*
 * Sends one batch as a UTF-8 text POST on the IO dispatcher and returns only whether the server
 * answered with a 2xx status.
 */
package com.galnovel.analysiscustom.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts batches to the report address; any failure reads as false.
 */
internal object NetworkManager {
    @Volatile
    private var baseUrl = ""

    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    suspend fun pushEvent(key: Long, data: String): Boolean = withContext(Dispatchers.IO) {
        if (baseUrl.isEmpty()) return@withContext false
        // runCatching turns a malformed address, a refused connection or a timeout into false
        // instead of an exception.
        runCatching {
            val connection = URL(baseUrl).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                connection.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the answer; finally
                // disconnects in every case.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }
}
