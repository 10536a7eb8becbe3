/*
 * Tests WebSocketService against a MockWebServer bridge: the hello it sends, the session key it
 * keeps, when it reconnects, and how it closes. The service's coroutines run in the test's
 * backgroundScope on virtual time, while socket traffic runs on real threads. For that reason
 * nextSocket alternates runCurrent with short real-time polls.
 */
package com.velvevan.partnerapp.network

import com.google.gson.Gson
import com.velvevan.partnerapp.awaitLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {

    private val server = MockWebServer()
    /**
     * These are filled from MockWebServer's threads, hence blocking queues that the tests poll
     * with timeouts.
     */
    private val sockets = LinkedBlockingQueue<WebSocket>()
    private val received = LinkedBlockingQueue<String>()
    private val closeCodes = LinkedBlockingQueue<Int>()

    @Before
    fun pointAtServer() {
        System.setProperty("osmium.websocket.url", server.url("/tracker/bridge").toString())
    }

    private fun bridge() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = sockets.put(webSocket)
        override fun onMessage(webSocket: WebSocket, text: String) = received.put(text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCodes.put(code)
            // Answering the close completes the handshake, so the app sees the socket closed.
            webSocket.close(code, null)
        }
    })

    @After
    fun stopServer() = server.shutdown()

    /**
     * Index 7, hash h and device ua reappear in the hello JSON asserted below.
     */
    private fun TestScope.openService() =
        WebSocketService(backgroundScope, 7, "h", "ua", Gson()).also { it.initSocketConnection() }

    /** Runs the reconnector on virtual time while waiting, in real time, for the next connection. */
    private fun TestScope.nextSocket(waitMillis: Long = 5000): WebSocket? {
        val end = System.currentTimeMillis() + waitMillis
        while (System.currentTimeMillis() < end) {
            runCurrent()
            sockets.poll(20, MILLISECONDS)?.let { return it }
        }
        return null
    }

    @Test
    fun reconnectsAfterCloseThenAtMostOnceEveryTenSecondsWithTheSessionKey() = runTest {
        server.enqueue(bridge())
        // Responses are served in order: the first connection, a refused reconnection, then a
        // later one that succeeds.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(bridge())
        val service = openService()
        nextSocket()!!.send("key-1")
        assertEquals("""{"index":7,"hash":"h","device":"ua"}""", received.poll(5, SECONDS))
        awaitLog("WS Message text received: key-1")
        service.closeWebsocket()

        // The immediate reconnection is refused; the next waits ten seconds.
        assertNull(nextSocket(1000))
        assertEquals(2, server.requestCount)
        // Ten virtual seconds let the delayed retry run.
        advanceTimeBy(10_000)
        assertNotNull(nextSocket())
        // The new hello carries the key the server sent on the first connection.
        assertEquals("""{"index":7,"hash":"h","device":"ua","session_key":"key-1"}""", received.poll(5, SECONDS))
        service.closeWebsocket()
    }

    @Test
    fun nullTextStopsReconnectingAndCloseSendsNormalClosure() = runTest {
        // A second bridge is queued, so an empty nextSocket below means no attempt was made, not
        // that one was refused.
        repeat(2) { server.enqueue(bridge()) }
        val service = openService()
        nextSocket()!!.send("null")
        awaitLog("WS Message text received: null")
        assertTrue(service.closeWebsocket())
        // 1000 is the WebSocket normal-closure code.
        assertEquals(1000, closeCodes.poll(5, SECONDS))
        advanceTimeBy(30_000)
        assertNull(nextSocket(1000))
    }
}
