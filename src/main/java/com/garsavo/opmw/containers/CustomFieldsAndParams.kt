/*
 * Adds ten custom text values and a mutable map of string params to an assignment that also has
 * custom fields and equivalencies.
 */
package com.garsavo.opmw.containers

interface CustomFieldsAndParams : CustomFields, GenericAssignment, EquivalencyHolder {

    var custom1: String

    var custom10: String

    var custom2: String

    var custom3: String

    var custom4: String

    var custom5: String

    var custom6: String

    var custom7: String

    var custom8: String

    var custom9: String

    var params: MutableMap<String, String>

}
