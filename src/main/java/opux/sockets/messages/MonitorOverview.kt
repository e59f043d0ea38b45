/*
 * A payload holding a mutable list of UserOverview entries, which starts empty.
 */
package opux.sockets.messages

class MonitorOverview: Payload {

    var users: MutableList<UserOverview> = mutableListOf<UserOverview>()
}
