/*
 * Holds one game's schedule, point totals, leaderboard flags and its badges, trophies, groups and
 * string params.
 */
package opux.data

import java.util.HashMap

class Game {
    var game_id: Int = 0
    var game_points: Int = 0
    var is_expired: Boolean = false
    var lb_show_challenge: Boolean = false
    var lb_show_group: Boolean = false
    var lb_show_master: Boolean = false
    var points_percent: Int = 0
    var pub_ver: Int = 0
    var user_accel: Int = 0
    var user_points: Int = 0

    var game_type: String = ""
    var game_name: String = ""
    var game_desc: String = ""
    var game_start: String = ""
    var game_end: String = ""
    var thumbnail_image: String = ""
    /**
     * These collections are val, so each reference stays fixed while its contents can still be
     * added to or cleared.
     */
    val badges: MutableList<Badge> = mutableListOf()
    val trophies: MutableList<Trophy> = mutableListOf()
    /**
     * Typed as java.util.HashMap, so params exposes a concrete mutable map with string keys and
     * values.
     */
    val params: HashMap<String, String> = hashMapOf()
    val game_groups: MutableList<GameGroup> = mutableListOf()
}
