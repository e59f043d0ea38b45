/*
 * Holds a trophy's url, title and achieved flag, defaulting to empty or false.
 */
package opux.data

class Trophy {
    var url: String = ""
    var title: String = ""
    var achieved: Boolean = false
}
