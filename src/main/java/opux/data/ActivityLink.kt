/*
 * Groups one activity link's title, URL and type as nullable strings, each null until set.
 */
package opux.data

class ActivityLink {
	var link_title: String? = null
	var link_url: String? = null
	var link_type: String? = null
}
