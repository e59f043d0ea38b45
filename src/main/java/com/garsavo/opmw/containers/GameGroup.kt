/*
 * Pairs a group id with its name, keeping snake_case property names.
 */
package com.garsavo.opmw.containers

data class GameGroup(var group_id: Int, var group_name: String) {
}
