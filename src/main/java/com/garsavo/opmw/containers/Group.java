package com.garsavo.opmw.containers;

/**
 * Represents a group object with a unique ID and points.
 */
public class Group 
{
	public int totalPoints;
	private int groupID;
	private String groupPassword;
	private int groupTimeout;
	private String groupUser;
	private String groupName;
	/**
	 * These four fields are public, so they can be written directly as well as through their
	 * setters.
	 */
	public String type;
	public int size;
	/**
	 * Stored exactly as given. Nothing here computes factoredPoints from factor. Both values are
	 * supplied separately.
	 */
	public double factor;
	/**
	 * GameGroups sorts on this value, highest first, with ties broken by name. If the name is
	 * null, that sort throws.
	 */
	public int factoredPoints;
	
	/**
	 *  Constructs a new Group object.
	 * @param group_id - Int ID of the group
	 * @param name - String represents the name of the group
	 * @param user - String that refers to the group's user name
	 * @param password - String that represents the group password
	 * @param timeout - Int group timeout
	 * @param type - String that represents the type of group
	 * @param size - Int representing the size of the group
	 * @param totalPoints - Int total points
	 * @param factor - Double representing the group's point factor.
	 * @param factoredPoints - Int group's factored points.
	 */
	public Group(int group_id, String name, String user, String password, int timeout, String type, int size, int totalPoints, double factor, int factoredPoints) {
		super();
		this.groupID = group_id;
		this.groupPassword= password;
		this.groupTimeout = timeout;
		this.groupUser = user;
		this.groupName = name;
		this.type = type;
		this.size = size;
		this.totalPoints = totalPoints;
		this.factor = factor;
		this.factoredPoints = factoredPoints;
	}
	
	/** 
	 * @return the factor
	 */
	public double getFactor() {
		return factor;
	}

	/** 
	 * @return the factoredPoints
	 */
	public int getFactoredPoints() {
		return factoredPoints;
	}

	/** 
	 * @return Int ID of the group
	 */
	public int getID(){
		return groupID;
	}
	
	/** 
	 * @return the name
	 */
	public String getName() {
		return groupName;
	}
	
	/** 
	 * @return String that represents the group password
	 */
	public String getPassword(){
		return groupPassword;
	}

	/** 
	 * @return Int representing the size of the group
	 */
	public int getSize() {
		return size;
	}

	/** 
	 * @return Int group timeout
	 */
	public int getTimeout(){
		return groupTimeout;
	}
	
	/** 
	 * @return Int representing the totalPoints
	 */
	public int getTotalPoints() {
		return totalPoints;
	}
	
	/** 
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/** 
	 * @return the user
	 */
	public String getUsername() {
		return groupUser;
	}
	
	/** 
	 * @param factor the factor to set
	 */
	public void setFactor(double factor) {
		this.factor = factor;
	}

	/** 
	 * @param factoredPoints the factoredPoints to set
	 */
	public void setFactoredPoints(int factoredPoints) {
		this.factoredPoints = factoredPoints;
	}

	/** 
	 * @param group_id the id to set
	 */
	public void setID(int group_id) {
		this.groupID = group_id;
	}

	/** 
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.groupName = name;
	}
	
	/** 
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.groupPassword = password;
	}
	
	/** 
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/** 
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.groupTimeout = timeout;
	}
	
	/** 
	 * @param points the totalPoints to set
	 */
	public void setTotalPoints(int points) {
		this.totalPoints = points;
	}
	
	/** 
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/** 
	 * @param username the user to set
	 */
	public void setUsername(String username) {
		this.groupUser = username;
	}
}
