/*
 * Data class holding a name, an object type and an object id, with equality and copy generated
 * from those three values.
 */
package com.garsavo.opmw.connection

data class BinaryFileTransferCompleteEvent constructor(val name: String, val objectType: String, val objectId: Int)
