/*
 * Sealed states for a socket's lifecycle; Closing and Closed carry a close code, and Error carries
 * the throwable.
 */
package com.velvevan.partnerapp.network.entity

sealed class WebSocketState {

    class Opened : WebSocketState()

    class ReceiveMessage(val message: String) : WebSocketState()

    class Closing(val code: Int) : WebSocketState()

    class Closed(val code: Int) : WebSocketState()

    class Error(val t: Throwable) : WebSocketState()
}
