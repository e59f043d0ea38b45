/*
 * Event with a status string and an integer pong, where only status can be changed after
 * construction.
 */
package com.garsavo.opmw.connection

class WebSocketLocalEvent constructor(status: String, pong: Int) {
    var status: String
    val pong: Int
    init {
        this.status = status
        this.pong = pong
    }
}
