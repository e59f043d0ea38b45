/*
 * Holds an update timestamp, sent under the JSON key last_update, and a type.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class ConfirmLastUpdate : Payload {

    @SerializedName("last_update") var lastUpdate: Long = 0
    var type: String = ""
}
