/*
 * Immutable event pairing an action string with a Long timestamp, both fixed in init.
 */
package com.garsavo.opmw.connection

class TokenRenewalEvent constructor(action: String, timestamp: Long) {
    val action: String
    val timestamp: Long
    init {
        this.action = action
        this.timestamp = timestamp
    }
}
