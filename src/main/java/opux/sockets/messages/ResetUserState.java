/*
 * Payload with no fields, so only its type tells it apart; its constructor takes no arguments.
 */
package opux.sockets.messages;

public final class ResetUserState implements Payload {
	
	
	public ResetUserState(){  }
}
