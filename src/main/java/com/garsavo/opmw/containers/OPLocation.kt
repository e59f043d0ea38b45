/*
 * Holds a named location with text latitude and longitude and an integer radius.
 */
package com.garsavo.opmw.containers

data class OPLocation(
    var ouId: Int,
    var name: String,
    var lat: String,
    var longitude: String,
    var radius: Int,
)
