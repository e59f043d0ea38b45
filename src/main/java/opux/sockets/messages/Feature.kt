/*
 * Holds three flags for new items, updates and deletions, each false unless set, through the
 * constructor or through initialise.
 */
package opux.sockets.messages

class Feature {

    var new_items: Boolean = false
    var updates: Boolean = false
    var deletions: Boolean = false

    constructor(new_items: Boolean = false, updates: Boolean = false, deletions: Boolean = false) {
        this.new_items = new_items
        this.updates = updates
        this.deletions = deletions
    }

    /**
     * Sets all three flags on an existing instance at once; unlike the constructor, it has no
     * defaults.
     */
    fun initialise(new_items: Boolean, updates: Boolean, deletions: Boolean) {
        this.new_items = new_items
        this.updates = updates
        this.deletions = deletions
    }
}
