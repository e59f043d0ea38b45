package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class AnnouncementData : Payload {

    val name: String
    val data: MutableList<Any>

    @SerializedName("total_items") var totalItems: Int = 0
    @SerializedName("clean_push") var cleanPush: Boolean = false

    /**
     * Default Constructor - Initialise into default state.
     */
    constructor() {
        // The no-argument form leaves totalItems at 0 and cleanPush false, matching the empty
        // list.
        name = "announcement"
        data = mutableListOf()
    }

    /**
     * Construct with Data to Load.
     *
     * @param assignments Assignments to Include in Create Payload.
     */
    constructor(assignments: MutableCollection<Any>, cleanPush: Boolean) {
        name = "announcement"
        data = mutableListOf()
        data.addAll(assignments)
        // totalItems is set once here, so later changes to data leave it unchanged.
        totalItems = data.size
        this.cleanPush = cleanPush
    }
}
