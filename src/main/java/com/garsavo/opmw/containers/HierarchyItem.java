/*
 * One item listed under a hierarchy node, parsed by Gson from item_id, item_type and sequence.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

public class HierarchyItem
{
	@SerializedName("item_id")
	public int item_id;
	
	@SerializedName("item_type")
	public String itemType;
	
	public int sequence;
	
}
