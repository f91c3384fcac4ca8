/*
 * Checks that pushEvent returns true for a 200 answer, false for a 500, and false when nothing
 * listens on the port.
 */
package com.galnovel.analysiscustom.network

import com.galnovel.analysiscustom.TestServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    @Test
    fun answersTrueOnlyFor2xx() = runBlocking {
        TestServer().use { server ->
            NetworkManager.setBaseUrl(server.url)
            assertTrue(NetworkManager.pushEvent(1, "eyJhIjoxfQ=="))
            assertEquals(1, server.events().size)
            server.status = 500
            assertFalse(NetworkManager.pushEvent(2, "eyJhIjoxfQ=="))
        }
        // Binding and closing a socket leaves a free loopback port, so the connection is refused
        // and pushEvent returns false.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        NetworkManager.setBaseUrl("http://127.0.0.1:$closedPort/")
        assertFalse(NetworkManager.pushEvent(3, "eyJhIjoxfQ=="))
    }
}
