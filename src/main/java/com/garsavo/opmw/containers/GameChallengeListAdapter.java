/*
 * Backs a list of users to pick from for a challenge. Rows come from searchUsersData, and a row's
 * checkbox is ticked when challengeUsersData holds a user with the same OPLS ID. Both lists are
 * held by reference and can be swapped through the setters. After a swap, the caller must call
 * notifyDataSetChanged for the list view to redraw.
 */
package com.garsavo.opmw.containers;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class GameChallengeListAdapter extends BaseAdapter 
{
	private static final String LOG_TAG = GameChallengeListAdapter.class.getSimpleName();
	private static final boolean DBG = false;	
	
	private ApplicationState rec;
	private ArrayList<User> challengeUsersData;
	private ArrayList<User> searchUsersData;
	private int game_id;
	LayoutInflater inflater;

	Activity context;

	
	public GameChallengeListAdapter(ApplicationState rec, int game_id, ArrayList<User> challengeUsersData, ArrayList<User> searchUsersData)
	{
		super();
		this.rec               = rec;
		this.challengeUsersData      = challengeUsersData;
		this.searchUsersData   = searchUsersData;
		this.game_id           = game_id;
		// The inflater is bound to whichever activity rec reports as active when the adapter is
		// built.
		inflater               = LayoutInflater.from(rec.getActiveActivity());
	}
	
	/** 
	 * @return the challengeUsersData
	 */
	public ArrayList<User> getChallengeUsersData() {
		return challengeUsersData;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// The row count and the items follow the search list only; challenged users not in the
		// search results get no row.
		return searchUsersData.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return searchUsersData.get(position);
	}

	/** 
	 * @return the searchUsersData
	 */
	public ArrayList<User> getSearchUsersData() {
		return searchUsersData;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		GameChallengeItemHolder itemHolder = null;

        itemHolder = (convertView!=null)?(GameChallengeItemHolder)convertView.getTag():null;

        if((convertView!=null) && (itemHolder==null))
        {
                itemHolder = (GameChallengeItemHolder)convertView.getTag();
        }
        else
        {
			// itemHolder.u is assigned only when a row is inflated here, so the user stored on a
			// row is the one at the position it was built for.
			itemHolder = new GameChallengeItemHolder();
			final View vi = inflater.inflate(R.layout.game_peer_selection_item, null);
			itemHolder.title = (TextView)vi.findViewById(R.id.title);
			itemHolder.avatar = (ImageView)vi.findViewById(R.id.avatar);
			itemHolder.checkbox = (CheckBox)vi.findViewById(R.id.checkbox);
			itemHolder.u = searchUsersData.get(position);
			vi.setTag(itemHolder);
			convertView = vi;
        }
        itemHolder.title.setText(itemHolder.u.getName());

		// check the box if the user is already among the challenged users
        boolean challenged = false;
        // Each row scans the whole challenge list, so binding costs one pass over
        // challengeUsersData per visible row.
        for (User user : challengeUsersData)
        {
        	if(user.getOplsID()== itemHolder.u.getOplsID())
        	{
        		challenged = true;
        		break;
        	}
        }
        itemHolder.checkbox.setChecked(challenged);

        // If the avatar file is missing, File.length() returns 0, and the row falls back to the
        // bundled large_avatar image.
        File file = FileUtils.getUserGravatar(rec, position, itemHolder.u.getOplsID(), itemHolder.u.getTitle(), itemHolder.u.getAvatarSize(), false);
		BitmapDrawable thumb = new BitmapDrawable(file.getAbsolutePath()); 
		if (file.length() > 0)
		{
			itemHolder.avatar.setImageDrawable(thumb);
		}
		else
		{
			itemHolder.avatar.setImageResource(rec.images.getImage("large_avatar"));
		}
		
		return convertView;
	}
	


	/** 
	 * @param challengeUsersData the challengeUsersData to set
	 */
	public void setChallengeUsersData(ArrayList<User> challengeUsersData) {
		this.challengeUsersData = challengeUsersData;
	}

	/** 
	 * @param searchUsersData the searchUsersData to set
	 */
	public void setSearchUsersData(ArrayList<User> searchUsersData) {
		this.searchUsersData = searchUsersData;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids change whenever the search list is reordered or
		// replaced.
		return position;
	}

	/**
	 * This holder is stored in the row's tag so its views and user can be read back without
	 * another findViewById.
	 */
	public static class GameChallengeItemHolder
	{
		public TextView title;
		public ImageView avatar;
		public CheckBox checkbox;	
		public User u;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		// Reports stable ids to the list view, which then relies on the position-based ids from
		// getItemId.
		return true;
	}

}
