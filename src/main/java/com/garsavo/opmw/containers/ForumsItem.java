/*
 * Data object for one forum entry, filled either by the constructor or through Gson. The
 * SerializedName annotations map desc, last_id, thumbnail_file and thumbnail_size onto fields, and
 * the other fields match their keys by name. Each field has a plain getter and setter with no
 * checks.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

public class ForumsItem {
	

	int id;
	
	String name;
	
	@SerializedName("desc")
	String description;
	
	/**
	 * Kept as one String rather than a list, so any item data stays unparsed here.
	 */
	String items;
	
	@SerializedName("last_id")
	int lastId;
	
	@SerializedName("thumbnail_file")
	String thumbnailFile;
	
	@SerializedName("thumbnail_size")
	int thumbnailSize;
	
	/**
	 * Takes values in field declaration order, so positional callers must pass description before
	 * items and lastId before the thumbnail values.
	 */
	public ForumsItem(int id, String name, String description, String items, int lastId, String thumbnailFile, int thumbnailSize){
		this.id = id;
		this.name = name;
		this.description = description;
		this.items = items;
		this.lastId = lastId;
		this.thumbnailFile = thumbnailFile;
		this.thumbnailSize = thumbnailSize;
		
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getItems() {
		return items;
	}

	public int getLastId() {
		return lastId;
	}

	public String getName() {
		return name;
	}

	public String getThumbnailFile() {
		return thumbnailFile;
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setItems(String items) {
		this.items = items;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setThumbnailFile(String thumbnailFile) {
		this.thumbnailFile = thumbnailFile;
	}

	public void setThumbnailSize(int thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}
	


}
