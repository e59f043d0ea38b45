/*
 * Holds one answer after grading, with its points and whether it was correct.
 */
package opux.data.tests

class GradedAnswer {
    var points: Int = 0
    var correct_answer: Boolean = false
    var text: String? = null
}
