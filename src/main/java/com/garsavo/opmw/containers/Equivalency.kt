/*
 * Equivalency record filled by Gson: JSON keys id, type, name, completed and sco_status map onto
 * renamed fields, while assignId, assignType, userId and assigned keep their Kotlin names.
 */
package com.garsavo.opmw.containers

import com.google.gson.annotations.SerializedName

data class Equivalency(var assignId: Int,
                       var assignType: String,
                       @SerializedName("id") var equivalentId: Int,
                       @SerializedName("type") var equivalentType: String,
                       var userId: Int,
                       @SerializedName("name") var name: String,
                       @SerializedName("completed")var completedDate: String,
                       @SerializedName("sco_status") var status: Int,
                       var assigned: Boolean) {
}
