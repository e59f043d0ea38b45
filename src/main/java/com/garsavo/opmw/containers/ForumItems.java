/*
 * Wraps a list of ForumsItem entries; the list stays null until setForums assigns it.
 */
package com.garsavo.opmw.containers;

import java.util.ArrayList;

public class ForumItems{

	ArrayList<ForumsItem> forums;


	public ForumItems(){

	}

	public ArrayList<ForumsItem> getForums() {
		return forums;
	}

	public void setForums(ArrayList<ForumsItem> forums) {
		this.forums = forums;
	}


}
