/*
 * Immutable event carrying a status string, an integer pong value, a Bundle and a WebSocket
 * reference, all set in init.
 */
package com.garsavo.opmw.connection

import android.os.Bundle

import com.neovisionaries.ws.client.WebSocket

class WebSocketEvent constructor(status: String, pong: Int, bundle: Bundle, webSocket: WebSocket) {
    val status: String
    val pong: Int
    val bundle: Bundle
    /**
     * Keeps the WebSocket instance itself, so receivers act on that same connection object.
     */
    val webSocket: WebSocket
    init {
        this.status = status
        this.pong = pong
        this.bundle = bundle
        this.webSocket = webSocket
    }
}
