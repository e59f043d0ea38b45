/*
 * Describes an AutomationTask of the fixed type "TakeTestTask" for one test id.
 */
package opux.data

class TakeTestTask : AutomationTask {
    val type: String = "TakeTestTask"
    var testId: Int = 0
}
