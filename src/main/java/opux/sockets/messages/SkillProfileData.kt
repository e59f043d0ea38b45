/*
 * Wraps SkillProfile items as a payload named skillprofile, with their count and a clean-push
 * flag; the list is typed.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

import opux.data.SkillProfile

class SkillProfileData: Payload {

    constructor()

    /**
     * totalItems equals the number of profiles passed, e.g. five profiles give 5.
     */
    constructor(assignments: Collection<SkillProfile>, cleanPush: Boolean) {
        data.addAll(assignments)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "skillprofile"

    val data = mutableListOf<SkillProfile>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
