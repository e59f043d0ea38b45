/*
 * Wraps notification items as a payload named notification, with their count and a clean-push
 * flag.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class NotificationData: Payload {

    constructor()

    /**
     * totalItems is taken from data.size after the add, so two items give 2.
     */
    constructor(assignments: Collection<Any>, cleanPush: Boolean) {
        data.addAll(assignments)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "notification"

    val data = mutableListOf<Any>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
