/*
 * Models a nugget assignment: asset and alternate file details, page type, scheduling, rating and
 * custom fields, plus its own tests, prerequisites, notes and params. The copy constructor first
 * delegates to the Assignments copy, which delegates to BaseAssignment, and then copies each
 * nugget field.
 */
package opux.data

class Nugget : Assignments {
    var access_ends: String? = null
    var alt_filename: String? = null
    var alt_filesize: Long = 0
    var alt_hash: String? = null
    var alt_locker_id: Int = 0
    var approved: Boolean = false
    var assigned_date: String? = null
    var completed_date: String? = null
    var due_date: String? = null
    var optional: Boolean = false
    var required_time: Boolean = false
    /**
     * Each collection is a val created empty for each instance, so a copy gets its own list or map
     * and fills it through addAll or putAll.
     */
    val tests: MutableList<Int> = ArrayList()

    val test_info: MutableList<Any> = ArrayList()

    val prerequisites: MutableList<Prerequisite> = ArrayList()
    val params: MutableMap<String, String> = LinkedHashMap()

    val notes: MutableList<Note> = ArrayList()
    var language: String? = null
    var attest_id: Int = 0
    var attest_msg: String? = null
    var duration: Int = 0
    var duration_secs: Int = 0
    var wifi_only: Boolean = false
    var linked_forum: Int = 0
    var asset_filename: String? = null
    var asset_hash: String? = null
    var asset_filesize: Long = 0
    var asset_version: Int = 0
    var page_type: String? = null
    var type: String? = null
    var mobile_sync: Boolean = false
    var avail_end: String? = null
    var user_rating: Boolean = false
    var rating: Double = 0.0
    var rating_user: Int = 0
    var likes: Int = 0
    var user_like: String? = null
    var custom1: String? = null
    var custom2: String? = null
    var custom3: String? = null
    var custom4: String? = null
    var custom5: String? = null

    constructor()

    /**
     * Only the containers are new: the entries of prerequisites, notes and test_info are the same
     * object references as in the source.
     */
    constructor(nugget: Nugget) : super(nugget){
        access_ends   = nugget.access_ends
        alt_filename   = nugget.alt_filename
        alt_filesize   = nugget.alt_filesize
        alt_hash   = nugget.alt_hash
        alt_locker_id   = nugget.alt_locker_id
        approved   = nugget.approved
        assigned_date   = nugget.assigned_date
        completed_date   = nugget.completed_date
        due_date   = nugget.due_date
        optional   = nugget.optional
        required_time   = nugget.required_time
        language  = nugget.language
        attest_id   = nugget.attest_id
        attest_msg  = nugget.attest_msg
        duration   = nugget.duration
        duration_secs   = nugget.duration_secs
        wifi_only   = nugget.wifi_only
        linked_forum   = nugget.linked_forum
        asset_filename   = nugget.asset_filename
        asset_hash   = nugget.asset_hash
        asset_filesize   = nugget.asset_filesize
        asset_version   = nugget.asset_version
        page_type   = nugget.page_type
        type   = nugget.type
        mobile_sync   = nugget.mobile_sync
        avail_end   = nugget.avail_end
        user_rating   = nugget.user_rating
        rating   = nugget.rating
        rating_user   = nugget.rating_user
        likes   = nugget.likes
        user_like   = nugget.user_like

        // This runs after the property initializers, so the target lists are empty and keep the
        // source order; for example, tests [4, 9] become [4, 9].
        prerequisites.addAll(nugget.prerequisites)
        tests.addAll(nugget.tests)
        test_info.addAll(nugget.test_info)
        // The target map is a LinkedHashMap, so the copied params keep the source's key order.
        params.putAll(nugget.params)
        notes.addAll(nugget.notes)

        custom1   = nugget.custom1
        custom2   = nugget.custom2
        custom3   = nugget.custom3
        custom4   = nugget.custom4
        custom5   = nugget.custom5
    }

}
