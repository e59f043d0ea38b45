/*
 * Payload of three game flags: whether games changed, whether there are deletions, and a
 * clean-push flag read from the JSON key clean_push. All three default to false.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class GamesUpdate implements Payload {
	@SerializedName("clean_push")
	private boolean cleanPush;
	private boolean games, deletions;
	
	
	public final boolean getCleanPush() { return cleanPush; }
	
	public final boolean getDeletions() { return deletions; }
	
	public final boolean getGames() { return games; }
	
	public final void setCleanPush(boolean cleanPush) { this.cleanPush = cleanPush; }
	public final void setDeletions(boolean deletions) { this.deletions = deletions; }
	public final void setGames(boolean games) { this.games = games; }
}
