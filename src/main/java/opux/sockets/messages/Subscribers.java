/*
 * Payload made of a list of SubscriberLink entries and a map from String keys to SubscriberNode
 * values. Both stay null until set, and the setters store the given collections by reference
 * without copying them.
 */
package opux.sockets.messages;

import java.util.List;
import java.util.Map;

public final class Subscribers implements Payload {
	private List<SubscriberLink> links;
	private Map<String, SubscriberNode> nodes;
	
	public final List<SubscriberLink> getLinks() { return links; }
	public final Map<String, SubscriberNode> getNodes() { return nodes; }
	
	public final void setLinks(List<SubscriberLink> links) { this.links = links; }
	public final void setNodes(Map<String, SubscriberNode> nodes) { this.nodes = nodes; }
}
