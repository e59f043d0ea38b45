/*
 * Wraps a mutable list of LastUpdate entries as one payload; it has no no-argument constructor.
 */
package opux.sockets.messages

class LastUpdates(var updates: MutableList<LastUpdate>) : Payload {

}
