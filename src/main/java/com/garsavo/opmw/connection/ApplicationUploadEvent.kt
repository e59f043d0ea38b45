/*
 * Immutable event pairing an integer action code with the UploadFile it concerns, both set once in
 * init.
 */
package com.garsavo.opmw.connection

import com.garsavo.opmw.containers.UploadFile

class ApplicationUploadEvent constructor(action: Int, uploadFile: UploadFile) {
    val uploadFile: UploadFile
    val action: Int
    init {
        this.uploadFile = uploadFile
        this.action = action
    }
}
