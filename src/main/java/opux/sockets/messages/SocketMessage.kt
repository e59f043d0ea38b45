/*
 * Envelopes any Payload with a type tag and a lastUpdate value for socket transport.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class SocketMessage(payload: Payload?, @SerializedName("last_update")
val lastUpdate: Long = 0) {

    var message_type: String = "unknown"

    /**
     * The init block reads the constructor parameter, not the payload property. The tag is the
     * payload class's simple name, e.g. ForumData, and it stays unknown when the payload is null.
     */
    init {
        if (payload != null) {
            this.message_type = payload::class.java.simpleName
        }
    }

    var payload: Payload? = payload
}
