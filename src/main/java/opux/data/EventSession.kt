/*
 * Holds one event session's schedule, location, seats, audience and instructor data as mutable
 * fields with non-null defaults, so unset values read as 0, false or an empty string rather than
 * null.
 */
package opux.data

class EventSession {
    var class_id: Int = 0
    var event_id: Int = 0
    var location_id: Int = 0
    var seats_available: Int = 0
    var session_id: Int = 0
    var session_started: Boolean = false
    var session_title: String = ""
    var session_date: String = ""
    var session_duration: String = ""
    var session_end: String = ""
    var location: String = ""
    var location_info: String = ""
    var audience_field: String = ""
    var audience_value: String = ""
    var timezone: String = ""
    var custom1: String = ""
    var custom2: String = ""
    var custom3: String = ""
    var custom4: String = ""
    var custom5: String = ""
    val instructors: MutableList<EventInstructor> = mutableListOf()
    var session_status: String = ""
    /**
     * Each linked session carries its own linked_sessions list, so sessions can nest to any depth.
     */
    var linked_sessions: MutableList<EventSession> = mutableListOf()
}
