/*
 * Holds a skill profile assignment on top of Assignments: its language, type, ordering and prompt
 * flags, progress counts, dates, ordered parameters, items and five custom fields. The copy
 * constructor builds a new instance from another one, assigning the plain fields and filling its
 * own list and map from the source's.
 */
package opux.data

class SkillProfile : Assignments {

    var language: String? = null
    var type: String? = null
    var in_order: Boolean = false
    var show_prompts: Boolean = false
    var percent_complete: Int = 0
    var skills_required: Int = 0
    /**
     * A LinkedHashMap keeps insertion order, so parameters iterate in the order they were put.
     */
    val params: MutableMap<String, String> = LinkedHashMap()
    var term_date: String? = null
    var completed_date: String? = null
    val items: MutableList<SkillProfileItem> = mutableListOf()

    var custom1: String? = null
    var custom2: String? = null
    var custom3: String? = null
    var custom4: String? = null
    var custom5: String? = null

    constructor() : super()

    /**
     * Copy a SkillProfile reference.
     *
     * @param skillProfile Object to copy.
     */
    constructor(skillProfile: SkillProfile) : super(skillProfile) {
        // Plain fields are assigned directly, while items and params are filled with addAll and
        // putAll because they are val containers that already exist.
        language = skillProfile.language
        type = skillProfile.type
        in_order = skillProfile.in_order
        show_prompts = skillProfile.show_prompts
        skills_required = skillProfile.skills_required
        percent_complete = skillProfile.percent_complete
        term_date = skillProfile.term_date
        completed_date = skillProfile.completed_date
        // The new list holds the same SkillProfileItem references as the source, so changing an
        // item through one profile shows in the other.
        items.addAll(skillProfile.items)
        custom1 = skillProfile.custom1
        custom2 = skillProfile.custom2
        custom3 = skillProfile.custom3
        custom4 = skillProfile.custom4
        custom5 = skillProfile.custom5
        params.putAll(skillProfile.params)
    }
}
