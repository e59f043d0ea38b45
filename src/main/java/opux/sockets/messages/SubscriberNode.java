/*
 * Mutable record for one subscriber: a connection flag, device code, key and name, an id, a
 * last-update value, a session id, a type, and a user id and name. No field carries a
 * SerializedName annotation, so Gson matches JSON keys spelled exactly like these snake_case field
 * names.
 */
package opux.sockets.messages;

public final class SubscriberNode {
	private boolean connected;
	private String device_code, device_key, device_name;
	/**
	 * id is a String while user_id is an int; they are separate values, and nothing in this class
	 * relates one to the other.
	 */
	private String id;
	/**
	 * Kept as a raw String; nothing in this class parses it or checks its format.
	 */
	private String last_update;
	private String session_id;
	private String type;
	private int user_id;
	private String user_name;
	
	public final boolean getConnected() { return connected; }
	public final String getDevice_code() { return device_code; }
	public final String getDevice_key() { return device_key; }
	public final String getDevice_name() { return device_name; }
	public final String getId() { return id; }
	public final String getLast_update() { return last_update; }
	public final String getSession_id() { return session_id; }
	public final String getType() { return type; }
	public final int getUser_id() { return user_id; }
	public final String getUser_name() { return user_name; }
	
	public final void setConnected(boolean connected) { this.connected = connected; }
	public final void setDevice_code(String device_code) { this.device_code = device_code; }
	public final void setDevice_key(String device_key) { this.device_key = device_key; }
	public final void setDevice_name(String device_name) { this.device_name = device_name; }
	public final void setId(String id) { this.id = id; }
	public final void setLast_update(String last_update) { this.last_update = last_update; }
	public final void setSession_id(String session_id) { this.session_id = session_id; }
	public final void setType(String type) { this.type = type; }
	public final void setUser_id(int user_id) { this.user_id = user_id; }
	public final void setUser_name(String user_name) { this.user_name = user_name; }
	
}
