/*
 * Shows a pull-to-refresh list of game activity stream entries, taken either from the local
 * database cache or from the server. On resume it reads the cache if the last server update was
 * under 12 hours ago, and otherwise it downloads. Loads run on background threads and post every
 * list change to the UI thread. The adapter draws two row kinds: normal entries with avatar, user,
 * game and relative date, and gap rows; tapping a gap row fetches up to 10 older entries and
 * appends them. EventBus download events refresh a visible row's avatar once its file arrives.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.StreamEntry;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class GameStreamFragment extends OnPointFragment implements ApplicationEventListener {

	private static final String							LOG_TAG								= "GameStreamFragment";
	private static final boolean						DBG									= false;
	/**
	 * Request code replayed from the arguments in onResume; onActivityResult only reacts to this
	 * value.
	 */
	private static final int REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE = 1;
	/**
	 * Application state giving access to the database, phrases and images; set in
	 * onActivityCreated or onResume, and read by nearly every method here.
	 */
	private ApplicationState 							rec									= null;
	/**
	 * Pull-to-refresh list container, looked up again from the view each time updateStreamData
	 * runs, so background callbacks use the current instance.
	 */
	private PullToRefreshListView 						pullToRefreshView					= null;
	/**
	 * Reference to the host activity, set in onActivityCreated and read by getHostActivity
	 * when a new adapter is built.
	 */
	private Activity									context								= null;
	@SuppressWarnings("unused")
	private boolean										mDualPane;

	/**
	 * Adapter currently set on the list; append mode in fillList reads and changes it, so a
	 * non-append fill must have run first.
	 */
	private StreamListAdapter							mAdapter							= null;

	/**
	 * Views of a normal row, kept in the row's tag for recycling.
	 */
	public class Holder
	{
		ImageView	avatar	 		= null;
		TextView 	date 			= null;
		TextView 	userName 	 	= null;
		TextView 	entryGameName 	= null;
		TextView 	entryAction 	= null;
		/**
		 * User id of the entry the row shows; the download handler compares it with the downloaded
		 * file's id, so a recycled row showing another user is not given the wrong avatar.
		 */
		int			oplsId			= 0;
	}
	
	/**
	 * Views of a gap row, plus the entry date that a tap passes to loadMoreEntries.
	 */
	public class GapHolder
	{
		TextView text		= null;
		long 	timestamp	= 0;
	}
	
	/**
	 * Adapter over a list of stream entries that renders gap and normal entries with different
	 * layouts.
	 */
	public class StreamListAdapter extends ArrayAdapter<StreamEntry>
	{
		ArrayList<StreamEntry>		objects	= null;
		Activity					context	= null;

		public StreamListAdapter(Activity context, int resource, int textViewResourceId, ArrayList<StreamEntry> objects)
		{
			super(context, resource, textViewResourceId, objects);

			// The same list is handed to ArrayAdapter, so remove and addAll in fillList change the
			// list that getCount and getView read here.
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
			View v = convertView;

			try
			{
				// A position past the end of the list makes the method return null.
				if (objects != null && objects.size() > position)
				{
					Holder holder = null;
					GapHolder gapHolder = null;

					LayoutInflater inflator = context.getLayoutInflater();

					// Inflates a new view when there is no recycled view or its tag holder doesn't
					// match the entry kind. For example, a recycled view tagged with a Holder
					// cannot be reused for a gap entry, so a gap row is inflated instead.
					if (v == null || ((!(v.getTag() instanceof GapHolder) && objects.get(position).isGap()) || (!(v.getTag() instanceof Holder) && !objects.get(position).isGap())))
					{
						// Not a valid recycled view, we must inflate the view
						if (!objects.get(position).isGap())
						{
							if (!objects.get(position).isGap())
							{
								v = inflator.inflate(R.layout.game_stream_row, null);

								holder = new Holder();

								holder.avatar   		= (ImageView) v.findViewById(R.id.avatar);
								holder.date 			= (TextView) v.findViewById(R.id.date);
								holder.userName 		= (TextView) v.findViewById(R.id.user_name);
								holder.entryGameName 	= (TextView) v.findViewById(R.id.entry_game);
								holder.entryAction 		= (TextView) v.findViewById(R.id.entry_action);
	
								v.setTag(holder);
							}
						}
						else
						{
							v = inflator.inflate(R.layout.game_stream_gap_row, null);

							gapHolder = new GapHolder();

							gapHolder.text = (TextView) v.findViewById(R.id.text);

							v.setTag(gapHolder);
						}
					}
					else
					{
						// A matching recycled view keeps its existing tag, chosen by the entry
						// kind.
						if (!objects.get(position).isGap())
							holder = (Holder) v.getTag();
						else
							gapHolder = (GapHolder) v.getTag();
					}

					StreamEntry item = objects.get(position);

					if (item != null)
					{
						if (!item.isGap())
						{
							holder.userName.setText(item.getEntryUserName());
							holder.entryGameName.setText(item.getGame() + "");
							holder.date.setVisibility(View.VISIBLE);
							// The entry date is shown relative to now with second granularity and
							// abbreviated wording.
							holder.date.setText(DateUtils.getRelativeTimeSpanString(item.getEntryDate(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()); 
							// Storing the user id on the holder lets onFileDownloadHandler check,
							// once a later download finishes, that this row still shows the same
							// user.
							holder.oplsId = item.getEntryUserId();

							// Custom avatars begin here
							File downloadFile = FileUtils.getUserGravatar(rec, position, holder.oplsId, item.getEntryUserName(), item.getAvatarSize(), false);
							BitmapDrawable icon = null;
							if (downloadFile != null) {
								icon = new BitmapDrawable(downloadFile.getAbsolutePath());
							}
							// A null file short-circuits here, since icon stays null, so length()
							// is only read on a non-null file; an empty file also falls back to
							// the default large_avatar image.
							if (icon == null || downloadFile.length() <= 0) {
								holder.avatar.setImageResource(rec.images.getImage("large_avatar"));
							}
							else {
								holder.avatar.setImageDrawable(icon);
							}
							// Custom avatars end here
						}
						else
						{
							gapHolder.text.setText(rec.phrases.getPhrase("gamestream_getmore"));
							// The gap's entry date is kept so a tap on this row can ask for
							// entries older than it.
							gapHolder.timestamp = item.getEntryDate();
						}
					}
				}
				else
					return null;
			}
			catch (Exception ex)
			{
	
			}

			return v;
		}

	}

	/**
	 * Gap rows are not filled in; only the gap type is read.
	 */
	private void fillGap(int position, StreamEntry entry)
	{
		if (entry.getGapType() != 1)
			entry.getGapType();
	}

	/**
	 * Fills the list with the given entries.
	 * 
	 * @param append	If true, the last row is removed and the new entries are appended at the end of the list, if false, a new adapter with the entries is set.
	 * @param entries	The array list of entries to show.
	 * 
	 */
	private void fillList(final ArrayList<StreamEntry> entries, final boolean append)
	{
		try
		{
			// Runs on the UI thread because the adapter and list views may only be changed there,
			// while callers run on background threads.
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Skips the update when the fragment's view no longer exists, for example
					// after it was torn down while a download was running.
					if (getView() == null)
						return;
					
					if (!append)
					{
						// A non-append fill replaces the adapter and rebinds the refresh listener,
						// the item click listener and the context menu on the inner ListView.
						mAdapter = new StreamListAdapter(getHostActivity(), R.layout.game_stream_row, R.id.count, entries);
						
						pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
							public void onRefresh(PullToRefreshBase p) {
								initiateRefresh();
			
							}
			
						});
			
						ListView l = pullToRefreshView.getRefreshableView();
						l.setAdapter(mAdapter);
						registerForContextMenu(l);
			
						l.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// Only gap rows react to taps; their stored timestamp bounds the
								// older entries to request.
								if (view.getTag() instanceof GapHolder)
									loadMoreEntries(((GapHolder) view.getTag()).timestamp);
							}
						});
					}
					else
					{
						// Append mode drops the row at the end of the adapter from both the
						// adapter and the database before adding the new entries after it. This
						// needs mAdapter to be set and not empty.
						StreamEntry item = mAdapter.getItem(mAdapter.getCount() - 1);
						mAdapter.remove(item);
						rec.db.removeStreamEntry(item.getUserId(), item.getEntryId());
						mAdapter.addAll(entries);
					}
				}
			});
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Convenience point of interaction to the fillList method.
	 * 
	 * @param entries	The entries to fill the list with.
	 */
	@SuppressWarnings("unchecked")
	private void fillEntries(final boolean append, final ArrayList entries)
	{
		// Passes the untyped list through to fillList with the arguments in its order.
		fillList(entries, append);
	}

	/**
	 * Depending on the last update time, after more than 12 hours it will trigger a refresh, otherwise it will display cached data
	 * 
	 */
	private void getCachedOrLatestData()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			
			long lastUpdateTime = rec.db.getLongUserPreference(PrefsUtils.getUserId(rec), "activitystream_last_update_time", 0);
			// Twelve hours in milliseconds is 43,200,000, which fits in an int. With no stored
			// time the default is 0, so the difference is the whole current time and a server
			// download is chosen.
			boolean updateData = (currentTime - lastUpdateTime) > (1000 * 60 * 60 * 12);
			
			if (updateData)
			{
				// Shows the refresh indicator before the server download starts; the cached path
				// does not set it here.
				pullToRefreshView.setRefreshing();
				updateStreamData(false);
			}
			else
				updateStreamData(true);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Gets data from the activity stream
	 * 
	 * @param	timestamp	The timestamp of the newest entry, 0 means latest entries.
	 * @param 	count		How many entries should be downloaded maximum.
	 * @return	The parsed entries, or null if nothing was received.
	 */
	private ArrayList<StreamEntry> getStreamDataFromServer(final long timestamp, final int count)
	{
		// The map entry is a flag that the download callback and the exception path set, to end
		// the wait loop below.
		final HashMap<String, Boolean> readyToProceed = new HashMap<>();
		readyToProceed.put("proceed", false);
		final ArrayList<JSONObject> results = new ArrayList<>();

		try {

			SyncUtils.genericDownloadAndParse(rec, Request.getActivityStreamURL(rec, timestamp, count), new SyncUtils.RunnableArg() {
				@Override
				public void run(final JSONObject result) {
					// Only a request for the latest entries, with timestamp 0, records the last
					// update time and refreshes the sync label; requests for older entries leave
					// both unchanged.
					if (rec.db != null && timestamp == 0) {
						rec.db.setUserPreference(PrefsUtils.getUserId(rec), "activitystream_last_update_time", System.currentTimeMillis());
						updateLastSyncDisplay();
					}
					results.add(result);
					readyToProceed.put("proceed", true);
				}
			});

		} catch (OnPointParseException e) {
			// check to see if the reason of exception is due to authori-
			// zation failure.
			SyncUtils.isTokenStillAuthorized(rec, e.getStatusCode(), e.getvCode(), true);
			readyToProceed.put("proceed", true);
		}

		int	waitAttempt 	= 0;
		int	waitMaxAttempts	= 200;

		// Polls for the flag with backoff. The sleep is 50 × 2^(attempt mod 10) ms, so 50, 100,
		// 200 … 25,600 ms, and then the cycle starts again at 50. One cycle sleeps 51,150 ms, and
		// 200 attempts make 20 cycles, about 17 minutes at most. If the callback has already run,
		// there is no sleep.
		while (!(boolean) (readyToProceed.get("proceed")))
		{
			if (waitAttempt >= waitMaxAttempts)
				break;

			try
			{
				Thread.sleep((long) (Math.pow(2, waitAttempt % 10)) * 50);
			}
			catch (InterruptedException e) {
			}

			waitAttempt++;
		}

		// Only the first received JSON result is parsed, with the same count limit; an empty
		// result list gives null.
		if (results.size() > 0) {
			return Parser.parseGameActivityStream(results.get(0), count, rec);
		}
		else
			return null;
	}

	/**
	 * Gets up to 10 entries from the server.
	 * 
	 * @param timestampt	The timestamp of the newest entry to get, this is usually passed as 0 to retrieve the latest entries.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private ArrayList loadServerData(final long timestampt)
	{
		// Asks for at most 10 entries per request.
		int countNumber 		= 10;
		ArrayList streamData    = getStreamDataFromServer(timestampt, countNumber);

		return streamData;
	}

	/**
	 * Initiates the refresh, grabbing new data from the server.
	 * 
	 */
	private void initiateRefresh()
	{
		try
		{
			// updateStreamData returns as soon as its thread starts, so the completion posted
			// below does not wait for the download; the thread sets and clears the indicator again
			// itself.
			updateStreamData(false);
			updateLastSyncDisplay();
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					pullToRefreshView.onRefreshComplete();
				}
			});
		}
		catch (Exception ex)
		{
			// The indicator is cleared after a failure only while the fragment is attached and
			// visible.
			if (getActivity() != null && isVisible())
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (pullToRefreshView != null)
							pullToRefreshView.onRefreshComplete();
					}
				});
			}
		}
	}
	
	/**
	 * loads cached data if any
	 * 
	 * @return List of StreamEntry objects
	 */
	private ArrayList<StreamEntry>loadCachedData()
	{
		try
		{
			// Reads the stream stored for the current user id; any failure gives null, which
			// callers treat as no data.
			ArrayList<StreamEntry> cachedData = rec.db.getUserActivityStream(PrefsUtils.getUserId(rec));
			
			return cachedData;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Calls the server on a new thread to get more entries older than the given timestamp and appends them.
	 * 
	 */
	private void loadMoreEntries(final long timestamp)
	{
		// Runs the network call off the UI thread; a null result leaves the list as it is, and
		// otherwise the entries are appended.
		Thread thread = new Thread(new Runnable()	{
			  
	           public void run() 
	           {
	        	   ArrayList streamData = loadServerData(timestamp);
	        	   if (streamData != null)
	        	   	fillEntries(true, streamData);
	           }
	      });
		
		thread.start();
	}
	
	public Activity getHostActivity()
	{
		return context;
	}
	
	/**
	 * Returns a new instance of the GameStreamFragment
	 * 
	 * @return Game Stream Fragment
	 */
	public static GameStreamFragment newInstance()
	{
        // Supplies an empty arguments Bundle, which i18n and onResume read without a null check in
        // i18n.
        GameStreamFragment f = new GameStreamFragment();
        
        // Supply parameters as an argument
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }
	
	/**
	 * Updates the last sync display
	 * 
	 */
	private void updateLastSyncDisplay()
	{
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Labels are only updated after at least one recorded server update, that is,
					// when the stored time is above 0.
					if (rec.db != null)
					{
						long lastUpdateTime = rec.db.getLongUserPreference(PrefsUtils.getUserId(rec), "activitystream_last_update_time", 0);

						if (lastUpdateTime > 0)
						{
							String timeDisplay = DateUtils.getRelativeTimeSpanString(lastUpdateTime, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
							pullToRefreshView.setLastUpdatedLabel(rec.phrases.getPhrase("last_sync") + " " + timeDisplay);
			
							pullToRefreshView.setPullLabel(rec.phrases.getPhrase("pull_to_refresh"));
							pullToRefreshView.setReleaseLabel(rec.phrases.getPhrase("release_to_refresh"));
							pullToRefreshView.setRefreshingLabel(rec.phrases.getPhrase("gamestream_loading"));
						}
					}
				}
			});
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Updates the stream data either from the cache or from the server, also updates the sync display.
	 * 
	 * @param loadCachedData		If set to true, the data will be loaded from the cache, otherwise it will go to the server.
	 *  
	 */
	private void updateStreamData(final boolean loadCachedData)
	{

		// Does the loading on a new thread. The UI thread shows the indicator, the data is loaded
		// from the cache or the server, the list is replaced, and then the sync label and
		// indicator are updated.
		Thread thread = new Thread(new Runnable()	{
			 
	           public void run() 
	           {
	        	   try
	        	   {
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (getView() == null)
									return;
								// The list container is looked up again from the current view
								// before use, because the earlier reference may belong to an older
								// view.
								pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.list);
								if (pullToRefreshView != null)
									pullToRefreshView.setRefreshing();
							}
						});
	        	          
		        	    ArrayList streamData 	= null;
	
		        	    if (loadCachedData)
		        	    	streamData  = loadCachedData();
		        	    else
		        	    	streamData  = loadServerData(0);
		        
		        	    // A null result, such as a failed download, keeps the current list instead
		        	    // of clearing it.
		        	    if (streamData != null)
		        	    	fillEntries(false, streamData);
		        					
		        	    updateLastSyncDisplay();
		        	    
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								pullToRefreshView.onRefreshComplete();
							}
						});
	        	   }
	        	   catch (Exception ex)
	        	   {
	        		   // After a failure the indicator is cleared only if the fragment is still
	        		   // attached and visible, since getActivity may be null after it is detached.
	        		   if (getActivity() != null && isVisible())
	        		   {
	        			   getActivity().runOnUiThread(new Runnable()
	        			   {
	        				   public void run()
	        				   {
	        					   if (pullToRefreshView != null)
	        					   pullToRefreshView.onRefreshComplete();
	        				   }
	        			   });
	        		   }
	        	   }
	           }
	      });
		
		thread.start();
	
	}
	
	private void i18n()
	{
		// The activity title is set unless the arguments carry embedded set to true.
		if (!getArguments().containsKey("embedded") || !getArguments().getBoolean("embedded"))
		{
			getActivity().setTitle(rec.phrases.getPhrase("gamestream_menu"));
		}
		updateLastSyncDisplay();
		

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		rec = ((ApplicationState) getActivity().getApplication());
        // Registers this fragment with the application so it receives language, state and
        // validation callbacks; onPause removes it.
        rec.addActiveFragment(this); //register this as an active event listener
        
		//check for tablet sized screen
		View leftPane = getActivity().findViewById(R.id.leftpane);
		// Dual pane is detected by a visible left pane view in the host activity's layout.
		mDualPane = leftPane != null && leftPane.getVisibility() == View.VISIBLE;
		
		context = getActivity();
		
		pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.list);
		// Binds the pull gesture to a server refresh; fillList binds it again when it replaces the
		// adapter.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			public void onRefresh(PullToRefreshBase p) {
				initiateRefresh();

			}

		});
		
		setHasOptionsMenu(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case REQUEST_CODE_COMPLETED_UPDATE_CHALLENGE:
			{
				// Any positive result code for the challenge update request starts the refresh
				// indicator.
				if (resultCode > 0)
				{
					pullToRefreshView.setRefreshing();
				}
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		try 
		{
			inflater.inflate(R.menu.menu_game_leaderboard, menu);
		}
		catch (Exception ex)
		{
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.game_activity_stream, container, false);
	}

	/**
	 * Delivered on the main thread by EventBus and registered only between onResume and onPause.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent e)
	{
			final int event 			= e.getAction();

		final DownloadFile downloadFile = e.getDownloadFile();

		// Only action code 3 is handled, and only for files of the forum_avatar item type.
		if(event == 3)
		{
			try
			{
				if (downloadFile.getItemType().equals("forum_avatar"))
				{	
					if (event == 3)
					{
						// The row update waits 250 ms before it looks up the visible row.
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								try
								{
									PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.list);
	
									ListView listview = pullToRefreshView.getRefreshableView();
	
									int firstVisiblePos		= listview.getFirstVisiblePosition();
									int relativePosition 	= 0;
	
									View currentView 		= null;
	
									// The download tag is read as the list position. Subtracting
									// the first visible position gives the child index; for
									// example, tag 7 with first visible 5 gives child 2. A row
									// scrolled off screen gives no child, and nothing changes.
									Integer positionInteger = Integer.parseInt(downloadFile.getTag());
	
									relativePosition 		= positionInteger - firstVisiblePos;
	
									currentView 			= listview.getChildAt(relativePosition);
	
									if (currentView != null && currentView.getTag() != null &&  currentView.getTag() instanceof Holder)
									{								    				
										Holder thisHolder = (Holder) currentView.getTag();
	
										// The row is updated only if it still shows the user whose
										// avatar was downloaded.
										if (thisHolder.oplsId == downloadFile.getId())
										{
											final ImageView imageView = (ImageView) currentView.findViewById(R.id.avatar);
	
											if (imageView != null)
											{
												final BitmapDrawable icon = new BitmapDrawable(downloadFile.getFile().getAbsolutePath());
	
												getActivity().runOnUiThread(new Runnable()
												{
													public void run()
													{
														// An empty downloaded file falls back to the default
														// large_avatar image.
														if (downloadFile.getFile().length() > 0)
															imageView.setImageDrawable(icon);
														else
															imageView.setImageResource(rec.images.getImage("large_avatar"));
													}
												});
	
											}
										}
									}
								}
								catch (Exception ex)
								{
									
								}
							}
						}, 250);//delay before updating the image view
					}
					
				}
			}
			catch (Exception ex)
			{
				
			}
		}
	}

	@Override
	public synchronized void onLanguageUpdate()
	{
		// Ignores language updates that arrive before the application state has been set.
		if (rec == null)
			return;
		
		try
		{
			i18n();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		item.getItemId();

		// Always returns false, so the selection is never reported as consumed here.
		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregisters from EventBus and the application so no download or state events reach a
		// paused fragment.
		EventBus.getDefault().unregister(this);
		
		if(rec!= null)
			rec.resetActiveFragment(this); //deregister this

	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (rec == null)
		{
			rec = ((ApplicationState) getActivity().getApplication());
			rec.addActiveFragment(this); //register this
		}
		else
			rec.addActiveFragment(this); //register this

		// The check prevents a second EventBus registration when the fragment is still registered.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		
		
		if (isVisible())
		{
			Bundle args = getArguments();
			// Replays a result that the host activity stored through ResultsInterface. The request
			// code is then set to 0 and the result code cleared, so the next resume calls
			// onActivityResult with 0, which matches no case.
			if (args != null && args.containsKey("requestCode"))
			{
				onActivityResult(args.getInt("requestCode"), ((ResultsInterface) getActivity()).getResultCode(), ((ResultsInterface) getActivity()).getResultIntent());
				args.putInt("requestCode", 0);
				((ResultsInterface) getActivity()).setResultCode(0);
			}
		}
		
		// Loading runs on every resume, and the title and labels are then refreshed.
		getCachedOrLatestData();
		i18n();
		
		setHasOptionsMenu(false);
	}

	@Override
	public void onStateUpdate(int state, Bundle data)
	{
		// A completed application update reloads the latest entries from the server, but only
		// while the fragment is added.
		if (state == ApplicationEventListener.STATE_UPDATE_COMPLETED)
		{
			try
			{	
				if (isAdded())
					updateStreamData(false);
			}
			catch (Exception ex)
			{
			}
		}

	}
	
	@Override
	public synchronized void onValidationUpdate(int code, String message)
	{
		if (rec == null)
			return;
		
		try
		{
			// Hands validation codes and messages to the shared handler with the host activity.
			ValidationUtils.processActivityValidationRequest(getActivity(), code, message, rec);
		}
		catch (Exception ex)
		{
	  	}
	
	}

}
