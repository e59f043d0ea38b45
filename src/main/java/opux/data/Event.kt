/*
 * Holds one event record on top of BaseAssignment, with its classes, prerequisites and params kept
 * in collections the object owns. Strings default to empty rather than null, except user_like, so
 * a fresh Event's text fields can be read without null checks. The copy constructor duplicates
 * every property of another Event.
 */
package opux.data

import java.util.ArrayList
import java.util.LinkedHashMap

class Event: BaseAssignment {
    var description: String = ""
    var synopsis: String = ""
    var status: Int = 0
    /**
     * Kept in insertion order. Each EventClass carries its own sessions list, which a copied Event
     * shares along with the class object.
     */
    val classes: MutableList<EventClass> = ArrayList()
    var category: String = ""
    val prerequisites: MutableList<Prerequisite> = ArrayList()
    var image: String = ""
    var requires_approval: Boolean = false
    var event_type: String = ""
    var custom1: String = ""
    var custom2: String = ""
    var custom3: String = ""
    var custom4: String = ""
    var custom5: String = ""
    var custom6: String = ""
    var custom7: String = ""
    var custom8: String = ""
    var custom9: String = ""
    var custom10: String = ""
    val params: MutableMap<String, String> = LinkedHashMap()
    var likes: Int = 0
    var user_like: String? = null

    constructor()

    /**
     * Copy constructor. classes and prerequisites are new lists holding the same element objects,
     * so editing an element shows in both events. params is copied into the copy's own map.
     */
    constructor(event: Event) : super(event) {
        this.description = event.description
        this.synopsis = event.synopsis
        this.status = event.status
        this.classes.addAll(event.classes)
        this.category = event.category
        this.prerequisites.addAll(event.prerequisites)
        this.image = event.image
        this.requires_approval = event.requires_approval
        this.event_type = event.event_type
        this.custom1 = event.custom1
        this.custom2 = event.custom2
        this.custom3 = event.custom3
        this.custom4 = event.custom4
        this.custom5 = event.custom5
        this.custom6 = event.custom6
        this.custom7 = event.custom7
        this.custom8 = event.custom8
        this.custom9 = event.custom9
        this.custom10 = event.custom10
        this.likes = event.likes
        this.user_like = event.user_like
        // putAll copies entries, in the source's insertion order, into this event's own
        // LinkedHashMap. Because keys and values are Strings, later edits to either map do not
        // reach the other.
        this.params.putAll(event.params)
    }
}
