package com.garsavo.opmw.connection

/**
 * Asks the sync service to "connect" or "disconnect" the live socket.
 */
class WebSocketInitializeEvent constructor(action: String) {
    val action: String
    init {
        this.action = action
    }
}
