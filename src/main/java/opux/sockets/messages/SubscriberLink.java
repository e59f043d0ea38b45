/*
 * Pair of integer endpoints, source and target, for one link between subscribers. Neither value is
 * checked, and both default to 0.
 */
package opux.sockets.messages;

public final class SubscriberLink {
	private int source;
	private int target;
	
	
	public final int getSource() { return source; }
	public final int getTarget() { return target; }
	
	public final void setSource(int source) { this.source = source; }
	public final void setTarget(int target) { this.target = target; }
}
