/*
 * Shows the user's games in an expandable list with an active group and a finished group. On
 * activity creation, loadCachedData reads the stored games on a worker thread. It then calls
 * fillExpandableList, which builds the group and child maps on that thread and hands them to the
 * UI thread. There the fields are swapped, an adapter is built, every group is expanded and child
 * clicks are wired to open a GameDetailFragment. The refresh menu item runs updateGameListData,
 * which downloads and parses the game list and then reloads from the database. The static
 * accessors let the anonymous Runnables and callbacks reach the fragment's private state.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.containers.GamesExpandableListAdapter;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class GamesListFragment
    extends OnPointFragment
    implements ApplicationEventListener
{
	
	/***  Initialize Debug Options and Fields  ***/
	
	private static final String LOG_TAG = "GamesNavigationFragment";

	private static final boolean DBG = false; // debug flag
	
	/***  Initialize Application Specific Fields  ***/
	
	private ApplicationState appState;
	
	/**
	 * Replaced on every load inside the UI-thread runnable, then read back through getAdapter when
	 * binding the list and expanding its groups.
	 */
	private ExpandableListAdapter mAdapter;
	
	/**
	 * Parallel to groupData: childData.get(i) holds the rows under group i. Both lists are replaced
	 * on the UI thread on every load, and the adapter reads them.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
    private ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
    
    /**
     * Set in onActivityCreated and passed to each new GamesExpandableListAdapter through
     * getHostActivity.
     */
    private Activity hostActivity;
    
    /**
     * True only when the host layout has a leftpane view that is currently visible.
     */
    private boolean mDualPane;
	
	public static GamesListFragment newInstance()
	{
		GamesListFragment fragment;
		
		fragment = new GamesListFragment();
		
		return fragment;
	}
	
	/**
	 * Sets the activity title from the phrase table, so appState must already be set.
	 */
	private void i18n()
	{
		getActivity().setTitle(
				appState.phrases.getPhrase( "general_gamification" ) );
	}

    /**
     * Runs on the loader thread and fills new local lists, so the fields the adapter reads are
     * replaced only on the UI thread. With null games both lists stay empty and the shown list is
     * cleared. Each game is checked in both passes and lands in exactly one group.
     */
    private void fillExpandableList( ArrayList<com.garsavo.opmw.containers.Game> games)
	{

    	
    	final ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
    	final ArrayList<ArrayList<HashMap<String, Object>>> childs = new ArrayList<ArrayList<HashMap<String, Object>>>();
    	    	
    	if(games != null) {
    	
    	// The two entries only set the number of passes; the group titles come from phrases chosen
    	// by index.
    	String[] testsTitles = {"active", "finished"};
    	
    	
    	String title = "";
    	
    	for(int j=0; j<testsTitles.length;j++)
    	{
    	   	if(j==0) {
        		title = appState.phrases.getPhrase("games_active");
        	} else if(j == 1) {
        		title = appState.phrases.getPhrase("games_finished");
        	} else {
        		title = "";
        	}    	   	
    	   	
    	   	// A group with an empty title is skipped before both groups.add and childs.add, which
    	   	// keeps the two lists the same length.
    	   	if(title.equals(""))
    	   		continue;

    	   	HashMap <String,String> gameList = new HashMap <String,String> ();
    	   	gameList.put("title", title);
    	   	
    	   	groups.add(gameList);
    		

    	    //  Add Child Nodes
    	    ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
    	    for (com.garsavo.opmw.containers.Game game : games) {
    	    	

                // Pass 0 keeps games that are not expired and pass 1 keeps expired ones. For
                // example, a game whose isExpired() is true is skipped in pass 0 and added in pass
                // 1.
                if (j==0 && game.isExpired())
        			continue;
        		else if (j==1 && !game.isExpired())
        			continue;
        		
        		// Each child row is a map keyed by field name, and the adapter receives these maps
        		// as childData.
        		HashMap<String, Object> curGameMap = new HashMap<String, Object>();
        		
        		curGameMap.put("id",         game.getId());
        		curGameMap.put("name",       game.getName());
        		curGameMap.put("thumbnail_size", game.getImageSize());
        		curGameMap.put("points",     game.getEarnedPoints());
        		curGameMap.put("accel_points", game.getAccelPoints());
        		curGameMap.put("totalpoints",game.getTotalPoints());
        		
               	// Values below 120000000 show the no-expiry phrase. Larger values are read by Date
               	// as epoch milliseconds and formatted as abbreviated month, day and four-digit
               	// year.
               	if(game.getExpirationDate() < 120000000) {
        			curGameMap.put("expires", appState.phrases.getPhrase("game_does_not_expire"));
        		} else { 
        			
        			curGameMap.put("expires", new SimpleDateFormat ("MMM d, yyyy").format(new Date( game.getExpirationDate() ))); 
        			
        			
        		}

        		children.add(curGameMap);

    	    }
    	    
    	    childs.add(children);
    	}
    	
    	}
    	
    	// Swaps in the new lists and builds the adapter before the view check, so the fields match
    	// the data even when no view exists.
    	getActivity().runOnUiThread(new Runnable () {

			@Override
			public void run() {
				
		    	GamesListFragment.this.groupData = groups;
		    	GamesListFragment.this.childData = childs;
		    	setAdapter (GamesListFragment.this, new GamesExpandableListAdapter(getAppState(GamesListFragment.this), getHostActivity(), getGroupData(GamesListFragment.this), getChildData(GamesListFragment.this)));

		    	
		    	
		    	// The fragment's view may already be destroyed when the worker finishes; in that
		    	// case only the data is updated.
		    	if(getView() == null)
		    		return;
		    	
		        ExpandableListView elv = (ExpandableListView)GamesListFragment.this.getView().findViewById(R.id.list);
		        
		        elv.setAdapter(getAdapter(GamesListFragment.this));
		        
		    	// Registering the list lets long-presses reach onContextItemSelected.
		    	GamesListFragment.this.registerForContextMenu(elv);
		        
		        // Every group is expanded, so all games show without tapping the headers.
		        for (int i = 0; i < getAdapter(GamesListFragment.this).getGroupCount(); i++) {
		        	elv.expandGroup(i);
		        }
		        
		        elv.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						
						// The clicked row's tag is a GameItemHolder, and its id field is the key
						// the detail fragment receives.
						int gameKey = ((GamesExpandableListAdapter.GameItemHolder) v.getTag()).id;
						
						Bundle args = new Bundle();
						args.putInt("com.garsavo.opmw.id", gameKey);
						
				        FragmentTransaction trans;
				    	GameDetailFragment newFragment;
					    
				    	trans = getFragmentManager().beginTransaction();
				    	    	
				        newFragment = GameDetailFragment.newInstance( args );    
				    	        
				    	// Custom animations apply only to operations added after this call, so it
				    	// must come before add.
				    	trans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				    	// The detail fragment is added over R.id.details with the tag
				    	// "gamedetails" rather than replacing, so this list stays underneath it.
				    	trans.add(R.id.details, newFragment, "gamedetails");
				    	trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

				    	// Back pops the detail fragment.
				    	trans.addToBackStack(null);		
				     	
				    	trans.commit();
						
						

						return true;
					}});
				
			}});
    	
	}
    
	/**
	 * Reads the current user's games from the local database on a new thread and passes them to
	 * fillExpandableList. Any exception ends the thread and leaves the list as it was.
	 */
	private void loadCachedData()
	{
	    	(new Thread(new Runnable (){

				@Override
				public void run() {
					ArrayList<com.garsavo.opmw.containers.Game> games;
					
		            try {
		            
		            	games = getAppState(GamesListFragment.this).db.getUserGamesShell( PrefsUtils.getUserId(getAppState(GamesListFragment.this)) );
		            	
		            	fillGameList(GamesListFragment.this, games);

		        	} catch ( Exception e ) {
		        		
		        	}
		        	
				}
	    		
	    	})).start();
	}
	
	/**
	 * Downloads the game list on a new thread. When data arrives, Parser.parseGames loads it into
	 * appState and the list reloads; null data shows the offline_mode toast instead.
	 */
	private void updateGameListData()
	{
		(new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					if (false) {
						throw (OnPointParseException) null;
					}
					SyncUtils.genericDownloadAndParse(getAppState(GamesListFragment.this), Request.getGameListURL(getAppState(GamesListFragment.this)), new SyncUtils.RunnableArg() {

						@Override
						public void run(JSONObject data) {
							try {
								if( data != null )
								{
			                        Parser.parseGames(data, getAppState(GamesListFragment.this));
			                        
			                        // Redraws from the database rather than from data, so the list
			                        // shows what the parser put there.
			                        reloadCachedData(GamesListFragment.this);
								}
								else
									Messenger.displayToast("offline_mode", getAppState(GamesListFragment.this));
			                    } catch( Exception e ) {
			                    }
						}
						
					});
				} catch (OnPointParseException e) {
					// A parse failure passes its status and validation codes on for the
					// authorization check. A failure that is no authorization matter (no
					// connection) leaves the cached list and says so.
					if (SyncUtils.isTokenStillAuthorized(getAppState(GamesListFragment.this), e.getStatusCode(), e.getvCode(), true))
						Messenger.displayToast("offline_mode", getAppState(GamesListFragment.this));
				}
			}
			
		})).start();
	}
	
	/***  Define Fragment Lifecycle  ***/
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		/*   Set this fragment as the application's active fragment */
		
    	 appState = (ApplicationState)getActivity().getApplication();
  	   	 // Makes this fragment the application's active fragment, the target of the event
  	   	 // callbacks below.
  	   	 appState.setActiveFragment( this );
		
		/*  Determine if the left pane is being displayed     */
    	
    	View detailsFragment = getActivity().findViewById(R.id.leftpane);
    	mDualPane = detailsFragment != null
                   && detailsFragment.getVisibility() == View.VISIBLE;
    	
    	
    	// The cached load reads through db, so nothing loads here when db is null.
    	if (appState.db != null )
        {
    		loadCachedData();
        }
    	
    	
    	hostActivity = getActivity();
    	
    	// Without this call onCreateOptionsMenu is not invoked and the refresh item never appears.
    	this.setHasOptionsMenu(true);
    	

	}
	
	/**
	 * These static accessors let the anonymous Runnables reach private fields through an explicit
	 * fragment reference.
	 */
	static public ArrayList getChildData(GamesListFragment f)
	{
		return f.childData;
	}
	
	static public ArrayList getGroupData(GamesListFragment f)
	{
		return f.groupData;
	}
	
	static public ExpandableListAdapter getAdapter(GamesListFragment f)
	{
		return f.mAdapter;
	}
	
	static public void setAdapter(GamesListFragment f, GamesExpandableListAdapter adpt)
	{
		f.mAdapter = adpt;
	}
	
	public class StatusChild {
		
		String name;
		int score;
		boolean isTest;
		
	}
	
	static public ApplicationState getAppState(GamesListFragment f)
	{
		return f.appState;
	}
	
	/**
	 * The download callback calls this to start another background load.
	 */
	static public void reloadCachedData(GamesListFragment f)
	{
	
		f.loadCachedData();
		
	}
	
	static public void fillGameList ( GamesListFragment f, ArrayList<com.garsavo.opmw.containers.Game> c) 
	{
		f.fillExpandableList(c);
	}
	
	public Activity getHostActivity()
	{
		return hostActivity;
	}

	
	/**
	 * Retitles the activity with the current phrases and returns early while appState is still
	 * null. Any exception from i18n, for example when no activity is attached, is ignored.
	 */
	@Override
	@SuppressWarnings("WrongThread")
	public synchronized void onLanguageUpdate()
	{
		if( appState == null )
		{
			return;
		}
		
		
		try
		{
			i18n();
		}
		catch ( Exception ignore )
		{ }
	}
	
	/**
	 * State changes need no action here; the list refreshes only through the menu.
	 */
	@Override
	public void onStateUpdate(int state, Bundle infoData) {
		return;
	}
	
	/**
	 * Hands the code and message to ValidationUtils with the host activity. It skips the call
	 * before appState exists and ignores any exception.
	 */
	@Override
	@SuppressWarnings("WrongThread")
	public synchronized void onValidationUpdate(int code, String message )
	{
		if( appState == null )
		{
			return;
		}
		
		try
		{
			ValidationUtils.processActivityValidationRequest( getActivity(), code, message, appState );
		}
		catch ( Exception ignore )
		{
			// DO NOTHING
		}
		return;
	}
	
	
	/***  Define Application Specific Methods  ***/

	public void onThumbnailDownload(String uuid, int imageSize) {
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    // The packed position in the menu info encodes the group index and, for child rows, the
	    // child index.
	    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    
	    // The long-pressed row view is cast to TextView to read its text.
	    TextView tv = (TextView) info.targetView;
	    
	    String title = tv.getText().toString();
	    
	    // The packed type chooses the toast text. For example, a long press on the second row of
	    // group 0 gives "title: Child 1 clicked in group 0".
	    int type = ExpandableListView.getPackedPositionType(info.packedPosition);

	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	        // Get the group and child position from the packed position
	        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
	        Toast.makeText(getActivity(), title + ": Child " + childPos + " clicked in group " + groupPos,
	                Toast.LENGTH_SHORT).show();
	        return true;
	    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
	        // Get the group position from the packed position
	        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        Toast.makeText(getActivity(), title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT)
	                .show();
	        return true;
	    }
	    return false;
	}

	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 	{
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  
	{
		inflater.inflate(R.menu.mystatus_menu, menu);
		// Relabels the inflated refresh item with the localized phrase, which relies on appState
		// already being set.
		menu.findItem(R.id.refresh).setTitle(appState.phrases.getPhrase("reload"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)  
	{
		switch ( item.getItemId() )
		{
			case R.id.refresh:
				// Starts the download; the list is redrawn later, when the callback reloads from
				// the database.
				updateGameListData();
				break;
			
			default:
				break;
        }
		
		// Returns false even after a refresh, so the menu event still goes on to other handlers.
		return false;
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState )
	{
		
		View view;
		
		view = inflater.inflate( R.layout.games_list_layout, container, false );
		
		// When hosted in the details container, the frame gets a white background.
		if(getId() == R.id.details)
		{

			FrameLayout cvLayout = (FrameLayout)view.findViewById(R.id.parent);
			
			cvLayout.setBackgroundResource(R.drawable.onpoint_white);
			
		}
		
    	return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Ensures appState is set before i18n reads phrases.
		if (appState == null)
			appState = (ApplicationState)getActivity().getApplication();

    	i18n();
	}


}
