/*
 * Holds a test set assignment on top of Assignments: its test ids and info, prerequisites,
 * attestation, duration, approval and optional flags, visibility, parameters, dates and five
 * custom fields. The copy constructor builds an independent instance by assigning the plain fields
 * and filling its own lists and map from the source's containers.
 */
package opux.data

class TestSet : Assignments {

    /**
     * Test ids as plain integers; test_info below holds untyped entries in a separate list.
     */
    val tests: MutableList<Int> = mutableListOf()
    val test_info: MutableList<Any> = mutableListOf()
    val prerequisites: MutableList<Prerequisite> = mutableListOf()
    var language: String? = null
    var attest_id: Int = 0
    var attest_msg: String? = null
    var duration: Int = 0
    var approved: Boolean = false
    var optional: Boolean = false
    var avail_end: String? = null

    /**
     * Unlike the other string fields, visible starts as an empty string rather than null.
     */
    var visible: String = ""
    val params: MutableMap<String, String> = LinkedHashMap()
    var access_ends: String? = null
    var due_date: String? = null
    var assigned_date: String? = null
    var completed_date: String? = null

    var custom1: String? = null
    var custom2: String? = null
    var custom3: String? = null
    var custom4: String? = null
    var custom5: String? = null

    /**
     * Empty default Constructor.
     */
    constructor() : super()

    /**
     * Copy a TestSet reference.
     *
     * @param testSet Object to copy.
     */
    constructor(testSet: TestSet): super(testSet) {
        // Plain fields are assigned; the lists and map are val and already created, so they are
        // filled instead of replaced.
        language = testSet.language
        attest_id = testSet.attest_id
        attest_msg = testSet.attest_msg
        duration = testSet.duration
        // The new list is separate but holds the same Prerequisite objects, so changing one
        // through either copy is seen by both.
        prerequisites.addAll(testSet.prerequisites)
        approved = testSet.approved
        optional = testSet.optional
        avail_end = testSet.avail_end
        visible = testSet.visible
        custom1 = testSet.custom1
        custom2 = testSet.custom2
        custom3 = testSet.custom3
        custom4 = testSet.custom4
        custom5 = testSet.custom5
        // putAll copies the entries into this LinkedHashMap in the source's iteration order.
        params.putAll(testSet.params)
        tests.addAll(testSet.tests)
        test_info.addAll(testSet.test_info)
        due_date = testSet.due_date
        assigned_date = testSet.assigned_date
        completed_date = testSet.completed_date
        access_ends = testSet.access_ends
    }
}
