/*
 * Holds one language's phrase list with its version, id, name and code.
 */
package opux.data.languages

class Language {
    val phrases: MutableList<Phrase> = ArrayList()
    var version: Int = 0
    var langid: Int = 0
    var name: String? = null
    var code: String? = null
}
