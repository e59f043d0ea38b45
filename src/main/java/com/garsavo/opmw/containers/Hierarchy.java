/*
 * A hierarchy node parsed by Gson, adding the display_tags JSON string to the fields inherited
 * from HierarchyChild.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

public class Hierarchy extends HierarchyChild 
{
	@SerializedName("display_tags")
	String displayTags;

	public String getDisplayTags()
	{
		return displayTags;
	}

	public void setDisplayTags(String displayTags)
	{
		this.displayTags = displayTags;
	}
	
}
