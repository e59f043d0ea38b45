/*
 * Carries one answer to a test question, naming the object, test and question along with the
 * chosen answers.
 */
package opux.sockets.messages

class AnswerQuestion : Payload {

    var object_type: String = ""
    var object_id: Int = 0
    var test_id: Int = 0
    var question_id: Int = 0
    var answers: MutableList<Any> = mutableListOf()

    constructor()

    constructor(objectType: String, object_id: Int, test_id: Int, question_id: Int, answers: MutableList<Any>) {
        this.object_type = objectType
        this.object_id = object_id
        this.test_id = test_id
        this.question_id = question_id
        // The caller's list is stored as is, not copied.
        this.answers = answers
    }

    /**
     * For example, "quiz", 5 and 12 give "quiz_5_12"; question_id and answers are left out.
     */
    override fun toString(): String {
        return object_type + "_" + object_id + "_" + test_id
    }
}
