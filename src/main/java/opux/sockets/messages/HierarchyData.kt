/*
 * Wraps HierarchyNode items as a payload named hierarchies, with their count and a clean-push
 * flag; unlike the forum and game payloads, the list is typed.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

import opux.data.hierarchy.HierarchyNode

class HierarchyData: Payload {

    constructor()

    /**
     * totalItems equals the number of nodes passed, e.g. three nodes give 3.
     */
    constructor(hierarchies: Collection<HierarchyNode>, cleanPush: Boolean) {
        data.addAll(hierarchies)
        totalItems = data.size
        this.cleanPush = cleanPush
    }

    val name: String = "hierarchies"

    val data = mutableListOf<HierarchyNode>()

    @SerializedName("total_items")
    var totalItems = 0

    @SerializedName("clean_push")
    var cleanPush = false
}
