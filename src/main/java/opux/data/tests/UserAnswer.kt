/*
 * Pairs an id with the user's answer, held as nullable text.
 */
package opux.data.tests

class UserAnswer {
    var id: Int = 0
    var user_answer: String? = null
}
