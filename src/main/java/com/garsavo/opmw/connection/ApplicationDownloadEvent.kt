/*
 * Immutable event pairing an integer action code with the DownloadFile it concerns, both fixed at
 * construction.
 */
package com.garsavo.opmw.connection

import com.garsavo.opmw.containers.DownloadFile

class ApplicationDownloadEvent constructor(action: Int, downloadFile: DownloadFile) {
    val downloadFile: DownloadFile
    val action: Int
    init {
        this.downloadFile = downloadFile
        this.action = action
    }
}
