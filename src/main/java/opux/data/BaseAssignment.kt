/*
 * Holds the fields shared by the assignment kinds: identity, archive and assignment flags, tags,
 * recommendation, reinforcement and favorite details, timestamps and equivalencies. The copy
 * constructors of the subclasses chain to the one here, so copying the base fields is the first
 * step of each of them.
 */
package opux.data

import net.sf.json.JSONArray

open class BaseAssignment{
    var id : Int = 0
    var name : String? = null
    var archived : Boolean = false
    var assigned : Boolean = false
    var metatags : String? = null
    var display_tags : String? = null
    var recommended : Boolean = false
    var recommended_by_id : Int = 0
    var recommended_by_name : String? = null
    var recommended_date : String? = null
    var reinforced_by_id : Int = 0
    var reinforced_by_name : String? = null
    var reinforced_date : String? = null
    var favorite : Boolean = false
    var favorite_date : String? = null
    var timestamps : AssignmentTimestamps? = null

    /**
     * A mutable json-lib array that the copy constructor passes on by reference.
     */
    var equivalencies : JSONArray? = null

    constructor()

    /**
     * Shallow copy: timestamps and equivalencies are assigned by reference, so the copy and the
     * source share those objects, and a change made through one shows in the other.
     */
    constructor(baseAssignment : BaseAssignment){
        id   = baseAssignment.id
        name = baseAssignment.name
        archived = baseAssignment.archived
        assigned = baseAssignment.assigned
        metatags = baseAssignment.metatags
        display_tags = baseAssignment.display_tags
        recommended = baseAssignment.recommended
        recommended_by_id = baseAssignment.recommended_by_id
        recommended_by_name = baseAssignment.recommended_by_name
        recommended_date = baseAssignment.recommended_date
        reinforced_by_id = baseAssignment.reinforced_by_id
        reinforced_by_name = baseAssignment.reinforced_by_name
        reinforced_date = baseAssignment.reinforced_date
        favorite = baseAssignment.favorite
        favorite_date = baseAssignment.favorite_date
        timestamps = baseAssignment.timestamps
        equivalencies = baseAssignment.equivalencies
    }

}
