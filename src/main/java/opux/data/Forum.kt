/*
 * Holds one forum's settings, counters, status and links; last_post is nullable while last_post_id
 * defaults to 0, so a forum can carry a post id without the post object.
 */
package opux.data

class Forum {
    var allow_attachments: Boolean = false
    var allow_likes: Boolean = false
    var hot: Boolean = false
    var id: Int = 0
    var last_post: ForumPost? = null
    var last_post_id: Int = 0
    var moderated: Boolean = false
    var post_count: Int = 0
    var reply_count: Int = 0
    var user_count: Int = 0
    var name: String = ""
    var description: String = ""
    var status: String = "Active"
    var image: String = ""
    var links: MutableList<ForumLink> = mutableListOf()
    var create_date: String = ""
}
