/*
 * Payload with no fields, used for messages that carry no data; its explicit constructor takes no
 * arguments.
 */
package opux.sockets.messages;

public final class Empty implements Payload {
	
	
	
	public Empty() { }
}
