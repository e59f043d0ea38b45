/*
 * Carries Deletion entries for forums as a payload; the no-argument constructor leaves the list
 * empty.
 */
package opux.sockets.messages

class ForumDeletions: Payload {

    constructor()

    constructor(deletions: Collection<Deletion>) {
        this.deletions.addAll(deletions)
    }

    var deletions: MutableList<Deletion> = mutableListOf<Deletion>()
}
