/*
 * Holds a question after grading: its text, its type, the user's answer, and the graded answers,
 * each with points.
 */
package opux.data.tests

class GradedQuestion {
    var user_correct: Boolean = false
    var graded: Boolean = false
    var id: Int = 0
    var remediation: String? = null
    var text: String? = null
    var type: Int = 0
    var user_answer: Boolean = false
    var user_text: String? = null
    val answers: MutableList<GradedAnswer> = ArrayList()
}
