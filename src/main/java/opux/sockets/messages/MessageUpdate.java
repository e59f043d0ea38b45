/*
 * Payload of four messaging flags: announcements, notifications, deletions, and a clean-push flag
 * taken from the JSON key clean_push. Each is a primitive boolean, so a key absent from the input
 * leaves it false rather than null.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class MessageUpdate implements Payload {
	private boolean announcements;
	@SerializedName("clean_push")
	private boolean cleanPush;
	private boolean deletions;
	private boolean notifications;
	
	public final boolean getAnnouncements() { return announcements; }
	public final boolean getCleanPush() { return cleanPush; }
	public final boolean getDeletions() { return deletions; }
	public final boolean getNotifications() { return notifications; }
	
	public final void setAnnouncements(boolean announcements) { this.announcements = announcements; }
	public final void setCleanPush(boolean cleanPush) { this.cleanPush = cleanPush; }
	public final void setDeletions(boolean deletions) { this.deletions = deletions; }
	public final void setNotifications(boolean notifications) { this.notifications = notifications; }
}
