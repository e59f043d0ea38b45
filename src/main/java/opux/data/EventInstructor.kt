/*
 * Holds one event instructor's id, name and extra text, defaulting to zero and empty strings.
 */
package opux.data

class EventInstructor {
    var instructor_id: Int = 0
    var instructor_name: String = ""
    var instructor_extra: String = ""
}
