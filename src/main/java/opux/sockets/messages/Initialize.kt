/*
 * Holds an initialize message: a monitor flag, a token, and current and new identifiers.
 */
package opux.sockets.messages

class Initialize : Payload {

    var monitor: Boolean = false
    var token: String = ""
    var current_identifier: String = ""
    var new_identifier: String = ""

}
