/*
 * Payload carrying an authentication result: a success flag, customer, language and user ids, and
 * a Features object. The three id fields are read from the snake_case JSON keys cust_id, lang_id
 * and user_id.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class Authenticated implements Payload {
	private boolean authenticated;
	@SerializedName("cust_id") private int custId;
	/**
	 * Stays null until it is set or deserialized, because no instance is created here, unlike the
	 * defaults inside Features itself.
	 */
	private Features features;
	@SerializedName("lang_id") private int langId;
	@SerializedName("user_id") private int userId;
	
	public final boolean getAuthenticated() { return authenticated; }
	public final int getCustId() { return custId; }
	public final Features getFeatures() { return features; }
	public final int getLangId() { return langId; }
	public final int getUserId() { return userId; }
	
	public final void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
	public final void setCustId(int custId) { this.custId = custId; }
	public final void setFeatures(Features features) { this.features = features; }
	public final void setLangId(int langId) { this.langId = langId; }
	public final void setUserId(int userId) { this.userId = userId; }
}
