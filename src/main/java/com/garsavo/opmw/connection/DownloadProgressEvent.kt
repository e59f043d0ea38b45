/*
 * Immutable event reporting integer progress and state for an item identified by a type string and
 * an integer id.
 */
package com.garsavo.opmw.connection

/**
 * The constructor takes progress, itemType, id, state, an order that differs from the property
 * declarations below.
 */
class DownloadProgressEvent constructor(progress: Int, itemType: String, id: Int, state: Int) {
    val progress: Int
    val id: Int
    val itemType: String
    val state: Int
    init {
        this.progress = progress
        this.id = id
        this.itemType = itemType
        this.state = state
    }
}
