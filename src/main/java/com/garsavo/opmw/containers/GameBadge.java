/*
 * Holds one badge or trophy awarded in a game. An instance is filled either through the
 * constructor or by Gson, which matches JSON keys to the field names and maps badge_id onto id.
 * All other members are plain accessors.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

public class GameBadge 
{
	/**
	 * These are the values expected in badge_type. TYPE_BADGE is 0, so a badge built without an
	 * explicit type counts as a plain badge.
	 */
	public static final int TYPE_BADGE  = 0;
	public static final int TYPE_TROPHY = 1;
	
	@SerializedName("badge_id")
	private int id;
	private int game_id;
	private String name, description, badge_file, date;
	private int badge_size, badge_type;
	
	
	public GameBadge(int id, int game_id , String name , String description, String badge_file, 
			int badge_size, int badge_type, String date) {
		super();
		this.id = id;
		this.game_id = game_id;
		this.name = name;
		this.description = description;
		this.badge_file = badge_file;
		this.badge_size = badge_size;
		this.badge_type = badge_type;
		this.date = date;
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collections and hash maps never
	 * call it. It matches when id and name agree, and it throws if the assignment's name is null.
	 */
	private boolean equals(Assignment assignment)
	{
		return (assignment.getId() == this.getId() && assignment.getName().equals(this.getName()));			
	}

	public String getBadgeFile() {
		return badge_file;
	}

	public int getBadgeSize() {
		return badge_size;
	}

	public int getBadgeType() {
		return badge_type;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public int getGameId() {
		return game_id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setBadgeFile(String badge_file) {
		this.badge_file = badge_file;
	}

	public void setBadgeSize(int badge_size) {
		this.badge_size = badge_size;
	}

	public void setBadgeType(int badge_type) {
		this.badge_type = badge_type;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGameId(int game_id) {
		this.game_id = game_id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

}
