/*
 * Shows games grouped under headings in an expandable list. Headings come from groupData through
 * the parent's "title" mapping. Each child row is built in getChildView from a map keyed name,
 * points, accel_points, totalpoints, expires, id and thumbnail_size. That method parses the
 * numbers, fills a cached holder with labels from rec.phrases and a progress bar of points against
 * the maximum, then starts a thumbnail fetch through Downloader. Any exception while building a
 * row yields a bare TextView showing only the game name.
 */
package com.garsavo.opmw.containers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.ui.CustomProgress;
import com.garsavo.opmw.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * Custom List Adapter for Games Expandable List View that prints the group headings 
 *  and child rows.
 * 
 */
public class GamesExpandableListAdapter extends SimpleExpandableListAdapter 
{
	private static final String LOG_TAG = GamesExpandableListAdapter.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DBG = false;
	
	LayoutInflater inflater;
	android.app.Activity context;
	private ApplicationState rec;
	ArrayList<HashMap<String,String>> groupData;
	ArrayList<ArrayList <HashMap<String,Object>>> childData;

	// Holds the views of a game row
	public static class GameItemHolder
	{
		public TextView name, gamePoints, gamePointsLabel, accelPoints, accelPointsLabel, expiresLabel, expires;
		public int id;
		public ImageView gameThumb;
		public CustomProgress progress;
		public boolean isFinished = false;

	}


	public GamesExpandableListAdapter(ApplicationState rec, android.app.Activity context, 
			ArrayList<HashMap<String,String>> groupData,
			ArrayList<ArrayList <HashMap<String,Object>>> childData) 
	{
		// Group headings are bound by this call. Child rows are filled by the overridden
		// getChildView rather than by the child mapping passed here.
		super(context,       									// Context
				groupData,    									// ArrayList of group data minus the child data 
				R.layout.games_list_heading,  					// Layout of the group headings
				new String[] { "title" },  						// Key holding the data for the group titles
				new int[] { R.id.title },     					// id of the view where the group title goes 
				childData,   									// child data with actual info
				R.layout.game_row, 								// layout of each child row
				new String[] { "name", "points", "totalpoints", "expires" }, 	// Mapping the keys of the child data to the views of the child row
				new int[] {
					R.id.name,
					R.id.game_points,
					R.id.total_points,
					R.id.expires_date
				});

		this.rec = rec;
		this.context = context;
		this.childData = childData;
		this.groupData = groupData;
		
	}


	/* 
	 * (non-Javadoc)
	 * @see android.widget.SimpleExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every game row can be selected, whatever its data.
		return true;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.widget.SimpleExpandableListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.widget.SimpleExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		int game_points=0, accel_points=0, max_points=0;

		try
		{
			// Each value goes through toString and Integer.parseInt. A missing key throws
			// NullPointerException and a non-numeric value throws NumberFormatException, and both
			// land in the fallback catch below. For example, points "1200" and totalpoints "5000"
			// show as the two formatted numbers joined by "/", with a progress bar of 1200 out of
			// 5000.
			game_points  = Integer.parseInt((childData.get(groupPosition).get(childPosition).get("points").toString()));
			accel_points = Integer.parseInt((childData.get(groupPosition).get(childPosition).get("accel_points").toString()));
			max_points   = Integer.parseInt((childData.get(groupPosition).get(childPosition).get("totalpoints").toString()));

			// A recycled view is reused only when its tag holds a GameItemHolder. In that case
			// view keeps the convertView assigned above.
			GameItemHolder holder = (convertView!=null) ? (GameItemHolder)convertView.getTag():null;

			if((convertView!=null) && (holder!=null))
			{
				holder = (GameItemHolder)convertView.getTag();
			}
			else
			{

				// A failure here is swallowed, so holder may stay null or half filled. The next
				// holder access then throws, and the outer catch builds the fallback row.
				try
				{
					view = LayoutInflater.from(context).inflate(R.layout.game_row, null);
					holder = new GameItemHolder();

					holder.name         = (TextView)view.findViewById(R.id.name);
					holder.gamePoints = (TextView)view.findViewById(R.id.game_points);
					holder.gamePointsLabel = (TextView)view.findViewById(R.id.game_points_label);
					holder.accelPoints         = (TextView)view.findViewById(R.id.accel_points);
					holder.accelPointsLabel = (TextView)view.findViewById(R.id.accel_points_label);
					holder.expiresLabel         = (TextView)view.findViewById(R.id.expires_label);
					holder.expires         = (TextView)view.findViewById(R.id.expires_date);
					holder.gameThumb     = (ImageView)view.findViewById(R.id.thumb);
					holder.progress     = (CustomProgress)view.findViewById(R.id.progress);
				
					// Storing the holder as the tag is what lets a later call take the reuse
					// branch for this view.
					view.setTag(holder);
				
				}
				catch (Exception e){
				}
				
			}
			// Set on every call, as a recycled row's holder still carries the previous game's id.
			holder.id = Integer.parseInt((childData.get(groupPosition).get(childPosition).get("id").toString()));
			holder.name.setText(childData.get(groupPosition).get(childPosition).get("name").toString());
			// Labels are looked up again on every bind, so they follow whatever phrases rec holds
			// at that moment.
			holder.gamePointsLabel.setText(rec.phrases.getPhrase("game_points"));
			holder.gamePoints.setText(TimeUtils.getHumanReadableNumbers(game_points) + "/" + TimeUtils.getHumanReadableNumbers(max_points));
			holder.accelPointsLabel.setText(rec.phrases.getPhrase("game_accel_points"));
			holder.accelPoints.setText(TimeUtils.getHumanReadableNumbers(accel_points));
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setMax(max_points);
			holder.progress.setProgressValue(game_points);
			holder.expiresLabel.setText(rec.phrases.getPhrase("game_expiration"));
			holder.expires.setText(childData.get(groupPosition).get(childPosition).get("expires").toString());

			// Only the id and thumbnail_size from the row map reach this Game, and
			// holder.gameThumb is passed as the view to fill. The id is parsed again from the map
			// rather than taken from holder.id.
			Downloader.getGameThumbnail(rec, new Game(Integer.parseInt((childData.get(groupPosition).get(childPosition).get("id").toString())),
					"",
					"",
					"",
					0L,
					"",
					"",
					true,
					"",
					Integer.parseInt(( childData.get(groupPosition).get(childPosition).get("thumbnail_size").toString())),
					0,
					0,
					0,
					0,
					0,
					false,
					false,
					false,
					null
					) , holder.gameThumb);
		}
		catch (Exception e)
		{

			// This fallback view has no holder tag, so when it comes back as convertView the code
			// inflates a fresh game_row.
			TextView tv_name  = new TextView(context);

			// If even the name is missing, the nested catch leaves the fallback TextView empty
			// instead of failing the list.
			try
			{
				tv_name.setText(childData.get(groupPosition).get(childPosition).get("name").toString());
			}
			catch (Exception e1){
			}

			view = tv_name;

		}

		return view;
	}

}
