/*
 * Holds one activity record as mutable properties on top of BaseAssignment, with nullable strings
 * and zeroed numbers as defaults. The no-argument constructor gives an empty record that is filled
 * in one field at a time. The copy constructor duplicates every property of an existing Activity,
 * so the copy's collections can be resized or reordered without touching the source's.
 */
package opux.data

import java.util.ArrayList
import java.util.LinkedHashMap

class Activity: BaseAssignment {
    var description: String? = null
    var closure: String? = null
    var date_due: String? = null
    var duration: Int = 0
    var duration_secs: Int = 0
    var activity_type: String? = null

    var upload_file: String? = null
    var category_code: Int = 0
    var game_score_type: String? = null
    var game_score: Int = 0
    var image: String? = null
    var image_size: Long = 0
    var linked_forum: Int = 0
    /**
     * The reference is fixed, so callers change links by adding or removing entries, never by
     * reassigning the list.
     */
    val links: MutableList<ActivityLink> = ArrayList()
    var activity_comment: String? = null
    var custom1: String? = null
    var custom2: String? = null
    var custom3: String? = null
    var custom4: String? = null
    var custom5: String? = null
    /**
     * LinkedHashMap keeps entries in insertion order, so iterating params returns them in the
     * order they were put.
     */
    val params: MutableMap<String, String> = LinkedHashMap()
    var status: String? = null
    var updated: String? = null
    val notes: MutableList<Note> = ArrayList()
    var likes: Int = 0
    var user_like: String? = null
    var activity_action: String? = null
    var board_id: Int = 0

    constructor()

    /**
     * Copy constructor. links, params and notes get new containers, but the ActivityLink and Note
     * objects are shared with the source.
     */
    constructor(activity: Activity) : super(activity) {
        this.description = activity.description
        this.closure = activity.closure
        this.date_due = activity.date_due
        this.duration = activity.duration
        this.duration_secs = activity.duration_secs
        this.activity_type = activity.activity_type
        this.upload_file = activity.upload_file
        this.category_code = activity.category_code
        this.game_score_type = activity.game_score_type
        this.game_score = activity.game_score
        this.image = activity.image
        this.image_size = activity.image_size
        this.linked_forum = activity.linked_forum
        this.links.addAll(activity.links)
        this.custom1 = activity.custom1
        this.custom2 = activity.custom2
        this.custom3 = activity.custom3
        this.custom4 = activity.custom4
        this.custom5 = activity.custom5
        // putAll walks the source map in its insertion order, so the copy lists params in the same
        // order. With String keys and values, later puts on either map do not affect the other.
        this.params.putAll(activity.params)
        this.likes = activity.likes
        this.user_like = activity.user_like
        this.activity_action = activity.activity_action
        this.board_id = activity.board_id
        this.notes.addAll(activity.notes)
        this.activity_comment = activity.activity_comment
        this.status = activity.status
        this.updated = activity.updated
    }
}
