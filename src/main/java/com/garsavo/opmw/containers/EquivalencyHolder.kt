/*
 * An assignment that may carry a list of equivalencies, which can be null.
 */
package com.garsavo.opmw.containers

interface EquivalencyHolder : GenericAssignment {

    var equivalencies: MutableList<Equivalency>?
}
