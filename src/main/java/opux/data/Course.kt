/*
 * Models a course assignment with launch, packaging, SCORM, rating and scheduling data, plus lists
 * of tests, prerequisites and notes and a params map. Its copy constructor builds on the
 * Assignments and BaseAssignment copies, then copies each course field. The lists and the map are
 * refilled rather than reassigned because they are read-only references.
 */
package opux.data

class Course : Assignments {
    var access_ends: String? = null
    var assigned_date: String? = null
    var completed_date: String? = null
    var due_date: String? = null
    var required_time: Boolean = false

    /**
     * These collections are val, so each Course keeps one instance for its whole lifetime; callers
     * change the contents, never the reference.
     */
    val tests: MutableList<Int> = ArrayList()

    val test_info: MutableList<Any> = ArrayList()

    val prerequisites: MutableList<Prerequisite> = ArrayList()

    /**
     * LinkedHashMap keeps insertion order, so iterating params yields keys in the order they were
     * put; for example, putting a then b gives a, b.
     */
    val params: MutableMap<String, String> = LinkedHashMap()

    val notes: MutableList<Note> = ArrayList()

    var language: String? = null
    var attest_id: Int = 0
    var attest_msg: String? = null
    var duration: Int = 0
    var duration_secs: Int = 0
    var course_type: String? = null
    var mobile: Boolean = false
    var wifi_only: Boolean = false
    var wap: Boolean = false
    var linked_forum: Int = 0
    var zip_filesize: Long = 0
    var zip_hash: String? = null
    var mobile_sync: Boolean = false
    var approved: Boolean = false
    var optional: Boolean = false
    var avail_end: String? = null
    var user_rating: Boolean = false
    var rating: Double = 0.0
    var rating_user: Int = 0
    var likes: Int = 0
    var user_like: String? = null
    var xapi_launch_url: String? = null
    var custom1: String? = null
    var custom2: String? = null
    var custom3: String? = null
    var custom4: String? = null
    var custom5: String? = null
    var custom6: String? = null
    var custom7: String? = null
    var custom8: String? = null
    var custom9: String? = null
    var custom10: String? = null

    var scorm: Boolean = false
    var scorm_version: String? = null

    var user_name:String? = null
    var cust_id:Int = 0
    var user_id:Int = 0
    var scorm_course_id:String? = null
    var lms_finish_close: Boolean = false
    /**
     * Unlike the collections above, this is a var holding a read-only List, so a copy shares it by
     * reference.
     */
    var scos: List<ScormSco>? = null

    constructor()

    /**
     * super copies the Assignments and BaseAssignment fields first. The copy gets its own
     * lists and params map, so adding or removing entries later leaves the source
     * untouched. The Prerequisite objects themselves are shared.
     */
    constructor(course: Course) : super(course){

        //Initiating the variables with the data from the copy of the object that has been recieved
        language  = course.language
        attest_id   = course.attest_id
        attest_msg  = course.attest_msg
        duration   = course.duration
        duration_secs   = course.duration_secs
        course_type   = course.course_type
        mobile   = course.mobile
        wifi_only   = course.wifi_only
        wap   = course.wap
        linked_forum   = course.linked_forum
        zip_filesize   = course.zip_filesize
        zip_hash   = course.zip_hash
        mobile_sync   = course.mobile_sync
        approved   = course.approved
        optional   = course.optional
        avail_end   = course.avail_end
        user_rating   = course.user_rating
        rating   = course.rating
        rating_user   = course.rating_user
        likes   = course.likes
        user_like   = course.user_like
        // This works because property initializers run before this constructor body: prerequisites
        // is already an empty ArrayList, so addAll reproduces the source's order.
        prerequisites.addAll(course.prerequisites)
        xapi_launch_url = course.xapi_launch_url
        custom1   = course.custom1
        custom2   = course.custom2
        custom3   = course.custom3
        custom4   = course.custom4
        custom5   = course.custom5
        custom6   = course.custom6
        custom7   = course.custom7
        custom8   = course.custom8
        custom9   = course.custom9
        custom10 = course.custom10
        // putAll into the fresh map copies entries in the source's iteration order, and with an
        // empty target no key can collide.
        params.putAll(course.params)
        tests.addAll(course.tests)
        test_info.addAll(course.test_info)
        notes.addAll(course.notes)
        access_ends = course.access_ends
        assigned_date = course.assigned_date
        completed_date = course.completed_date
        due_date = course.due_date
        required_time = course.required_time
        scorm = course.scorm
        scorm_version = course.scorm_version
        user_name = course.user_name
        cust_id = course.cust_id
        user_id = course.user_id
        scorm_course_id = course.scorm_course_id
        lms_finish_close = course.lms_finish_close
        // scos is assigned, not copied: the copy and the source point to the same list, unlike
        // tests or notes.
        scos = course.scos
    }

}
