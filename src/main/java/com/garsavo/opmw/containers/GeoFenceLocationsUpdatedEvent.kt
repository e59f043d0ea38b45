/*
 * Carries a list of OPLocation values as a single data-class event.
 */
package com.garsavo.opmw.containers

data class GeoFenceLocationsUpdatedEvent(val locations: List<OPLocation>) {
}
