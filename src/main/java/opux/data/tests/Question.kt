/*
 * Holds one question with its remediation texts, answers and extra params.
 */
package opux.data.tests

class Question {
    var id: Int = 0
    var remediation_correct: String? = null
    var remediation_wrong: String? = null
    var asset_id: Int = 0
    var text: String? = null
    var type: Int = 0
    var answers: List<Answer> = ArrayList()
    /**
     * LinkedHashMap keeps params in insertion order.
     */
    val params: MutableMap<String, String> = LinkedHashMap()
}
