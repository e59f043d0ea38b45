/*
 * Marker type with no members, implemented by the message payload classes so they can be handled
 * as one type.
 */
package opux.sockets.messages;

public interface Payload { }
