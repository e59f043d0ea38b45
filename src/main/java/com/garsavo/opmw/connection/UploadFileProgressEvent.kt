/*
 * Immutable event reporting integer progress and state for one UploadFile, in the same shape as
 * the download progress event.
 */
package com.garsavo.opmw.connection

import com.garsavo.opmw.containers.UploadFile

class UploadFileProgressEvent constructor(progress: Int, state: Int, uploadFile: UploadFile) {
    val progress: Int
    val state: Int
    val uploadFile: UploadFile
    init {
        this.progress = progress
        this.state = state
        this.uploadFile = uploadFile
    }
}
