/*
 * Immutable record of decompression progress for one file inside a named zip.
 */
package com.garsavo.opmw.connection

data class ZipDecompressingEvent(
    val zipName: String,
    val objectType: String,
    val objectId: Int,
    val currentFile: String,
    val progress: Int,
    val maxSize: Int
) {
}
