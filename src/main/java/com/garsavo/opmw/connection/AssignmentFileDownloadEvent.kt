/*
 * Immutable event holding an integer action, an assignment type string and an integer id, all
 * assigned once in init.
 */
package com.garsavo.opmw.connection

class AssignmentFileDownloadEvent constructor(action: Int, assignmentType: String, id: Int) {
    val action: Int
    val assignmentType: String
    val id: Int
    init {
        this.action = action
        this.assignmentType = assignmentType
        this.id = id
    }
}
