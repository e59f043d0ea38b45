/*
 * Wraps poll items as a payload named poll, with their count and a clean-push flag.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class PollData: Payload {

    constructor()

    /**
     * cleanPush has no default here, and totalItems is set from the list size after the add.
     */
    constructor(assignments: Collection<Any>, cleanPush: Boolean) {
        data.addAll(assignments)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "poll"

    val data = mutableListOf<Any>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
