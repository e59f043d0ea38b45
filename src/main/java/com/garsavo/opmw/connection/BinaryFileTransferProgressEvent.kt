/*
 * Data class carrying progress against maxSize for a named object; status defaults to 2 when a
 * caller omits it.
 */
package com.garsavo.opmw.connection

data class BinaryFileTransferProgressEvent constructor(val progress: Int, val maxSize: Int, val name: String, val objectType: String, val objectId: Int, val status: Int = 2)
