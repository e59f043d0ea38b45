/*
 * Wraps a list of forum items as a payload named forums, with their count and a clean-push flag.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class ForumData: Payload {

    constructor()

    /**
     * totalItems is read from data.size after the add, so it counts every element passed,
     * duplicates included.
     */
    constructor(hierarchies: Collection<Any>, cleanPush: Boolean = false) {
        data.addAll(hierarchies)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "forums"

    val data = mutableListOf<Any>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
