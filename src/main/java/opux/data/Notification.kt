/*
 * Holds one notification's id, viewed flag, date, title and text.
 */
package opux.data

class Notification {
    var id: Int = 0
    var viewed: Boolean = false
    var date: String = ""
    var title: String = ""
    var text: String = ""
}
