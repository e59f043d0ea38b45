/*
 * Wraps hierarchy nodes with a name and a flag read from the Gson key clean_push.
 */
package opux.data.hierarchy

import com.google.gson.annotations.SerializedName

class HierarchyData {
    val data: MutableList<HierarchyNode> = ArrayList()
    @SerializedName("clean_push") var cleanPush: Boolean = false
    var name: String? = null
}
