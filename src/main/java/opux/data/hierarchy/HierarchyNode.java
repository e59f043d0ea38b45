/*
 * Mutable tree node that holds its own lists of child nodes and of HierarchyItem entries, plus
 * descriptive and display fields such as title, type, style, image size and thumbnail data. Nodes
 * are linked two ways: by object reference through the children list, and by number through
 * parent_id. Nothing in this class keeps those two links in agreement.
 */
package opux.data.hierarchy;

import java.util.ArrayList;
import java.util.List;

public final class HierarchyNode {	
	/**
	 * Both lists are created once and never replaced, and neither has a setter, so callers fill or
	 * change them through the list the getter returns.
	 */
	private final List<HierarchyItem> items = new ArrayList<>();
	private final List<HierarchyNode> children = new ArrayList<>();
	private long image_size;
	private String node_desc;
	private int node_id;
	private String node_title;
	private String node_type;
	/**
	 * Numeric link to the parent's node_id; it reads as 0 until it is set.
	 */
	private int parent_id;
	private boolean raw_items;
	private int sequence;
	private String style;
	private String thumbnail;
	private String thumbnail_path;
	
	/**
	 * Returns the live list, not a copy, so whatever the caller adds or removes changes this node.
	 */
	public final List<HierarchyNode> getChildren() { return children; }
	public final long getImage_size() { return image_size; }
	public final List<HierarchyItem> getItems() { return items; }
	public final String getNode_desc() { return node_desc; }
	public final int getNode_id() { return node_id; }
	public final String getNode_title() { return node_title; }
	public final String getNode_type() { return node_type; }
	public final int getParent_id() { return parent_id; }
	public final boolean getRaw_items() { return raw_items; }
	public final int getSequence() { return sequence; }
	public final String getStyle() { return style; }
	public final String getThumbnail() { return thumbnail; }
	public final String getThumbnail_path() { return thumbnail_path; }
	
	public final void setImage_size(long image_size) { this.image_size = image_size; }
	public final void setNode_desc(String node_desc) { this.node_desc = node_desc; }
	public final void setNode_id(int node_id) { this.node_id = node_id; }
	public final void setNode_title(String node_title) { this.node_title = node_title; }
	public final void setNode_type(String node_type) { this.node_type = node_type; }
	public final void setParent_id(int parent_id) { this.parent_id = parent_id; }
	public final void setRaw_items(boolean raw_items) { this.raw_items = raw_items; }
	public final void setSequence(int sequence) { this.sequence = sequence; }
	public final void setStyle(String style) { this.style = style; }
	public final void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public final void setThumbnail_path(String thumbnail_path) { this.thumbnail_path = thumbnail_path; }
}
