/*
 * Wraps polls under the fixed name "polls", with the Gson field names total_items and clean_push.
 */
package opux.data

import com.google.gson.annotations.SerializedName

class PollData {
    val name: String = "polls"
    val data: MutableList<Poll> = ArrayList()
    @SerializedName("total_items") var totalItems: Int = 0
    @SerializedName("clean_push") var cleanPush: Boolean = false

    constructor()

    constructor(assignments: Collection<Poll>, cleanPush: Boolean) {
        data.addAll(assignments)
        // Set after copying, so it equals the list size.
        totalItems = data.size
        this.cleanPush = cleanPush
    }
}
