/*
 * Mutable holder for one item in a hierarchy node: an integer id, a type string and a sequence
 * number, each with a plain getter and setter.
 */
package opux.data.hierarchy;

public final class HierarchyItem {
	private int item_id;
	private String item_type;
	private int sequence;
	
	public final int getItem_id() { return item_id; }
	public final String getItem_type() { return item_type; }
	public final int getSequence() { return sequence; }
	
	public final void setItem_id(int item_id) { this.item_id = item_id; }
	public final void setItem_type(String item_type) { this.item_type = item_type; }
	public final void setSequence(int sequence) { this.sequence = sequence; }
}
