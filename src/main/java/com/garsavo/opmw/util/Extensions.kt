package com.garsavo.opmw.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Produces a formatted string which describes the contents of the specified [android.os.Bundle].
 *
 * @param tag The value to use when [Logger.log] is called to write the output to the log.
 * @return The formatted output String
 */
fun Bundle.debugString(tag: String = "ExtensionUtils"): String {
    // Format and return the output string.
    var output = "Bundle extras:\n"
    // Values are cut to 10 characters and keys to 32, so a String "abcdefghijklmno" is listed as
    // "abcdefghij [String]".
    for (key in keySet()) {
        // Determine what type of extra we're dealing with
        val value = get(key)
        // Only String, Int, Double and Boolean values are shown; any other type, such as a Long or
        // a nested Bundle, is listed as "null".
        val type = when {
            value is String -> "${getString(key)?.take(10)} [String]" // Keep it short please
            value is Int -> "${getInt(key).toString().take(10)} [Int]" // Ditto
            value is Double -> "${getDouble(key).toString().take(10)} [Double]" // Ditto
            value is Boolean -> "${if (getBoolean(key)) "true" else "false"} [Boolean]" // Ditto
            else -> "null"
        }
        // A failure here is logged under tag, and that key is left out while the loop goes on.
        try {
            output += "\tExtra --- ${key!!.take(32)}: ${type}\n" // Another shortened string
        } catch (e: Exception) {
            Logger.log(tag, e)
        }
    }

    // Write the formatted contents of the Bundle to the log.

    Logger.log(tag, output)

    return output
}

/**
 * Extension function to simplify inflating layouts in adapters.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    // Passing this as the parent lets the layout's XML layout params apply; with attachToRoot
    // false the caller adds the view.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
