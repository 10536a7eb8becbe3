// Stand-in for the partner API server (https://partner-api.example), which can't be reached from
// here: POST /track, POST /trackError and the GET /tracker/bridge WebSocket, served on a loopback
// port by okhttp's mockwebserver. It prints what it receives and keeps those lines in `received`.
package partnerapi

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers /track with the given index, or the next free one, and [pageUrl].
 */
class PartnerApiServer(private val pageUrl: String) : Dispatcher() {

    private val server = MockWebServer().also { it.dispatcher = this }
    private val indices = mutableSetOf<Int>()
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Starts on a loopback port and points the app's settings (osmium.api.url and
     * osmium.websocket.url) at it.
     */
    fun start() {
        server.start(InetAddress.getLoopbackAddress(), 0)
        System.setProperty("osmium.api.url", server.url("/").toString())
        System.setProperty("osmium.websocket.url", "ws://${server.hostName}:${server.port}/tracker/bridge")
    }

    fun stop() = server.shutdown()

    private fun log(line: String) {
        println("partner-api received: $line")
        received += line
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        log("${request.method} ${url.encodedPath} hash=${request.getHeader("hash")} User-Agent=${request.getHeader("User-Agent")}")
        return when (url.encodedPath) {
            "/track" -> track(url.queryParameter("install_index")?.toInt())
            "/trackError" -> MockResponse().also { log("trackError ${request.body.readUtf8()}") }
            "/tracker/bridge" -> MockResponse().withWebSocketUpgrade(Bridge())
            else -> MockResponse().setResponseCode(404)
        }
    }

    @Synchronized
    private fun track(given: Int?): MockResponse {
        val index = given ?: ((indices.maxOrNull() ?: 0) + 1)
        indices += index
        log("track install_index=$given, answered index $index")
        return MockResponse().setBody(Gson().toJson(mapOf("index" to index, "url" to pageUrl)))
    }

    private inner class Bridge : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = log("bridge opened")

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            if (message.has("hash")) {
                log("hello $text")
                webSocket.send(UUID.randomUUID().toString())
            } else {
                log("${message.get("incoming")?.asString} $text")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log("bridge closing $code")
            webSocket.close(code, null)
        }
    }
}
