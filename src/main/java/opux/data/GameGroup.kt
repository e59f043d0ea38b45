/*
 * Pairs a game group's numeric id with its name.
 */
package opux.data

class GameGroup {
    var group_id: Int = 0
    var group_name: String = ""
}
