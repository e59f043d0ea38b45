/*
 * Holds one event class with its sequence and duration values and a growable list of sessions
 * whose reference never changes.
 */
package opux.data

import java.util.ArrayList

class EventClass {
    var class_name: String = ""
    var sequence: Int = 0
    var duration: Int = 0
    val sessions: MutableList<EventSession> = ArrayList()
}
