/*
 * Holds one forum post with its author, like count, approval flags and attachment fields, filled
 * by Gson.
 */
package opux.data

import com.google.gson.annotations.SerializedName

class ForumPost {
    var allow_replies: Boolean = false
    var approved: Boolean = false
    var edit: Boolean = false

    /**
     * SerializedName maps each snake_case JSON key onto a camelCase property; the other fields
     * already match their JSON names.
     */
    @SerializedName("forum_id")
    var forumId: Int = 0

    var id: Int = 0
    var likes: Int = 0

    @SerializedName("parent_id")
    var parentId: Int = 0

    @SerializedName("user_id")
    var userId: Int = 0

    var user_liked: Boolean = false

    @SerializedName("user_name")
    var userName: String = ""

    var profile_image: String = ""
    var post_date: String = ""
    var content: String = ""
    var file: String = ""
    var file_type: String = "none"
}
