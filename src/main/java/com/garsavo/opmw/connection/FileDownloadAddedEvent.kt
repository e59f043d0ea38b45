/*
 * Immutable event wrapping a single AssignmentDownload, stored unchanged from the constructor
 * argument.
 */
package com.garsavo.opmw.connection

class FileDownloadAddedEvent constructor(assignmentDownload: AssignmentDownload) {
    val assignmentDownload: AssignmentDownload
    init {
        this.assignmentDownload = assignmentDownload
    }
}
