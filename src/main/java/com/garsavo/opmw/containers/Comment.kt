/*
 * Comment record mapped from JSON by Gson; annotated fields read comment_* keys, while userId and
 * activityId use their Kotlin names.
 */
package com.garsavo.opmw.containers

import com.google.gson.annotations.SerializedName

/**
 * Building one in code without an id leaves id at 0.
 */
data class Comment(
    var userId: Int,
    var activityId: Int,
    @SerializedName("comment_user_id") var commentUserId: Int,
    @SerializedName("comment_user_name") var commentUserName: String,
    @SerializedName("comment_date") var date: String,
    @SerializedName("comment_text") var text: String,
    var id: Int=0
) {
}
