/*
 * Wraps one favorite's date; empty() returns a single shared instance.
 */
package opux.data

class Favorite(val favoriteDate: String) {
    companion object {
        private var empty: Favorite = Favorite("")
        fun empty(): Favorite = empty
    }
}
