/*
 * Data class event that carries a single Bundle as its only property.
 */
package com.garsavo.opmw.connection

import android.os.Bundle

data class SyncCompleteEvent constructor(val bundle: Bundle)
