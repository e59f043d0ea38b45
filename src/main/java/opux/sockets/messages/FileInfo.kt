/*
 * Describes one file as a Gson payload, mapping its camel-case fields to snake_case JSON keys;
 * extra and progress default to empty and zero.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

data class FileInfo (
    @SerializedName("file_name")
    var fileName: String,
    @SerializedName("object_type")
    var objectType: String,
    @SerializedName("object_id")
    var objectId: Int,
    @SerializedName("file_size")
    var fileSize: Int,
    var hash: String,
    var extra: String = "",
    var progress: Int = 0
): Payload
