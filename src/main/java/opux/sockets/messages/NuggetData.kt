/*
 * Wraps Nugget items as a payload named nugget, with their count and a clean-push flag; the list
 * is typed to Nugget.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

import opux.data.Nugget

class NuggetData: Payload {

    constructor()

    /**
     * totalItems matches the size of the passed collection, duplicates included.
     */
    constructor(assignments: Collection<Nugget>, cleanPush: Boolean) {
        data.addAll(assignments)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "nugget"

    val data = mutableListOf<Nugget>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
