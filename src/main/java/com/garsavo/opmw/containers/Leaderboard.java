package com.garsavo.opmw.containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contains Game info data, list of leaders and peers associated with the corresponding game.
 * Default sorting method sorts users by points and by user names for equal points.
 */
public class Leaderboard 
{
	// List of Users
    private ArrayList<User> users;
    // Game related info
    private Game game;
    
	/**
	 * Sorts by game points, highest first, then by name A to Z. For example, 90 comes before 70,
	 * and two users on 80 are ordered "Ann" before "Bob".
	 */
	private static Comparator<User> comp = new Comparator<User>() {
		@Override
		public int compare(User obj, User other) 
		{
			if (obj.getGameUserPoints() == other.getGameUserPoints()) 
			{
				return obj.getName().compareTo(other.getName());
			}
			return (obj.getGameUserPoints() < other.getGameUserPoints()) ? 1 : -1;
		}
	};
    
    /**
     *   Constructs users' list and game info
     * @param game - a Game object representing game info
     * @param users - a user list
     */
    public Leaderboard(Game game, ArrayList<User> users) 
    {
		super();
		this.users = users;
		this.game = game;
	}

	/** 
	 * @return the game
	 */
	public Game getGame() 
	{
		return game;
	}

	/** 
	 * @return a list of leaders sorted by points and by name if the points are equal
	 */
	public ArrayList<User> getLeaders() 
	{
		// Builds and sorts a new list on every call, so the order of users is left unchanged.
		ArrayList<User> leaders = new ArrayList<User>();
		for(User user : users)
		{
			// Users are split by an exact title match on "leaders" or "peers". A user with any
			// other title appears in neither list.
			if(user.getTitle().equals("leaders"))
			{
				leaders.add(user);
			}
		}
		Collections.sort(leaders,comp);
		return  leaders;
	}

	/** 
	 * @return a list of peers sorted by points and by name if the points are equal
	 */
	public ArrayList<User> getPeers() 
	{
		ArrayList<User> peers = new ArrayList<User>();
		for(User user : users)
		{
			if(user.getTitle().equals("peers"))
			{
				peers.add(user);
			}
		}
		Collections.sort(peers,comp);
		return  peers;
	}

	/** 
	 * @param game the game to set
	 */
	public void setGame(Game game) {
		this.game = game;
	}

	/** 
	 * @param users the users to set
	 */
	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}


}
