package opux.sockets.messages

import com.google.gson.annotations.SerializedName

/**
 * Class to Represent a Deletion.
 */
class Deletion(@SerializedName("object_type") var objectType: String, @SerializedName("object_id") var objectId: Int) //Deleted Item ID
