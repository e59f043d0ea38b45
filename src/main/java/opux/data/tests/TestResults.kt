package opux.data.tests

/**
 * Used to Store Test Results.
 */
class TestResults {

    // Results Metadata
    var results_display: Int = 0
    var passing_score: Int = 0
    var test_type: String = ""
    var name: String = ""
    var user_attempt: Int = 0

    // Results Score
    var number_graded: Int = 0
    /**
     * Counts start at zero, so an unscored result reads as zero graded and zero correct.
     */
    var number_correct: Int = 0
    var test_score: Int = 0
    var test_sco_status: Int = 0

    // Results Questions
    val questions: MutableList<Any> = mutableListOf()
}
