/*
 * Immutable event reporting an integer progress and state for one DownloadFile, all three values
 * set once in init.
 */
package com.garsavo.opmw.connection

import com.garsavo.opmw.containers.DownloadFile

class DownloadFileProgressEvent constructor(progress: Int, state: Int, downloadFile: DownloadFile) {
    val progress: Int
    val state: Int
    val downloadFile: DownloadFile
    init {
        this.progress = progress
        this.state = state
        this.downloadFile = downloadFile
    }
}
