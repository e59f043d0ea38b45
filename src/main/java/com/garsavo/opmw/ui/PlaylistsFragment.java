/*
 * Shows the current user's playlists, either the group (required) or the personal (optional) set,
 * chosen by the boolean argument "com.garsavo.opmw.group". onCreate registers the fragment with
 * ApplicationState, reads that argument, sets the title and fills the shared playlists list, and
 * only then attaches an IconicAdapter backed by that same list. Later onResume calls and
 * STATE_UPDATE_COMPLETED events reload the list from the database in place. Tapping a playlist
 * that has assignments opens AssignmentsListFragment in the details pane. In a two-pane layout it
 * also makes sure the left pane holds a playlists fragment.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Playlist;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

public class PlaylistsFragment extends ListFragment implements ApplicationEventListener {

	/**
	 * Backing list of the adapter, which receives this same instance in its constructor, so
	 * reloads must clear and refill it in place rather than assign a new list.
	 */
	ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	
	// UI
    private View rootView;
	private ApplicationState applicationState;
    private boolean mDualPane = false;
	
	// Variables
	private boolean group = false;
	/**
	 * Stays false until the first onResume, so that call skips a reload that onCreate has just
	 * done.
	 */
	private boolean started = false;
	
	// Constants
	private static final String LOG_TAG = PlaylistsFragment.class.getSimpleName();
	private static final boolean DBG = false;

	private void i18n() {
		if (group) getActivity().setTitle(applicationState.phrases.getPhrase("assignments_playlists_required"));
		else getActivity().setTitle(applicationState.phrases.getPhrase("assignments_playlists_optional"));
	}
	
	private void initializeLists() {
		
		ArrayList<Playlist> userplaylists;
        // The same user id feeds either query; group alone decides which set of playlists is
        // loaded.
        if (group) userplaylists = applicationState.db.getUserGroupPlaylists(PrefsUtils.getUserId(applicationState));
        else userplaylists = applicationState.db.getUserPlaylists(PrefsUtils.getUserId(applicationState));
        int numOfPlaylists = userplaylists.size();
        
        // Check if the list adapter is created so that it is emptied
		IconicAdapter listAdapter = (IconicAdapter)getListAdapter();
		// The list is edited directly, not through the adapter's methods, so the explicit
		// notifyDataSetChanged below is what redraws the rows. From onCreate the adapter is still
		// null, and nothing needs notifying because the adapter is attached afterwards.
		if (listAdapter!=null) listAdapter.setNotifyOnChange(false);
        
		// Set the data to the list
		playlists.clear();
        for (int i=0; i<numOfPlaylists; i++) playlists.add(userplaylists.get(i));
        
        // Check if the list adapter is created so that it is notified
  		if (listAdapter!=null) listAdapter.notifyDataSetChanged();
		
	}
	
	// ---------------- INITIALIZATION METHODS -------------------
	
	public static PlaylistsFragment newInstance(Bundle args) {
		 PlaylistsFragment fragment = new PlaylistsFragment();
	     if (args!=null) fragment.setArguments(args);
	     return fragment;
	 }
	
	public void initializeComponents() {
		i18n();
        initializeLists();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
  	    applicationState = (ApplicationState) getActivity().getApplication();
  	    applicationState.setActiveFragment(this);

        // Check to see if the fragment is displayed in two panes
        View leftFragment = getActivity().findViewById(R.id.leftpane);
        // Two-pane mode is detected from the hosting activity having a visible leftpane view.
        mDualPane = leftFragment != null && leftFragment.getVisibility()==View.VISIBLE;
        // Read arguments send by the previous fragment
        Bundle args = getArguments();
	    // Without the group key the fragment reports an error, removes itself and returns before
	    // any adapter is set.
	    if (args.containsKey("com.garsavo.opmw.group")) group = args.getBoolean("com.garsavo.opmw.group", false);
	    else {
	    	Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, applicationState);
	    	getFragmentManager().beginTransaction().remove(this).commit();
	    	return;
	    }	

        // Must run before setListAdapter so the adapter starts with the filled list and
        // initializeLists sees no adapter yet.
        initializeComponents();
        
        setListAdapter(new IconicAdapter(getActivity()));   		
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.assignments, container, false);
		return rootView;
	}

	// ---------------- MAIN OPERATIONS -------------------

	@Override
	public synchronized void onLanguageUpdate() {
		if (applicationState==null) return;				
		// Updates the phrases of the UI components on language update
		try {
			i18n();
		} catch (Exception e) {}
	}
	
	@Override
	// Opens the assignments list of the selected playlist
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes playlists directly because the adapter shows that list in the same
		// order.
		int numOfAssignments = playlists.get(position).getNumOfAssignments();
		if (numOfAssignments>0) {
		    // Send playlist id with the arguments
		    Bundle args = new Bundle();
		    args.putInt("com.garsavo.opmw.playlistid", playlists.get(position).getId());
		    args.putBoolean("com.garsavo.opmw.group", group);	    	
		    AssignmentsListFragment fragment = AssignmentsListFragment.newInstance(args);
		    // Get Playlists fragment
		    Fragment playlistsFragment = (PlaylistsFragment)getFragmentManager().findFragmentByTag("playlists");	    		    
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // If the activity is displayed in two panes 
		    if (mDualPane && !(getFragmentManager().findFragmentById(R.id.leftpane) instanceof PlaylistsFragment)) transaction.replace(R.id.leftpane, newInstance(playlistsFragment.getArguments()), "playlists");
		    transaction.replace(R.id.details, fragment, "assignmentslist");
		    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    // Added to the back stack so Back undoes both pane replacements together.
		    transaction.addToBackStack(null);
		    transaction.setBreadCrumbTitle(getActivity().getTitle());
		    transaction.commit();
		} else Messenger.displayToast("no_items_to_display", applicationState);
	}
	
	// Application goes to pause
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// Activity resumed
	@Override
	public void onResume() {		
		
		super.onResume();
		// Registers the fragment with ApplicationState if onCreate has not already done so.
		if (applicationState==null) {
	  	    applicationState = (ApplicationState) getActivity().getApplication();
	  	    applicationState.setActiveFragment(this);
		}
        applicationState.setActiveActivity(this.getActivity());
		
		// Update lists and UI components
		if (started) initializeComponents();
		started = true;
		   
	}
	
	// ---------------- UI ADAPTERS -------------------
	
	public class IconicAdapter extends ArrayAdapter<Playlist> {
		
		Activity context;
		LayoutInflater inflater;
		
		public IconicAdapter(Activity context) {
			// Row layout, label id and the shared playlists list go to ArrayAdapter, but getView
			// below fills each row itself.
			super(context, R.layout.playlistsrow, R.id.label, playlists);
			this.context = context;
			inflater = context.getLayoutInflater();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			PlaylistsListItemHolder holder = null;
			// Holds pointers to UI elements
			if (convertView == null) {
				// The holder is stored as the view's tag so recycled rows skip the findViewById
				// lookups.
				convertView = inflater.inflate(R.layout.playlistsrow, null);
				// Initialize holder pattern
				holder = new PlaylistsListItemHolder();
				holder.label = (TextView)convertView.findViewById(R.id.label);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.numOfItems = (TextView)convertView.findViewById(R.id.numberofitems);
				convertView.setTag(holder);
			} else {
				// Recycle existing view
				holder = (PlaylistsListItemHolder)convertView.getTag();
			}
			Playlist playlist = playlists.get(position);
			holder.label.setText(playlist.getName());
			// The count is concatenated to a String because setText with a bare int would be read
			// as a string resource id.
			holder.numOfItems.setText(""+playlist.getNumOfAssignments());
			// Load right image according to sync state
			if (playlist.isSync()) holder.icon.setImageResource(R.drawable.synch);
			else holder.icon.setImageResource(R.drawable.g_playlists);
			// Set position to the view
			convertView.setId(position);
			return(convertView);
		}
	}

	public static class PlaylistsListItemHolder {
		public TextView numOfItems;
		public TextView label;
		public ImageView icon;
	}
	
	// ---------------- ASYNCHRONOUS OPERATIONS -------------------

	@Override
	public synchronized void onStateUpdate(int event, Bundle args) {
		
		// Only STATE_UPDATE_COMPLETED triggers a reload, and any exception from it is discarded.
		if (applicationState==null || playlists==null) return;
		
		// Database-related updates
		if (event==ApplicationEventListener.STATE_UPDATE_COMPLETED) {
			try {			
				initializeLists();
			} catch (Exception e) {}
		} 
		
	}
	
	// ---------------- GENERIC -------------------

	@Override
	public synchronized void onValidationUpdate(int code, String message) {
		if (applicationState==null) return;				
		try {
			// Validation codes and messages are passed to ValidationUtils along with the hosting
			// activity.
			ValidationUtils.processActivityValidationRequest(getActivity(), code, message, applicationState);
		} catch (Exception e) {}
	}
	
}
