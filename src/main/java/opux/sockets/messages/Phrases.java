/*
 * Payload naming a language by its id, read from the JSON key lang_id; the id is 0 when the key is
 * absent.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class Phrases implements Payload {
	@SerializedName("lang_id")
	private int langId;
	
	
	public final int getLangId() { return langId; }
	
	public final void setLangId(int langId) { this.langId = langId; }
}
