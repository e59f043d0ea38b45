/*
 * Holds one test: its questions, its settings such as timing, retakes and presentation, its status
 * and last score, and extra string params.
 */
package opux.data.tests

class Test {
    val questions: MutableList<Question> = ArrayList()
    var attempts: Int = 0
    var description: String? = null
    var last_score: Float = 0f
    var max_time: Int = 0
    var name: String? = null
    var question_presentation: String? = null
    var require_answers: Boolean = false
    var restarts: Int = 0
    var results_display: Int = 0
    var retakes: Int = 0
    var select_number: Int = 0
    var status: Int = 0
    var test_type: String? = null
    var id: Int = 0
    /**
     * LinkedHashMap keeps keys in insertion order.
     */
    val params: MutableMap<String, String> = LinkedHashMap()
}
