package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HierarchyChild 
{
	/**
	 * With no explicit constructor, a key missing from the JSON leaves int fields at 0 and object
	 * fields, including children and items, at null.
	 */
	@SerializedName("node_id") 
	int nodeId;
	
	@SerializedName("node_type") 
	String nodeType;
	
	@SerializedName("node_title") 
	String nodeTitle;
	
	@SerializedName("external_url") 
	String externalUrl;
	
	@SerializedName("parent_id") 
	int parentId;
	
	String image;
	
	int sequence;
	
	@SerializedName("image_size") 
	int imageSize;
	
	String style;
	
	List<HierarchyChild> children;
	
	List<HierarchyItem> items;

	/**
	 * Returns null when the JSON has no children key.
	 */
	public List<HierarchyChild> getChildren()
	{
		return children;
	}

	/**
	 * @return the externalUrl
	 */
	public String getExternalUrl() 
	{
		return externalUrl;
	}

	/**
	 * @return the image
	 */
	public String getImage() 
	{
		return image;
	}

	/**
	 * @return the imageSize
	 */
	public int getImageSize() 
	{
		return imageSize;
	}

	/**
	 * @return the items
	 */
	public List<HierarchyItem> getItems() {
		return items;
	}

	/**
	 * @return the nodeId
	 */
	public int getNodeId() 
	{
		return nodeId;
	}

	/**
	 * @return the nodeTitle
	 */
	public String getNodeTitle() 
	{
		return nodeTitle;
	}

	/**
	 * @return the nodeType
	 */
	public String getNodeType() 
	{
		return nodeType;
	}

	/**
	 * @return the parentId
	 */
	public int getParentId() 
	{
		return parentId;
	}

	/**
	 * @return the sequence
	 */
	public int getSequence() 
	{
		return sequence;
	}

	/**
	 * @return the style
	 */
	public String getStyle()
	{
		return style;
	}

	/**
	 * Returns false for both a null list and an empty list. Use it instead of checking
	 * getChildren() directly.
	 */
	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	public void setChildren(List<HierarchyChild> children)
	{
		this.children = children;
	}

	/**
	 * @param externalUrl the externalUrl to set
	 */
	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @param imageSize the imageSize to set
	 */
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List<HierarchyItem> items) {
		this.items = items;
	}

	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @param nodeTitle the nodeTitle to set
	 */
	public void setNodeTitle(String nodeTitle) {
		this.nodeTitle = nodeTitle;
	}

	/**
	 * @param nodeType the nodeType to set
	 */
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @param style the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}
}
