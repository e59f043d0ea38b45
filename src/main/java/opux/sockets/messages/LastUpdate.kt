/*
 * Pairs a type string with a lastUpdate value, which is written under the last_update key.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class LastUpdate : Payload {
    /**
     * Leaves type empty and lastUpdate at zero.
     */
    constructor()

    constructor(type: String, lastUpdate: Long) {
        this.type = type
        this.lastUpdate = lastUpdate
    }

    var type: String = ""

    @SerializedName("last_update")
    var lastUpdate: Long = 0

}
