/*
 * Holds one user account: several ids, login, name and title, avatar size and hash, game point
 * totals, and credential strings. @SerializedName gives the JSON key for each point field. save
 * writes the object through the application's database and throws when that write reports failure.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.GsonExclude;

public class User {
	
	private int         custID;
	/**
	 * user_id is read by getOplsID and set by setOplsID, while internal_user_id backs getUserID
	 * and setUserID, so the two ids are easy to mix up.
	 */
	private int         user_id;
	private int         internal_user_id;
	private String      userLogin;
	private String      user_name;
	private String      user_title;
	private int         avatar_size;
	private String      avatar_hash;

    @SerializedName("user_game_points")
	private int         gamePoints;

    @SerializedName("total_game_points")
	private int         totalGamePoints;

    @SerializedName("aggregate_points")
	private int         aggregatePoints;

    /**
     * Not a constructor argument, so it stays 0 until setGameAccelPoints is called.
     */
    @SerializedName("obj_user_accel")
	private int         gameAccelPoints;

	@GsonExclude
	private String      password_hash;
	@GsonExclude
	private String      token;
	@GsonExclude
	private String      regToken;


	/**
	 * password_hash, token and regToken come between avatar_hash and the point totals. The last
	 * three int arguments are gamePoints, totalGamePoints and aggregatePoints, in that order, so
	 * swapping two of them still compiles.
	 */
	public User(int custID,
				int user_id,
				int internal_user_id,
				String userLogin,
				String user_name,
				String user_title,
				int avatar_size,
				String avatar_hash,
				String password_hash,
				String token,
				String regToken,
				int gamePoints,
				int totalGamePoints,
				int aggregatePoints) {
		
		this.custID		    = custID;
		this.user_id		= user_id;
		this.internal_user_id  = internal_user_id;
		this.userLogin          = userLogin;
		this.user_name 		    = user_name;
		this.user_title		= user_title;
		this.avatar_size	= avatar_size;
		this.avatar_hash	= avatar_hash;
		this.gamePoints		= gamePoints;
		this.totalGamePoints= totalGamePoints;
		this.aggregatePoints= aggregatePoints;
		// The password hash goes through its setter, while every other field is assigned directly.
		this.setPasswordHash (password_hash);
		this.token		= token;
		this.regToken	= regToken;
	}

	public int getAggregatePoints() {
	    return this.aggregatePoints;
    }

	public String getAvatarHash() {
		return(avatar_hash);
	}
	
	public int getAvatarSize() {
		return(avatar_size);
	}
	
	public int getCustID() {
		return(custID);
	}

	public int getGameAccelPoints() {
		return(gameAccelPoints);
	}

	/**
	 * Reads gamePoints, whose setter is setGamePoints rather than a name matching this getter.
	 */
	public int getGameUserPoints() {
		return(gamePoints);
	}

	public String getName() {
		return(user_name);
	}
	
	public int getOplsID() {
		return(user_id);
	}
	
	public String getPasswordHash() {
		return this.password_hash;
	}
	
	public String getRegToken() {
	    return(this.regToken);
	}
	
	public String getTitle() {
		return(user_title);
	}
	
	public String getToken() {
		return this.token;
	}
	
	public int getTotalGamePoints() {
		return totalGamePoints;
	}
    
	public int getUserID() {
		return internal_user_id;
	}

	public String getUserLogin() {
		return(userLogin);
	}

	/**
	 * Success returns normally with no value, so callers learn of a failed save only through the
	 * RuntimeException.
	 */
	public void save(ApplicationState appState) {
		// A failed write returns false rather than throwing; exceptions reach the caller as they are.
		if (!appState.db.saveUser(this))
			throw new RuntimeException("Could not save user");
	}

	public void setAggregatePoints(int newPoints) {
	    this.aggregatePoints    = newPoints;
    }

	public void setAvatarHash(String newHash) {
		this.avatar_hash = newHash;
	}
	
	public void setAvatarSize(int newSize) {
		this.avatar_size = newSize;
	}
	
	public void setCustID(int newID) {
		this.custID = newID;
	}

	public void setGameAccelPoints(int newAccelPoints) {
	    this.gameAccelPoints = newAccelPoints;
    }

	public void setGamePoints(int newPoints) {
	    this.gamePoints = newPoints;
    }

	public void setName(String newName) {
		this.user_name = newName;
	}
	
	public void setOplsID(int newID) {
		this.user_id = newID;
	}

	public void setPasswordHash(String newHash) {
		this.password_hash = newHash;
	}

	public void setRegToken(String newRegToken) {
	    this.regToken = newRegToken;
	}

	public void setTitle(String newTitle) {
		this.user_title = newTitle;
	}
	
	public void setToken(String newToken) {
		this.token = newToken;
	}
    
	public void setTotalGamePoints(int newPoints) {
		this.totalGamePoints = newPoints;
	}
    
	public void setUserID(int newID) {
		this.internal_user_id = newID;
	}

	public void setUserLogin(String newLogin) {
	    this.userLogin = newLogin;
    }

}
