/*
 * Extends the base assignment record with description, status, game score and image fields, and
 * can be cloned field by field.
 */
package opux.data

open class Assignments : BaseAssignment {

    var description: String? = null
    var status: Int = 0
    var game_score_type: String? = null
    var game_score: Int = 0
    var image: String? = null
    var image_size: Long = 0

    constructor()

    /**
     * super copies the base fields before these six assignments run.
     */
    constructor(assignments: Assignments) : super(assignments){
        description   = assignments.description
        status        = assignments.status
        game_score_type  = assignments.game_score_type
        game_score       = assignments.game_score
        image  = assignments.image
        image_size   = assignments.image_size
    }

}
