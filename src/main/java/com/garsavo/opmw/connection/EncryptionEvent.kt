/*
 * Data class reporting a Long progress against a Long max, together with an accompanying Bundle.
 */
package com.garsavo.opmw.connection

import android.os.Bundle

data class EncryptionEvent constructor(val progress: Long, val max: Long, val bundle: Bundle)
