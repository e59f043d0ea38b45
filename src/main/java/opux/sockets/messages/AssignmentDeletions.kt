/*
 * Carries a list of Deletion entries; the second constructor copies the given collection into a
 * new list.
 */
package opux.sockets.messages

class AssignmentDeletions : Payload {

    val deletions: MutableList<Deletion>

    constructor() {
        deletions = mutableListOf()
    }

    constructor(deletions: Collection<Deletion>) {
        this.deletions = mutableListOf()
        this.deletions.addAll(deletions)
    }
}
