/*
 * Wraps game items as a payload named games, with their count and a clean-push flag.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class GameData: Payload {

    constructor()

    /**
     * Unlike ForumData, cleanPush has no default here, so each caller must pass it.
     */
    constructor(assignments: Collection<Any>, cleanPush: Boolean) {
        data.addAll(assignments)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "games"

    val data = mutableListOf<Any>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
