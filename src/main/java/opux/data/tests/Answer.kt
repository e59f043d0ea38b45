/*
 * Holds one answer choice with its id, text and correctness, built either empty or from all three
 * values.
 */
package opux.data.tests

class Answer {
    var text: String = ""
    var id: Int = 0
    var correct: Boolean = false

    constructor()

    constructor(id: Int, correct: Boolean, text: String) {
        this.id = id
        this.correct = correct
        this.text = text
    }
}
