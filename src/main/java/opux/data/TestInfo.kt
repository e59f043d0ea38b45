/*
 * Holds one test's status, score and counters, each starting at zero or empty.
 */
package opux.data

class TestInfo {
    var test_id: Int = 0
    var sco_status: Int = 0
    var score: Float = 0f
    var user_retakes: Int = 0
    var user_restarts: Int = 0
    var object_id: Int = 0
    var object_type: String = ""
    var max_time: Int = 0
    var attempts: Int = 0
}
