/*
 * Wraps one language with a name and a flag under the Gson key clean_push.
 */
package opux.data.languages

import com.google.gson.annotations.SerializedName

class LanguageData {
    @SerializedName("clean_push") var cleanPush: Boolean = false
    var name: String? = null
    var data: Language? = null
}
