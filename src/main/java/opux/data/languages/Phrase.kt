/*
 * Pairs a lookup key with its text, and neither can change once built.
 */
package opux.data.languages

class Phrase(val key: String, val text: String)
