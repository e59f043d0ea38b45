/*
 * Holds a pong result: mutable status text, an integer pong value, and its WebSocket.
 */
package com.garsavo.opmw.connection

import com.neovisionaries.ws.client.WebSocket

class WebSocketPongEvent(var status: String, val pong:Int, val webSocket: WebSocket) {
}
