/*
 * Holds one poll record as mutable fields with defaults, so it can be filled in field by field;
 * clone returns a shallow copy.
 */
package opux.data

class Poll : Cloneable {
    var create_user: String? = null
    var end_date: String? = null
    var group_id: Int = 0
    var id: Int = 0
    var instance: Boolean = false
    var launch_url: String? = null
    var name: String = ""
    var poll_msg: String? = null
    var poll_status: String? = null
    var session_id: Int = 0
    var start_date: String? = null
    var submit_date: String? = null
    var submitted: Boolean = false
    var test_id: Int = 0
    var user_view_results: Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
