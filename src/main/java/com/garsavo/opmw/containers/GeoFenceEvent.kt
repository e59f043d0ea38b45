/*
 * Wraps a Play Services GeofencingEvent in a data class with value equality.
 */
package com.garsavo.opmw.containers

import com.google.android.gms.location.GeofencingEvent

data class GeoFenceEvent(val event: GeofencingEvent) {
}
