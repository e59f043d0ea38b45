package com.garsavo.opmw.containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contains all groups associated with the user for a particular game. This class offers a method to sort groups
 * of all types. The groups are sorted by factored points, highest first. Groups with same points are sorted by group name.
 */
public class GameGroups 
{
	/**
	 * Sorts by factored points, highest first, then by name A to Z. For example, 50 comes before
	 * 30, and two groups on 40 are ordered "Alpha" before "Beta".
	 */
	private static Comparator<Group> comp = new Comparator<Group>() {
		@Override
		public int compare(Group obj, Group other) 
		{
			if (obj.getFactoredPoints() == other.getFactoredPoints()) 
			{
				return obj.getName().compareTo(other.getName());
			}
			return (obj.getFactoredPoints() < other.getFactoredPoints()) ? 1 : -1;
		}
	};
	private int gameId;
	private ArrayList<Group> groups;
	
	
	/**
	 *  Constructs the group list for a game.
	 * @param game_id - Int that refers to a game that groups are associated with.
	 * @param groups - ArrayList of Group objects
	 */
	public GameGroups(int game_id, ArrayList<Group> groups) 
	{
		this.groups = groups;
		this.setGameId(game_id);
	}
	
	/** 
	 * @return int that refers to a game that groups are associated with.
	 *         the gameId
	 */
	public int getGameId() {
		return gameId;
	}

	/** 
	 * @return the groups, sorted
	 */
	public ArrayList<Group> getGroups() 
	{
		// Sorts the stored list itself on every call and returns that same list, so anyone holding
		// it sees the new order.
		Collections.sort(groups, comp);
		return groups;
	}
	
	/** 
	 * @param gameId the gameId to set
	 */
	public void setGameId(int gameId) {
		this.gameId = gameId;
	}
	/** 
	 * @param groups the groups to set
	 */
	public void setGroups(ArrayList<Group> groups) {
		this.groups = groups;
	}

}
