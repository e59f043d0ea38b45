/*
 * Plain holder for a prerequisite's item id, item type string and display name.
 */
package com.garsavo.opmw.containers;

public class Prerequisite {
	
	public int item_id;
	public String item_type;
	public String item_name;
	
	public Prerequisite(int item_id, String item_type, String item_name) {
		super();
		this.item_id = item_id;
		this.item_type = item_type;
		this.item_name = item_name;
	}
}
