/*
 * Holds one announcement's fields, with empty strings, id zero and viewed false as defaults.
 */
package opux.data

class Announcement {
    var id: Int = 0
    var start_date: String = ""
    var end_date: String = ""
    var viewed: Boolean = false
    var title: String = ""
    var text: String = ""
    var author: String = ""
}
