/*
 * Shows a game's leaderboard in a pull-to-refresh list, with three views: overall leaders, groups,
 * and challenge peers. onActivityCreated wires the buttons and finds the list, and onResume then
 * derives the cache file names from the game ID and starts a load. Each load reads a JSON file
 * saved within the last five hours, or else downloads fresh JSON on a background thread. It parses
 * the result and posts the rows to the UI thread, using the adapter that matches the view. The
 * static DEFAULT_LEADER_TYPE is shared by all instances and records which view refreshes, the menu
 * and labels use. Avatar download events arriving over EventBus patch the matching visible row.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameGroups;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.Leaderboard;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.OnPointScrollView;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Listens for application state, validation and language updates through ApplicationEventListener.
 * The fragment registers itself as an active fragment in onActivityCreated and onResume, and
 * resets that in onPause.
 */
@SuppressWarnings({"deprecation", "unused"})
public class GameLeaderboardFragment extends OnPointFragment  implements ApplicationEventListener
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "GameLeaderboardFragment";
	private static final boolean DBG = false;
	
	// Application state that supplies the database, localized phrases and image lookups. It is set
	// in onActivityCreated and fetched again in onResume if it is still null.
	private ApplicationState rec =  null;
	// True when the host activity has a visible leftpane, meaning the layout shows two panes side
	// by side.
	private boolean mDualPane = false;
	private PullToRefreshListView pullToRefreshView = null;
	private LeaderboardListAdapter mAdapter = null;
	// Null until onActivityCreated runs; getHostActivity returns it and both adapters inflate
	// their rows from it.
	private Activity context = null;
	private GameGroups gameGroups = null;
	// -1 means no game. onResume reads the value from the arguments. Bundle.getInt returns 0 for
	// an absent key, so -1 survives only when there are no arguments at all.
	private int gameId = -1;
	// Relative cache file names set in onResume, such as "/leaderboard12.json" for game 12.
	// getCachedOrLatestLeaderboard prefixes them with Path.SECURE_DIRECTORY for its existence
	// check, and the Parser calls read and save them under these names.
	private String JSONLeaderboardFile = null;
	private String JSONGroupFile = null;
	// Last parsed leaderboard, written on the background load thread. The user adapter reads the
	// game's total points from it, and the peer dialog reads its peers list.
	private Leaderboard leaderboard = null;
	// Put into the arguments before the peer dialog opens, so that the next onResume replays it
	// into onActivityResult with the host's stored result.
	private static final int REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE = 1;
	// Column header row inflated once in onActivityCreated. It is added above user lists and
	// removed for the group list.
	private View header = null;
	private Button leadersBtn = null;
	private Button peersBtn = null;
	private Button groupBtn = null;
	private Button challengeBtn = null;
	// Medal drawables for list positions 0 to 4. Rows at position 5 and later show a numbered
	// badge instead.
	private static int[]  COUNT_IMAGE      = { R.drawable.one_gold, R.drawable.two_silver, R.drawable.three_bronze, R.drawable.four_steel, R.drawable.five_steel};

	private static final int LEADERS = 0;
	private static final int GROUP = 1;
	private static final int CHALLENGE = 3;
	// Static, so it is shared by every instance. updateLeaderboardData, fillList's visibility
	// rules and setDefaultLeaderType all write it; pull-to-refresh, state updates, the options
	// menu and i18n read it.
	private static int DEFAULT_LEADER_TYPE = LEADERS;
	// Kept from onCreateOptionsMenu so updateLeaderboardData can show or hide the select_peers
	// item. It stays null until the menu has been created, and both callers check for that.
	private Menu mMenu = null;
	
	@SuppressWarnings("RedundantClassCall")
	public static GameLeaderboardFragment newInstance()
	{
		return new GameLeaderboardFragment();
	}
	
	/**
	 * Returns a reference to the activity that is currently running.
	 * @return reference to the context object
	 */
	public Activity getHostActivity()
	{
		return context;
	}
	
	// Changes the shared default for all instances. updateLeaderboardData overwrites it
	// synchronously on every load, and onResume always loads LEADERS, so a value set here only
	// reaches code that reads it before the next load.
	public static void setDefaultLeaderType(int type)
	{
		DEFAULT_LEADER_TYPE = type;
	}
	
	/**
     * Class that encapsulates the list item's main components
     *
     */
    public class Holder 
    {
        /**
         * View holder stored as a row's tag. Both adapters inflate the same row layout and fill
         * the same fields.
         */
        public Holder(View base)
        {
            this.base = base;
        }

        ImageView medal = null;
        ImageView avatar = null;
        TextView count = null;
        TextView userName = null;
        CustomProgress progress = null;
        TextView totalPoints = null;
        TextView accelPoints = null;
        /**
         * ID of the user whose avatar the row shows. onFileDownloadHandler compares it with the
         * download's ID to confirm a recycled row still belongs to that user. Group rows leave it
         * at 0.
         */
        int oplsId = 0;
        View base;
    }
    
    /**
     * Class that encapsulates the status child score
     *
     */
    public class StatusChild
    {
        int score;
        String name;
        boolean isTest;
    }
    
    // Binds users, including any appended "me" row, into leaderboard rows. The list it holds is
    // the same object fillList received.
    public class LeaderboardListAdapter extends ArrayAdapter<User>
    {        
    	ArrayList<User> objects;
		Activity context;
   
		public LeaderboardListAdapter(Activity context, int resource, int field, ArrayList<User> objects)
		{
			super(context, resource, field, objects);
			this.objects = objects;
			this.context = context;        
		}     

		@Override
		public int getCount()
		{
			return objects.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
	            Holder holder = null;			

				// A recycled view without a Holder tag, such as one not made by this adapter,
				// cannot be reused and triggers a fresh inflate.
				if(convertView == null || !(convertView.getTag() instanceof Holder))
				{
					LayoutInflater inflater = context.getLayoutInflater();			
					convertView = inflater.inflate(R.layout.game_leaderboard_row, null);			
					holder = new Holder(convertView);
		            holder.medal = (ImageView) convertView.findViewById(R.id.medal);
		            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
		            holder.count = (TextView) convertView.findViewById(R.id.count);
		            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
		            holder.progress = (CustomProgress) convertView.findViewById(R.id.progress);
		            holder.totalPoints = (TextView) convertView.findViewById(R.id.total_points);
		            holder.accelPoints = (TextView) convertView.findViewById(R.id.accel_points);
					convertView.setTag(holder);
				} else {
					holder = (Holder)convertView.getTag();
				}
				
				User user = objects.get(position);
				
				// A user ID of 0 shows the localized "me" label instead of a rank number.
				if(user.getUserID() == 0)
				{
					holder.count.setText(rec.phrases.getPhrase("me"));	
				} else {
					// Rank is one-based: position 5 is labelled "6".
					holder.count.setText((position+1) + "");	
				}
				
				holder.userName.setText(user.getName());
				
				if(holder.progress != null)
				{
					// The bar's maximum is the game's total points from the shared leaderboard,
					// and the user's game points fill it.
					holder.progress.setMax(leaderboard.getGame().getTotalPoints());
					holder.progress.setProgressValue(user.getGameUserPoints());
				}
				holder.totalPoints.setText(TimeUtils.getHumanReadableNumbers(user.getGameUserPoints()));
				holder.accelPoints.setText(TimeUtils.getHumanReadableNumbers(user.getGameAccelPoints()));
				
				// Positions 0 to 4 show a medal and hide the number. For example, position 2 shows
				// the third drawable.
				if(position < COUNT_IMAGE.length)
				{
					holder.medal.setImageResource(COUNT_IMAGE[(position%COUNT_IMAGE.length)]);
					holder.count.setVisibility(View.GONE);
					holder.medal.setVisibility(View.VISIBLE);					
				} else {
					// Both branches set both visibilities because rows are recycled. A row that
					// once showed a medal must show its number again when it is reused further
					// down the list.
					holder.count.setBackgroundResource(R.drawable.n_steel);
					holder.count.setTextColor(Color.WHITE);
					holder.medal.setVisibility(View.GONE);
					holder.count.setVisibility(View.VISIBLE);
				}
				
				holder.oplsId = user.getOplsID();
				// Looks up the user's local avatar file, which may be null. If the file is missing
				// or empty the default avatar is shown, and onFileDownloadHandler later swaps in a
				// newly downloaded image for that row.
				File gravatar = FileUtils.getUserGravatar(rec, position, holder.oplsId, 
						user.getTitle(), user.getAvatarSize(), false);
				
				BitmapDrawable bmp = null;
				if(gravatar != null)
				{
					bmp = new BitmapDrawable(gravatar.getAbsolutePath());	
				}
                // An empty file counts as no avatar. bmp is non-null only when gravatar is
                // non-null, so the length check cannot hit a null file.
                if(bmp != null && gravatar.length() > 0)
                {
                	holder.avatar.setImageDrawable(bmp);    	
                } else {
                	holder.avatar.setImageResource(rec.images.getImage("large_avatar"));
                }	
			} catch (Exception e) { }
			return convertView;
		}		
    }
    
    // Binds groups into the same row layout. It hides the progress bar, the acceleration column
    // and the avatar, and shows the group's factored points right-aligned.
    public class GroupLeaderboardListAdapter extends ArrayAdapter<Group>
    {        
    	ArrayList<Group> objects;
		Activity context;
   
		public GroupLeaderboardListAdapter(Activity context, int resource, int field, ArrayList<Group> objects)
		{
			super(context, resource, field, objects);
			this.objects = objects;
			this.context = context;        
		}     

		@Override
		public int getCount()
		{
			return objects.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
	            Holder holder = null;			

				if(convertView == null || !(convertView.getTag() instanceof Holder))
				{
					LayoutInflater inflater = context.getLayoutInflater();			
					convertView = inflater.inflate(R.layout.game_leaderboard_row, null);			
					holder = new Holder(convertView);
		            holder.medal = (ImageView) convertView.findViewById(R.id.medal);
		            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
		            holder.count = (TextView) convertView.findViewById(R.id.count);
		            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
		            holder.progress = (CustomProgress) convertView.findViewById(R.id.progress);
		            holder.totalPoints = (TextView) convertView.findViewById(R.id.total_points);
		            holder.accelPoints = (TextView) convertView.findViewById(R.id.accel_points);
					convertView.setTag(holder);
				} else {
					holder = (Holder)convertView.getTag();
				}
				
				Group group = objects.get(position);
				
				// Group rows always show a numeric rank, because no "me" row is added to this
				// list.
				holder.count.setText((position+1) + "");				
				holder.userName.setText(group.getName());
				holder.progress.setVisibility(View.GONE);
				holder.totalPoints.setText(TimeUtils.getHumanReadableNumbers(group.getFactoredPoints()));
				holder.accelPoints.setVisibility(View.GONE);
				holder.totalPoints.setGravity(Gravity.RIGHT);
				
				if(position < COUNT_IMAGE.length)
				{
					// Indexes directly, because the condition already keeps position inside the
					// array.
					holder.medal.setImageResource(COUNT_IMAGE[position]);
					holder.count.setVisibility(View.GONE);
					holder.medal.setVisibility(View.VISIBLE);					
				} else {
					holder.count.setBackgroundResource(R.drawable.n_steel);
					holder.count.setTextColor(Color.WHITE);
					holder.medal.setVisibility(View.GONE);
					holder.count.setVisibility(View.VISIBLE);
				}
				
                holder.avatar.setVisibility(View.GONE);	
			} catch (Exception e) { }

			return convertView;
		}	
    }

	// When this fragment is not placed in the leftpane container, its parent view gets the white
	// background.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.game_leaderboard_layout, container, false);
		
		if(getId() != R.id.leftpane)
		{
			((ViewGroup) view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);	
		}
		
		return view;
	}

	// Must run before onResume, because onResume's first load touches the buttons and
	// pullToRefreshView found here. It fetches the app state, labels the header, records whether
	// the layout is dual-pane, and wires the view buttons.
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		rec = (ApplicationState) getActivity().getApplication();
		rec.addActiveFragment(this);
		
		header = getActivity().getLayoutInflater().inflate(R.layout.game_leaderboard_header, null);
		((TextView)header.findViewById(R.id.total_points)).setText(rec.phrases.getPhrase("game_game_points_col"));
		((TextView)header.findViewById(R.id.accel_points)).setText(rec.phrases.getPhrase("game_accel_points_col"));
		
		View detailsFrame = getActivity().findViewById(R.id.leftpane);
		// Dual-pane means the activity contains a leftpane view and that view is visible.
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		// The adapters are built with this activity through getHostActivity.
		context = getActivity();
		
		// The overall, group and challenge buttons each start a load for their view with
		// loadOffline false.
		leadersBtn = (Button) getView().findViewById(R.id.overallbtn);
		leadersBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getCachedOrLatestLeaderboard(LEADERS);
			}
		});
		
		groupBtn = (Button) getView().findViewById(R.id.groupbtn);
		groupBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				getCachedOrLatestLeaderboard(GROUP);
			}	
		});
		
		peersBtn = (Button) getView().findViewById(R.id.peerlist);
		peersBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stores the request code so the next onResume reports the dialog's outcome
				// through onActivityResult. The dialog then shows the peers of the currently
				// loaded leaderboard.
				getArguments().putInt("requestCode", REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE);									
				FragmentManager fm = GameLeaderboardFragment.this.getFragmentManager();
				GamePeerDialogFragment dFrag = new GamePeerDialogFragment(leaderboard.getPeers(), gameId);
				dFrag.show(fm, "dialog42");							
			}
		
		});
		
		challengeBtn = (Button) getView().findViewById(R.id.challengebtn);	
		challengeBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getCachedOrLatestLeaderboard(CHALLENGE);
			}	
		});
		
		pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.list);
		
		// Causes onCreateOptionsMenu to run, which captures mMenu.
		setHasOptionsMenu(true);
	}
	
	// Chooses between cached JSON and a fresh download. The cache is used when the sync time
	// stored for the view is within the last 18,000,000 ms (5 × 60 × 60 × 1000) and the view's
	// cache file exists. For example, a sync four hours ago loads from the file, while one six
	// hours ago or never (time 0) shows the refresh spinner and downloads.
	private void getCachedOrLatestLeaderboard(int leaderType, boolean loadOffline)
	{
		try
		{
			boolean needToRefresh = false;
			long syncTimeMs = 0L;
			long startTime = System.currentTimeMillis();
			
			// LEADERS and CHALLENGE share the leaderboard sync time, because one download fills
			// both views. Any other code falls to the group sync time.
			switch(leaderType)
			{
				case LEADERS:
				{
					syncTimeMs = rec.db.getLeaderboardLastSyncTime(gameId);
					break;
				}
				
				default:
				case GROUP:
				{
					syncTimeMs = rec.db.getGroupLeaderboardLastSyncTime(gameId);
					break;
				}
				
				case CHALLENGE:
				{
					syncTimeMs = rec.db.getLeaderboardLastSyncTime(gameId);
					break;
				}
			}
			
			// Cached data is used for up to five hours
			if(syncTimeMs >= startTime - 18000000L && 
					((new File(Path.SECURE_DIRECTORY + (leaderType == GROUP ? JSONGroupFile : JSONLeaderboardFile))).exists()))
			{
				// Even on this path, updateLeaderboardData downloads if the cached file cannot be
				// read or parsed.
				updateLeaderboardData(leaderType, true, loadOffline);
			} else {
				needToRefresh = true;
			} 
			
			if(needToRefresh)
			{
				// Shows the spinner before the background load starts; that thread calls
				// onRefreshComplete when it finishes.
				pullToRefreshView.setRefreshing();
				updateLeaderboardData(leaderType, false, loadOffline);				
			}
		} catch (Exception e) { }
	}	
	
	// Used by the view buttons; it never passes the offline flag.
	private void getCachedOrLatestLeaderboard(int leaderType)
	{
		getCachedOrLatestLeaderboard(leaderType, false);
	}	
	
	// Applies localized texts. The title is set only when the arguments do not mark the fragment
	// as embedded, so getArguments must be non-null here. The button texts are set only after
	// onActivityCreated has found the buttons.
	private void i18n()
	{
		if(!getArguments().containsKey("embedded") || !getArguments().getBoolean("embedded"))
		{
			getActivity().setTitle(rec.phrases.getPhrase("game_leaderboard"));
		}	
		updateLastSyncDisplay(DEFAULT_LEADER_TYPE);
		
		if(leadersBtn != null)
		{
			leadersBtn.setText(rec.phrases.getPhrase("leaderboard_master"));		
			groupBtn.setText(rec.phrases.getPhrase("leaderboard_group"));
			challengeBtn.setText(rec.phrases.getPhrase("leaderboard_challenge"));	
			peersBtn.setText(rec.phrases.getPhrase("challenger_search_btn"));
		}
	}

	// Order matters: re-register as the active fragment and EventBus subscriber, replay any
	// pending request result, read the game ID, build the cache file names, load the overall
	// board, then apply texts.
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(rec == null)
		{
			rec = (ApplicationState) getActivity().getApplication();
			rec.addActiveFragment(this);
		} else {
			rec.addActiveFragment(this);			
		}
		 
		// EventBus throws when an already registered subscriber registers again, so the check
		// allows onResume to run repeatedly. onPause undoes the registration.
		if(!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);	
		}
		
		// Replays a result saved by the host activity, which must implement ResultsInterface.
		// Zeroing both codes afterwards makes the replay happen once, since request code 0 never
		// matches REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE.
		if(isVisible())
		{
			Bundle b = getArguments();		
			if(b != null && b.containsKey("requestCode"))
			{
				onActivityResult(b.getInt("requestCode"), 
						((ResultsInterface)getActivity()).getResultCode(), 
						((ResultsInterface)getActivity()).getResultIntent());

				b.putInt("requestCode", 0);
				((ResultsInterface)getActivity()).setResultCode(0);
			}
		}
		
		if(getArguments() != null)
		{
			gameId = getArguments().getInt("com.garsavo.opmw.id");
		}
		
		// Leaves the screen when there is no game, although the rest of this method still runs.
		if(gameId == -1)
		{
			getFragmentManager().popBackStack();
		}
		
		// The file names must exist before the load below, because both the cache check and the
		// downloads use them.
		JSONLeaderboardFile = "/leaderboard" + gameId + ".json";
		JSONGroupFile = "/leaderboard_group" + gameId + ".json";
		getCachedOrLatestLeaderboard(LEADERS, true);

		i18n();
	}
	
	// Reads the cached JSON for a view. CHALLENGE uses the leaderboard file because the same
	// download carries both leaders and peers. It returns null when the type is unknown, no text
	// is read, or the text is not a valid JSON object.
	private JSONObject loadCachedData(int leaderType)
	{
		JSONObject jsonLeaders = null;
		try 
		{
			String json = null;
			
			switch(leaderType)
			{
				case LEADERS:
				{
					json = Parser.readStringFromFile(JSONLeaderboardFile, rec, true);
					break;
				}
				
				case GROUP:
				{
					json = Parser.readStringFromFile(JSONGroupFile, rec, true);
					break;
				}
				
				case CHALLENGE:
				{
					json = Parser.readStringFromFile(JSONLeaderboardFile, rec, true);
					break;
				}
			}

			if(json != null)
			{
				jsonLeaders = new JSONObject(json);		
			}
		} catch (Exception e) { }
		
		return jsonLeaders;
	}
	
	// Blocks the calling thread until the download callback delivers a result, so only the
	// background load thread calls it. Both branches fetch the same leaderboard URL. The callback
	// saves the JSON, stamps the sync time, refreshes the label, and hands the result back. It
	// returns the first result, or null if none arrives.
	private JSONObject getLeaderboardDataFromServer(int leaderType)
	{
		// These containers are final so the anonymous callback can write the flag and the result
		// that this method then polls.
		final HashMap<String, Boolean> readyToProceed = new HashMap<String, Boolean>();
		readyToProceed.put("proceed", Boolean.FALSE);
		int count = 0;				
		final ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		
		try {
			switch(leaderType)
			{
				case LEADERS:
				{
					SyncUtils.genericDownloadAndParse(rec, Request.getGameLeaderboardURL(rec, gameId), 
					new SyncUtils.RunnableArg()
					{
						public void run(JSONObject result) 
						{
			            	Parser.saveJSONtoFile(result, JSONLeaderboardFile, rec);	
			            	if(rec.db != null)
			            	{
				            	rec.db.updateLeaderboardLastSyncTime(gameId, System.currentTimeMillis());
				            	updateLastSyncDisplay(0);	
			            	}
							results.add(result);
							readyToProceed.put("proceed", Boolean.TRUE);				
						}});
					break;
				}
				
				default:
				case CHALLENGE:
				{
					SyncUtils.genericDownloadAndParse(rec, Request.getGameLeaderboardURL(rec, gameId), 
					new SyncUtils.RunnableArg()
					{
						public void run(JSONObject result) 
						{
			            	Parser.saveJSONtoFile(result, JSONLeaderboardFile, rec);	
			            	if(rec.db != null)
			            	{
				            	rec.db.updateLeaderboardLastSyncTime(gameId, System.currentTimeMillis());
				            	updateLastSyncDisplay(0);	
			            	}
							results.add(result);
							readyToProceed.put("proceed", Boolean.TRUE);				
						}});
					break;
				}
			}

		} catch (OnPointParseException o) {			
			// A parse failure passes the server status and code to the token check. The wait below
			// then runs to its limit unless the callback has already set the flag.
			SyncUtils.isTokenStillAuthorized(rec, o.getStatusCode(), o.getvCode(), true);			
		} 

		// Wait up to ten seconds for the download callback
		while(readyToProceed.get("proceed") != true && count < 20)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
			count++;
		} 
		
		if(results.size() > 0)
		{
			return results.get(0);
		} else {
			return null;
		}
	}

	// Same blocking pattern for group scores. It uses the group URL, writes the group cache file,
	// and stamps and displays the group sync time (type 1, GROUP).
	private JSONObject getGameGroupScoresFromServer()
	{
		final HashMap<String, Boolean> readyToProceed = new HashMap<String, Boolean>();
		readyToProceed.put("proceed", Boolean.FALSE);
		int count = 0;				
		final ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		
		try {
			SyncUtils.genericDownloadAndParse(rec, Request.getGameGroupScoresURL(rec, gameId), 
			new SyncUtils.RunnableArg()
			{
				public void run(JSONObject result) 
				{
	            	Parser.saveJSONtoFile(result, JSONGroupFile, rec);	
	            	if(rec.db != null)
	            	{
		            	rec.db.updateGroupLeaderboardLastSyncTime(gameId, System.currentTimeMillis());
		            	updateLastSyncDisplay(1);	
	            	}			
					results.add(result);
					readyToProceed.put("proceed", Boolean.TRUE);				
				}});

		} catch (OnPointParseException o) {			
			SyncUtils.isTokenStillAuthorized(rec, o.getStatusCode(), o.getvCode(), true);			
		}

		// Wait up to ten seconds for the download callback
		while(readyToProceed.get("proceed") != true && count < 20)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
			count++;
		} 
		
		if(results.size() > 0)
		{
			return results.get(0);
		} else {
			return null;
		}
	}
	
	// Posts to the UI thread, because the download callbacks that call it may run on other
	// threads. It shows the view's last sync time as hour, minutes and AM/PM followed by the
	// abbreviated month and two-digit day. A sync time of 0 leaves all labels unchanged.
	private void updateLastSyncDisplay(final int leaderType)
	{
		try {
			getActivity().runOnUiThread(new Runnable()
			    {
					public void run() 
					{
						if(rec.db != null)
						{
							long syncTimeMs = 0L;
							
							// Same mapping as the cache check: LEADERS and CHALLENGE read the
							// leaderboard time, and any other code reads the group time.
							switch(leaderType)
							{
								case LEADERS:
								case CHALLENGE:
								{
									syncTimeMs = rec.db.getLeaderboardLastSyncTime(gameId);
									break;
								}
								
								default:
								case GROUP:
								{
									syncTimeMs = rec.db.getGroupLeaderboardLastSyncTime(gameId);
									break;
								}
							}
							
			            	if(syncTimeMs > 0L)
			            	{
			                	DateFormat df = new SimpleDateFormat("h:mm a, MMM dd");
			                	Date upd = new Date(syncTimeMs);
			                	String lastUpdate = df.format(upd);
			        			pullToRefreshView.setLastUpdatedLabel(rec.phrases.getPhrase("last_sync") + " " + lastUpdate);
			        			pullToRefreshView.setPullLabel(rec.phrases.getPhrase("pull_to_refresh"));
			        			pullToRefreshView.setReleaseLabel(rec.phrases.getPhrase("release_to_refresh"));
			        			pullToRefreshView.setRefreshingLabel(rec.phrases.getPhrase("game_updating_leaderboard"));
			            	}
						}
					}});
		} catch (Exception e) { }
	}
	
	// Puts the group list into the shared list view on the UI thread. It does nothing if the
	// fragment's view is gone.
	private void fillGroupList(final ArrayList<Group> gamesLeaders)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try {
					if(getView() == null)
					{
						return;
					}
					
					PullToRefreshListView groupRefreshView = (PullToRefreshListView)getView().findViewById(R.id.list);
					groupRefreshView.setOnRefreshListener(new OnRefreshListener() 
					{
					    // Pull-to-refresh reloads whatever view is the current default, always
					    // from the server.
					    public void onRefresh(PullToRefreshBase refreshView) 
					    {
					    	updateLeaderboardData(DEFAULT_LEADER_TYPE, false, true);
					    }
					});
					ListView lv = (ListView)groupRefreshView.getRefreshableView();
					// Clearing the adapter makes the null check below true, so the header is
					// always removed from the group list.
					lv.setAdapter(null);
					
					try{
						if(lv.getAdapter() == null)
				        {
				            lv.removeHeaderView(header);
				        } 
						
						if(header != null)
						{
							((TextView)header.findViewById(R.id.accel_points)).setVisibility(View.GONE);
						}
					}catch(Exception e){}
					
					// Tapping a group row does nothing.
					lv.setAdapter(new GroupLeaderboardListAdapter(getHostActivity(), R.layout.game_leaderboard_row, R.id.count, gamesLeaders));
					registerForContextMenu(lv);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			        {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long id) 
						{
						}
			        });
				} catch (Exception e) { }
			}});
	}
	
	// Reads the user's game record on the calling thread, then binds the user list on the UI
	// thread. If the current user is missing from the list, a "me" row is appended. The game's
	// flags decide which view buttons stay visible and which view becomes the default.
	private void fillList(final ArrayList<User> gamesLeaders, boolean loadCachedData)
	{
		try 
		{
			Game game = rec.db.getUserGame(PrefsUtils.getUserId(rec), gameId);
			getActivity().runOnUiThread(new Runnable()
			{
				public void run() 
				{
					if(getView() == null)
					{
						return;
					}

					User player = rec.db.getUserById(PrefsUtils.getUserId(rec));
					boolean found = false;
					for(User l: gamesLeaders)
					{
						// Membership is decided by matching oplsId, not by object identity.
						if(l.getOplsID() == player.getOplsID())
						{
							found = true;
							break;
						}
					}
					
					// Append the current user when not already listed
					if(!found)
					{
						// The "me" row goes at the end of the list and carries the user's earned
						// and acceleration points from the game record.
						User me = new User(0, player.getOplsID(), player.getUserID(),
								PrefsUtils.getUsername(rec),
								rec.phrases.getPhrase("me"),
								"", 
								0,
								"", "", "", "",
								0, game.getEarnedPoints(), game.getTotalPoints());
						me.setAvatarHash(player.getAvatarHash());
						me.setAvatarSize(player.getAvatarSize());
						me.setGamePoints(game.getEarnedPoints());
						me.setGameAccelPoints(game.getAccelPoints());
						gamesLeaders.add(me);
					}
					
					mAdapter = new LeaderboardListAdapter(getHostActivity(), R.layout.game_leaderboard_row, R.id.count, gamesLeaders);
					
					// The three checks run in order and later ones override earlier ones. For
					// example, with the overall and group views shown and the challenge view
					// hidden, only the third block runs and the default becomes GROUP. This class
					// never makes a button visible again once it is hidden here.
					if(!game.isLeaderboardShowMaster())
					{
						leadersBtn.setVisibility(View.GONE);
						
						if(game.isLeaderboardShowGroup())
						{
							DEFAULT_LEADER_TYPE = GROUP;
						} else {
							DEFAULT_LEADER_TYPE = CHALLENGE;	
						}
					}
					
					if(!game.isLeaderboardShowGroup())
					{
						groupBtn.setVisibility(View.GONE);
						
						if(game.isLeaderboardShowMaster())
						{
							DEFAULT_LEADER_TYPE = LEADERS;
						} else {
							DEFAULT_LEADER_TYPE = CHALLENGE;
						}						
					}

					if(!game.isLeaderboardShowChallenge())
					{
						challengeBtn.setVisibility(View.GONE);
						
						if(game.isLeaderboardShowGroup())
						{
							DEFAULT_LEADER_TYPE = GROUP;
						} else {
							DEFAULT_LEADER_TYPE = LEADERS;
						}						
					}

					// Pull-to-refresh reloads the current default view from the server.
					pullToRefreshView.setOnRefreshListener(new OnRefreshListener() 
					{
					    public void onRefresh(PullToRefreshBase refreshView) 
					    {
					    	updateLeaderboardData(DEFAULT_LEADER_TYPE,  false, true);
					    }
					});
					ListView lv = (ListView)pullToRefreshView.getRefreshableView();

					try{
						// The header is removed before being added, which avoids a duplicate. The
						// false flag makes the header row non-selectable.
						if(lv.getAdapter() == null)
				        {
							lv.removeHeaderView(header);
							lv.addHeaderView(header, null, false);							
				        } 
						
						if(header != null)
						{
							((TextView)header.findViewById(R.id.accel_points)).setVisibility(View.VISIBLE);
						}
					}catch(Exception e){}
					
					lv.setAdapter(mAdapter);
					registerForContextMenu(lv);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			        {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long id) 
						{						
							try {
								// The click id is the data position without the header:
								// ArrayAdapter uses the position as the item id, and the header
								// wrapper shifts it. For example, tapping the first row below the
								// header gives index 1 but id 0. Only the current user's own row
								// opens the avatar upload screen.
								if(gamesLeaders.get((int)id).getOplsID() == player.getOplsID())
								{							
									Bundle bundle = new Bundle();
									bundle.putBoolean("selfcontained", true);
	
									bundle.putString("com.garsavo.opmw.from", "forumAvatar");
	
									bundle.putString("title", rec.phrases.getPhrase("upload_avatar"));
									bundle.putString("description", rec.phrases.getPhrase("upload_avatar_description"));
						        	
						        	// The pending fragment is stored on the app state before the
						        	// full-screen activity starts, so the activity can pick it up
						        	// through the "fragmenttransaction" extra.
						        	rec.setPendingFragment(MyPicturesFragment.newInstance(bundle), "mypictures");
						        	Intent intent = new Intent(getActivity(), FullScreenFragmentActivity.class);
						        	intent.putExtra("fragment", "fragmenttransaction");
							   	    startActivity(intent);
								}
							} catch (Exception e) { }								
						}
			        });
				}
			});
		} catch (Exception e) { }
	}

	// Runs on the UI thread because it restyles the buttons and the menu, then loads on a new
	// thread. It records the type as the shared default, highlights that view's button, shows
	// select_peers only for CHALLENGE, and then reads cached or downloaded JSON. The parsed result
	// goes to the matching fill method. embedded is forwarded to fillList.
	private void updateLeaderboardData(final int leaderType,final boolean loadCachedData,
			final boolean embedded)
	{	
		DEFAULT_LEADER_TYPE = leaderType;
		
		if(leaderType == LEADERS)
		{
			leadersBtn.setBackgroundResource(R.drawable.bg_pressed);
			groupBtn.setBackgroundResource(R.drawable.bg_button);
			challengeBtn.setBackgroundResource(R.drawable.bg_button);
			peersBtn.setVisibility(View.GONE);
		} else if(leaderType == GROUP) {
			leadersBtn.setBackgroundResource(R.drawable.bg_button);
			groupBtn.setBackgroundResource(R.drawable.bg_pressed);
			challengeBtn.setBackgroundResource(R.drawable.bg_button);
			peersBtn.setVisibility(View.GONE);
		} else if(leaderType == CHALLENGE) {
			leadersBtn.setBackgroundResource(R.drawable.bg_button);
			groupBtn.setBackgroundResource(R.drawable.bg_button);
			challengeBtn.setBackgroundResource(R.drawable.bg_pressed);
			peersBtn.setVisibility(View.GONE);
		}

		if(leaderType == CHALLENGE && mMenu != null)
		{
			mMenu.findItem(R.id.select_peers).setVisible(true);					
		} else if(mMenu != null){
			mMenu.findItem(R.id.select_peers).setVisible(false);					
		}

		Thread backgroundThread = new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					JSONObject resultJSON = null;					
					if(loadCachedData)
					{
						resultJSON = loadCachedData(leaderType);		
					}
					
					// Downloads when the cache was not asked for, or when it was asked for but
					// gave nothing usable.
					if(!loadCachedData || (loadCachedData && resultJSON == null))
					{
						if(leaderType == LEADERS || leaderType == CHALLENGE)
						{
							resultJSON = getLeaderboardDataFromServer(leaderType);			
						} else {
							resultJSON = getGameGroupScoresFromServer();	
						}
					}
					
					// Both views parse the same leaderboard JSON; LEADERS lists its leaders and
					// CHALLENGE lists its peers.
					if(leaderType == LEADERS || leaderType == CHALLENGE)
					{
						if(resultJSON != null)
						{
							leaderboard = Parser.parseGameLeaders(resultJSON, gameId, rec);
							
							if(leaderboard != null)
							{								
								switch(leaderType)
								{
									case LEADERS:
									{
										fillList(leaderboard.getLeaders(), embedded);
										break;
									}
									
									case CHALLENGE:
									{
										fillList(leaderboard.getPeers(), embedded);
										break;
									}
								}								
							}
						}
					} else {
						// Group scores are parsed for every type other than LEADERS and CHALLENGE,
						// but the list is filled only for GROUP.
						gameGroups = Parser.parseGameGroupScores(resultJSON, gameId, rec);
						
						if(gameGroups != null && leaderType == GROUP)
						{
							fillGroupList(gameGroups.getGroups());
						}
					}
					
					// The fill methods posted their work to the UI queue earlier, so the spinner
					// stops only after the list has been bound.
					getActivity().runOnUiThread(new Runnable()
					{
						public void run() 
						{
							pullToRefreshView.onRefreshComplete();
						}
					});
				} catch (Exception e) { 
					// On failure the spinner is stopped only while the fragment is still attached
					// and visible.
					if(getActivity() != null && isVisible())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run() 
							{
								if(pullToRefreshView != null)
								{
									pullToRefreshView.onRefreshComplete();			
								}
							}
						});
					}
				}
			}
		});
		backgroundThread.start();
	}
	
	// Undoes onResume's registrations, so events and state updates stop reaching a paused
	// fragment.
	@Override
	public void onPause()
	{
		super.onPause();
		
		EventBus.getDefault().unregister(this);
		
		if(rec != null)
		{
			rec.resetActiveFragment(this);
		}
	}
	
	// After the application reports a completed state update, the current view is downloaded
	// again. The list view is looked up again before the spinner is shown, and the load's end
	// stops that spinner.
	@Override
	public void onStateUpdate(int action, Bundle data)
	{
		if(action == ApplicationEventListener.STATE_UPDATE_COMPLETED && isAdded())
		{
			try {
				updateLeaderboardData(DEFAULT_LEADER_TYPE, false, true);
				pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.list);
				if(pullToRefreshView != null)
				{
					pullToRefreshView.setRefreshing();
				}
			} catch (Exception e) { }
		}
	}
	
	// Keeps the menu for later toggling and shows select_peers only while the challenge view is
	// the default.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		super.onCreateOptionsMenu(menu, menuInflater);		
		mMenu = menu;
		menuInflater.inflate(R.menu.menu_game_leaderboard, menu);
		menu.findItem(R.id.select_peers).setTitle(rec.phrases.getPhrase("challenger_search_btn"));
		
		if(DEFAULT_LEADER_TYPE == CHALLENGE)
		{
			menu.findItem(R.id.select_peers).setVisible(true);					
		} else {
			menu.findItem(R.id.select_peers).setVisible(false);					
		}
	}
	
	// Opens the same peer dialog as the peers button, but only after a leaderboard has loaded.
	// Returning false lets other handlers still see the selection.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		if(item.getItemId() == R.id.select_peers && leaderboard != null)
		{
			getArguments().putInt("requestCode", REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE);									
			FragmentManager fm = getFragmentManager();
			GamePeerDialogFragment dFrag = new GamePeerDialogFragment(leaderboard.getPeers(), gameId);
			dFrag.show(fm, "dialog42");							
		}
		
		return false;
	}
	
	// Reached through onResume's replay. A positive result from the peer dialog shows the refresh
	// spinner.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE)
		{			   		
   		 	if(resultCode > 0)
   		 	{
   		 		pullToRefreshView.setRefreshing();
   		 	}
   		}
	}
	
	// Passes validation codes to the shared handler with the host activity. Updates arriving
	// before the app state is known are ignored.
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void onValidationUpdate(final int code, final String message) 
	{  
		if(rec == null)
		{
			return;
		}
		
		try
		{
			ValidationUtils.processActivityValidationRequest(getActivity(), code, message, rec);				
		} catch (Exception e) { }
	}
    
    // Reapplies all localized texts when the language changes, once the app state is known.
    @Override
	public synchronized void onLanguageUpdate() 
	{   
    	if(rec == null)
		{
			return;
		}
		
    	try {
    		i18n();	
    	} catch (Exception e)  { }    	
	}
	
	// Delivered on the main thread. For a download with action code 3 and item type
	// "forum_avatar", it waits 250 ms. It then installs a scroll listener, makes sure the header
	// is present, and puts the downloaded avatar into the visible row showing that user.
	@Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFileDownloadHandler(ApplicationDownloadEvent message)
	{
    	int action = message.getAction();
		DownloadFile downloadFile = message.getDownloadFile();
		
		if(action == 3)
		{		
			if(downloadFile.getItemType().equals("forum_avatar") && action == 3)
			{
		    	// The Handler is created on the main thread, so the delayed work runs on the main
		    	// looper.
		    	Handler mHandler = new Handler();
		    	mHandler.postDelayed(new Runnable() 
		    	{
					public void run()
					{
                        try {
                            final ListView listView = ((PullToRefreshListView)getView().findViewById(R.id.list)).getRefreshableView();
                            listView.setOnScrollListener(new AbsListView.OnScrollListener()
                            {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState)
                                {
                                    // When scrolling stops inside a nested OnPointScrollView, the
                                    // outer view scrolls to the top if the list is empty or its
                                    // first child sits at the top, and to offset 10000 otherwise.
                                    // Without a parent fragment the lookup throws, the exception
                                    // is swallowed, and nothing scrolls.
                                    switch (scrollState)
                                    {
                                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                        {
                                            try
                                            {
                                                View parent = getParentFragment().getView().findViewById(R.id.parent);

                                                if (parent instanceof OnPointScrollView)
                                                {
                                                    if (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0)
                                                    {
                                                        ((ScrollView) parent).smoothScrollTo(0, 0);
                                                    } else {
                                                        ((ScrollView) parent).smoothScrollTo(0, 10000);
                                                    }
                                                } 
                                            } catch (Exception e) {
                                            }

                                            break;
                                        }
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                                {
                                }
                            });

                            try {
                                // The header is added only while the list has no adapter.
                                if (listView.getAdapter() == null) {
                                    listView.removeHeaderView(header);
                                    listView.addHeaderView(header, null, false);
                                }
	                        } catch (Exception e) { }	
	
	                        // The download's tag is parsed as a data position; adding the header
	                        // count and subtracting the first visible position turns it into a child
	                        // index. For example, tag 7 with one header and first visible position 5
	                        // gives child 3. When the row is off screen this yields null or an
	                        // unrelated child, which the check below rejects.
	                        final View v = listView.getChildAt(
                                (Integer.parseInt(downloadFile.getTag())+listView.getHeaderViewsCount()-listView.getFirstVisiblePosition()));

                            // Accepts only a row whose Holder still shows the downloaded user, so
                            // recycled rows and the untagged header are skipped.
                            if(v != null && v.getTag() != null && ((Holder)v.getTag()).oplsId == downloadFile.getId())
                            {
                                final ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
                                if(avatar != null)
                                {
                                    // The bitmap is decoded before posting. runOnUiThread runs the
                                    // update at once because this code is already on the UI
                                    // thread.
                                    final BitmapDrawable bmp = new BitmapDrawable(downloadFile.getFile().getAbsolutePath());
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            // An empty downloaded file shows the default avatar
                                            // instead.
                                            if(downloadFile.getFile().length() > 0)
                                            {
                                                avatar.setImageDrawable(bmp);
                                            } else {
                                                avatar.setImageResource(rec.images.getImage("large_avatar"));
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) { }
                    }
		    	},250);
			}
		}				
	}
}
