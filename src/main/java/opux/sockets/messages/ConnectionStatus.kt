/*
 * Reports a connection status from the enum below, with a wait time that Gson writes as wait_time
 * and that starts at zero.
 */
package opux.sockets.messages

import com.google.gson.annotations.SerializedName

class ConnectionStatus(var code: StatusCode) : Payload {

    @SerializedName("wait_time") var waitTime: Long = 0

    enum class StatusCode {
        Error,
        Ready,
        Blacklisted,
        OutOfHours,
        ServerBusy,
        InvalidLogin
    }
}
