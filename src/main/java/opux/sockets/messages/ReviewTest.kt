/*
 * Identifies a test by object type, object id and test id, and renders them as one key.
 */
package opux.sockets.messages

class ReviewTest: Payload {

    constructor()

    constructor(objectType: String, object_id: Int, test_id: Int) {
        this.object_type = objectType
        this.object_id = object_id
        this.test_id = test_id
    }

    var object_type: String = ""
    var object_id: Int = 0
    var test_id: Int = 0

    /**
     * Joins the three fields with underscores, e.g. type "quiz" with ids 4 and 9 gives quiz_4_9.
     */
    override fun toString(): String {
        return "${object_type}_${object_id}_${test_id}"
    }
}
