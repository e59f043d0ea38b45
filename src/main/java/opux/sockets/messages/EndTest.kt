/*
 * Identifies a test to end by object type, object id and test id.
 */
package opux.sockets.messages

class EndTest : Payload {

    var object_type: String = ""
    var object_id: Int = 0
    var test_id: Int = 0

    constructor()

    constructor(objectType: String, object_id: Int, test_id: Int) {
        this.object_type = objectType
        this.object_id = object_id
        this.test_id = test_id
    }

    /**
     * For example, "course", 3 and 7 give "course_3_7".
     */
    override fun toString(): String {
        return object_type + "_" + object_id + "_" + test_id
    }
}
