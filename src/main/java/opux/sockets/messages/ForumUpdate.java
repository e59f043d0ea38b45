/*
 * Payload of flags that name which forum data changed: forums, forum posts, deletions, and whether
 * the push is clean. The two annotated fields are read from the JSON keys clean_push and
 * forum_posts, and every flag is false unless set.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class ForumUpdate implements Payload {
	@SerializedName("clean_push") private boolean cleanPush;
	private boolean deletions;
	@SerializedName("forum_posts") private boolean forumPosts;
	private boolean forums;
	
	public final boolean getCleanPush() { return cleanPush; }
	
	public final boolean getDeletions() { return deletions; }
	
	public final boolean getForumPosts() { return forumPosts; }
	
	public final boolean getForums() { return forums; }
	
	public final void setCleanPush(boolean cleanPush) { this.cleanPush = cleanPush; }
	public final void setDeletions(boolean deletions) { this.deletions = deletions; }
	public final void setForumPosts(boolean forumPosts) { this.forumPosts = forumPosts; }
	public final void setForums(boolean forums) { this.forums = forums; }
}
