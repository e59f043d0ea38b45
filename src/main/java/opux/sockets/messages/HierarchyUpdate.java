/*
 * Payload of three hierarchy flags: one for a hierarchy change, one for deletions, and a
 * clean-push flag mapped to the JSON key clean_push. Each is false unless set.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class HierarchyUpdate implements Payload {
	@SerializedName("clean_push") private boolean cleanPush;
	private boolean deletions;
	private boolean hierarchy;
	
	
	public final boolean getCleanPush() { return cleanPush; }
	
	public final boolean getDeletions() { return deletions; }
	
	public final boolean getHierarchy() { return hierarchy; }
	
	public final void setCleanPush(boolean cleanPush) { this.cleanPush = cleanPush; }
	public final void setDeletions(boolean deletions) { this.deletions = deletions; }
	public final void setHierarchy(boolean hierarchy) { this.hierarchy = hierarchy; }
}
