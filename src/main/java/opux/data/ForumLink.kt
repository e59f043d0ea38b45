/*
 * Pairs an id with a type string; as a data class, equality and hashing use both.
 */
package opux.data

data class ForumLink(val id: Int, val type: String)
