/*
 * Carries TestSet assignments as a "testset" message payload, with their count and a clean-push
 * flag, in Gson's field names.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

import opux.data.TestSet

class TestsetData: Payload {

    constructor()

    constructor(assignments: Collection<TestSet>, cleanPush: Boolean) {
        data.addAll(assignments)
        // The count is taken after addAll, so it includes any duplicate assignments.
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "testset"

    val data = mutableListOf<TestSet>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
