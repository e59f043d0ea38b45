package opux.sockets.messages

import com.google.gson.annotations.SerializedName

/**
 * One user in a MonitorOverview, with the socket state of each of the user's devices.
 */
class UserOverview {

    @SerializedName("user_id")
    var userId: Int = 0

    var devices: MutableList<UserDevice> = mutableListOf<UserDevice>()
}
