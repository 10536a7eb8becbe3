/*
 * Keeps a tracking WebSocket open, reports its life-cycle events through a channel and reconnects
 * after failures. initSocketConnection opens a socket unless one is marked connected, starts the
 * reconnector and returns the data channel that callers read states from. Listener callbacks
 * update the shared connection flag and session key and push states to the data channel. Close and
 * failure events also go to a second channel, which the reconnector coroutine drains by calling
 * initSocketConnection again. The hello sent on open carries the last session key, and sendMessage
 * sends nothing until a key has arrived.
 */
package com.velvevan.partnerapp.network

import android.util.Log
import com.velvevan.partnerapp.network.entity.DataSocketHelloMessage
import com.velvevan.partnerapp.network.entity.DataWebsocketMessage
import com.velvevan.partnerapp.network.entity.WebSocketState
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class WebSocketService(
    private val scope: CoroutineScope,
    private val installIndex: Int,
    private val hash: String,
    private val userAgent: String,
    private val gson: Gson
) {

    companion object {
        const val OSMIUM_WEBSOCKET_URL = "wss://partner-api.example/tracker/bridge"
    }

    private var reconnectorJob: Job? = null
    private var socket: WebSocket? = null
    /**
     * Holds the last text message from the server other than "null"; it is echoed in the hello on
     * reconnect and gates sendMessage.
     */
    private var sessionKey: AtomicReference<String?> = AtomicReference(null)
    private var isConnected: AtomicBoolean = AtomicBoolean(false)
    /**
     * Both channels are unlimited, so trySend from listener callbacks doesn't fail for lack of
     * room; reconnectorChannel only ever receives Closed and Error states.
     */
    private var reconnectorChannel: Channel<WebSocketState> = Channel(Channel.UNLIMITED)
    private var dataChannel: Channel<WebSocketState> = Channel(Channel.UNLIMITED)

    private fun getOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

    private fun getHelloMessage(): DataSocketHelloMessage =
        DataSocketHelloMessage(
            index = installIndex,
            hash = hash,
            userAgent = userAgent,
            sessionKey = sessionKey.get()
        )


    fun initSocketConnection(): ReceiveChannel<WebSocketState> {

        Log.d("PartnerApp", "WS start session. Current: $socket")
        // Skips opening a second socket while one is marked connected, but the reconnector is
        // still checked and started below.
        if (!isConnected.get()) {
            val client = getOkHttpClient()
            socket = client.newWebSocket(
                Request.Builder()
                    .url(System.getProperty("osmium.websocket.url", OSMIUM_WEBSOCKET_URL))
                    .build(), OsmiumWebSocketListener()
            )
            // Each call builds a fresh client; shutting down its executor stops it from accepting
            // new tasks once this connection is queued.
            client.dispatcher.executorService.shutdown()
        }
        initSocketReConnector()
        return dataChannel
    }

    /**
     * Code 1000 is a normal close, and the onClosed that follows still feeds the reconnector.
     * Returns false when no socket exists.
     */
    fun closeWebsocket() = socket?.close(1000, "That's all") ?: false

    private inner class OsmiumWebSocketListener : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(gson.toJson(getHelloMessage()))
            val channelResponse = dataChannel.trySend(WebSocketState.Opened())
            isConnected.set(true)
            Log.d(
                "PartnerApp",
                "WS Opened. Send Hello: ${getHelloMessage()}. Channel response: ${channelResponse.isSuccess}"
            )
            super.onOpen(webSocket, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // A literal "null" text stops reconnecting by cancelling the reconnector job; the
            // session key and the data channel are left as they were.
            if (text == "null") {
                reconnectorJob?.cancel()
                Log.d("PartnerApp", "WS Message text received: null. Need close session")
            } else {
                sessionKey.set(text)
                val channelResponse = dataChannel.trySend(WebSocketState.ReceiveMessage(text))
                Log.d(
                    "PartnerApp",
                    "WS Message text received: $text. Channel response: ${channelResponse.isSuccess}"
                )
            }
            super.onMessage(webSocket, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val channelResponse = dataChannel.trySend(WebSocketState.ReceiveMessage(bytes.toString()))
            Log.d("PartnerApp", "WS Message bytes received: $bytes. Channel response: ${channelResponse.isSuccess}")
            super.onMessage(webSocket, bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            val channelResponse = dataChannel.trySend(WebSocketState.Closing(code))
            isConnected.set(false)
            Log.d("PartnerApp", "WS Closing. Channel response: ${channelResponse.isSuccess}")
            super.onClosing(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            val channelResponse = dataChannel.trySend(WebSocketState.Closed(code))
            // Only onClosed and onFailure feed the reconnector; onClosing only clears the
            // connected flag.
            reconnectorChannel.trySend(WebSocketState.Closed(code))
            isConnected.set(false)
            Log.d("PartnerApp", "WS Closed. Channel response: ${channelResponse.isSuccess}")
            super.onClosed(webSocket, code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val channelResponse = dataChannel.trySend(WebSocketState.Error(t))
            reconnectorChannel.trySend(WebSocketState.Error(t))
            isConnected.set(false)
            Log.d(
                "PartnerApp",
                "WS Failure: $t. Channel success: ${channelResponse.isSuccess}. Connection: ${isConnected.get()}"
            )
            super.onFailure(webSocket, t, response)
        }
    }

    fun sendMessage(message: DataWebsocketMessage): Boolean {
        // Messages are refused until the server has sent a session key, even if the socket is
        // already open.
        return if (sessionKey.get() != null) {
            val isSend = socket?.send(gson.toJson(message)) ?: false
            Log.d("PartnerApp", "Is send: $isSend")
            isSend
        } else {
            Log.d("PartnerApp", "Send fail. Session key: ${sessionKey.get()}")
            false
        }
    }

    // Reconnects on error or close, at most once every 10 seconds
    private fun initSocketReConnector() {
        // When this is called from inside the running reconnector, the check stops it from
        // launching a second job.
        if (reconnectorJob?.isActive != true) {
            Log.d("PartnerApp", "Init socket reconnector")
            reconnectorJob = scope.launch {
                reconnectorChannel.consumeEach {
                    Log.d("PartnerApp", "Reconnector trigger ${it::class.java.simpleName}")
                    if (it is WebSocketState.Error || it is WebSocketState.Closed) {
                        initSocketConnection()
                    }
                    // The delay runs after each event, so events queued meanwhile wait; for
                    // example, two failures 1 s apart give reconnect attempts at 0 s and about 10
                    // s.
                    delay(10000)
                }
            }
        }
    }
}
