/*
 * Holds one badge's title, url, achieved flag and date, defaulting to empty and false.
 */
package opux.data

class Badge {
    var title: String = ""
    var url: String = ""
    var achieved: Boolean = false
    var date: String = ""
}
