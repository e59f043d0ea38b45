/*
 * Builds the assignments screen: a list of section headers ("required" and "optional") and
 * category rows, each category shown only when the local database reports a non-zero count for the
 * current user. initializeLists reads every count, then refills two parallel lists, items (phrase
 * pairs) and icons (drawable ids, null for headers), which the nested IconicAdapter renders by
 * position. Tapping a category opens an AssignmentsListFragment or PlaylistsFragment in the
 * details pane, with boolean flags in its arguments. Lifecycle callbacks register this fragment as
 * the application's active fragment and reload counts on later resumes and on language or state
 * updates.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.graphics.Typeface;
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
import com.garsavo.opmw.i18n.Phrases.PhraseHolder;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

/**
 * Constructs the content for the assignments screen
 */
public class AssignmentsFragment extends ListFragment implements ApplicationEventListener {

	private static final String LOG_TAG = "AssignmentsFragment";
	private static final boolean DBG = false;

	//the list entries and their icons
    private ArrayList<PhraseHolder> items = new ArrayList<PhraseHolder>();
    /**
     * Kept index-aligned with items: the n-th icon belongs to the n-th entry, and a null icon
     * marks that entry as a section header.
     */
    private ArrayList<Integer> icons = new ArrayList<Integer>();
    
	//number of required activities
	private int numOfRequiredActivities = 0;
	//number of optional activities
	private int numOfOptionalActivities = 0;
	//number of new required activities
	private int numOfNewRequiredActivities = 0;
	//number of new optional activities
	private int numOfNewOptionalActivities = 0;

	//number of group playlists
	private int numOfGroupPlaylists = 0; 
	
	//number of optional assignments
	private int totalNumOfOptionalAssignments = 0; 
	//number of new optional assignments
	private int numOfNewOptionalAssignments = 0;
	
	//number of user (non-group) playlists
	private int numOfUserPlaylists = 0;
	
	/**
	 * Like the other counts, this holds the value from the last initializeLists call and stays 0
	 * until the first one runs.
	 */
	private int totalNumOfRequiredAssignments;
    private int numOfNewRequiredAssignments;
    
	//number of skill profiles (learning path)
	private int numOfSkillProfiles;
	
	//tracks whether the fragment has been resumed before
	private boolean started = false;

	/**
	 * True when the hosting activity has a visible left pane; onListItemClick then keeps this list
	 * in that pane while the chosen category opens in the details pane.
	 */
	public boolean mDualPane;
	
	// The current view
	private View view;	

	/**
	 * Taken from the hosting activity's Application object in onActivityCreated or onResume; the
	 * event callbacks return early while it is still null.
	 */
	private ApplicationState appState;
	
	/**
	 * Takes no arguments, so a fresh instance starts with all counts at zero and rebuilds them
	 * when its activity is created.
	 */
	public static AssignmentsFragment newInstance() {

		AssignmentsFragment f = new AssignmentsFragment();

		return f;
	}

	/**
	 * Sets translated strings
	 */
	private void i18n() {		

		// The empty-list text below reads the counts from the previous initializeLists run,
		// because initializeComponents calls this method first; on the first call all counts are
		// still zero, so the text is always set then.
		getActivity().setTitle(appState.phrases.getPhrase("general_assignments"));

		//checks if there are any items displayed else displays "no items to display"
		if ((totalNumOfRequiredAssignments + numOfSkillProfiles + numOfGroupPlaylists + totalNumOfOptionalAssignments 
	    		+ numOfUserPlaylists == 0) 
	    	&& view != null) {

	    	TextView text = (TextView) view.findViewById(R.id.empty_list_view);
	    	text.setText(appState.phrases.getPhrase("no_items_to_display"));

		}
	}

	/**
	 * Sets the list items 
	 */
	private void initializeLists() {

	    try {
	        // The adapter wraps this same items list, so refilling items below changes what it
	        // shows; on the first call, from onActivityCreated, no adapter exists yet and the null
	        // checks skip the refresh.
	        IconicAdapter adapt = (IconicAdapter) getListAdapter();
	
	        if (adapt != null)
	        	adapt.setNotifyOnChange(false);

	        // Going by the fields they fill, the first flag selects new-only against total and the
	        // second required against optional.
	        totalNumOfRequiredAssignments =  appState.db.getNumOfAssignments(PrefsUtils.getUserId(appState), false, true);
	        numOfNewRequiredAssignments = appState.db.getNumOfAssignments(PrefsUtils.getUserId(appState), true, true);	        
	        	        
	        numOfSkillProfiles = appState.db.getNumOfSkillProfiles(PrefsUtils.getUserId(appState));
	        
	        numOfRequiredActivities = appState.db.getNumOfActivities(PrefsUtils.getUserId(appState), new String[]{"Required"}, false);
	        numOfNewRequiredActivities = appState.db.getNumOfActivities(PrefsUtils.getUserId(appState), new String[]{"Required"}, true);

	        // The optional activity counts include both the "Optional" and "Recommended" types.
	        numOfOptionalActivities = appState.db.getNumOfActivities(PrefsUtils.getUserId(appState), new String[]{"Optional", "Recommended"}, false);
	        numOfNewOptionalActivities = appState.db.getNumOfActivities(PrefsUtils.getUserId(appState), new String[]{"Optional", "Recommended"}, true);
	        
	        numOfGroupPlaylists = appState.db.getNumOfUserGroupPlaylists(PrefsUtils.getUserId(appState));
	
	        totalNumOfOptionalAssignments = appState.db.getNumOfAssignments(PrefsUtils.getUserId(appState), false, false);
	        numOfNewOptionalAssignments = appState.db.getNumOfAssignments(PrefsUtils.getUserId(appState), true, false);
	        
	        numOfUserPlaylists = appState.db.getNumOfUserPlaylists(PrefsUtils.getUserId(appState));
	
	        // Both lists are rebuilt from scratch, so a category whose count drops to zero
	        // disappears from the screen.
	        items.clear();
	        icons.clear();
	        
	        //Required items
	        if ((totalNumOfRequiredAssignments + numOfRequiredActivities + numOfSkillProfiles + numOfGroupPlaylists) > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_required_label"));
	        		        
    		if (totalNumOfRequiredAssignments > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_required"));

	        if (numOfRequiredActivities > 0)
	        	items.add(appState.phrases.getPhrasePair("activity_required_title"));


	        if (numOfSkillProfiles > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_learning_path"));

	        if (numOfGroupPlaylists > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_playlists_required"));
	
	        //Optional items
	        if ((totalNumOfOptionalAssignments + numOfOptionalActivities + numOfUserPlaylists) > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_optional_label"));
	        	
	        if (totalNumOfOptionalAssignments > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_optional"));	        	
	
	        if (numOfOptionalActivities > 0)
	        	items.add(appState.phrases.getPhrasePair("activity_title"));
	
	        if (numOfUserPlaylists > 0)
	        	items.add(appState.phrases.getPhrasePair("assignments_playlists_optional"));
       
	        // These conditions must mirror the items conditions above exactly and in the same
	        // order, or icons will not line up with items; in the example above icons becomes
	        // [null, g_assignments, g_learning_paths].
	        if ((totalNumOfRequiredAssignments + numOfRequiredActivities + numOfSkillProfiles + numOfGroupPlaylists) > 0)
	        	icons.add(null);
	        	
    		if (totalNumOfRequiredAssignments > 0) 
        		icons.add(R.drawable.g_assignments);
	
	        if (numOfRequiredActivities > 0)
	        	icons.add(appState.images.getImage("activity_large"));
	
	        if (numOfSkillProfiles > 0)
	        	icons.add(R.drawable.g_learning_paths);
	
	        if (numOfGroupPlaylists > 0)
	        	icons.add(R.drawable.g_playlists);
	
	        if ((totalNumOfOptionalAssignments + numOfOptionalActivities + numOfUserPlaylists) > 0)
	        	icons.add(null);
	        	
	        if (totalNumOfOptionalAssignments > 0)
	        	icons.add(R.drawable.g_assignments);
	        
	        if (numOfOptionalActivities > 0)
	        	icons.add(appState.images.getImage("activity_large"));
	
	        if (numOfUserPlaylists > 0)
	        	icons.add(R.drawable.g_playlists);        
	        	        
	
	        // Any exception while reading counts leaves the lists as they were at that point and
	        // is not reported.
	        if (adapt != null)
	        	adapt.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	/**
	 * The text is updated before the lists, which decides which counts the empty-list check in
	 * i18n sees.
	 */
	public void initializeComponents() {

		i18n();
		initializeLists();	

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Registers as the active fragment only on first creation here; onResume registers again
		// on each resume.
		if (appState == null)
		    (appState = ((ApplicationState) getActivity().getApplication())).setActiveFragment(this);

		View detailsFrame = getActivity().findViewById(R.id.leftpane);
		mDualPane = (detailsFrame != null)
				&& (detailsFrame.getVisibility() == View.VISIBLE);

		initializeComponents();

		// The empty view is the TextView whose text i18n sets when no category has items.
		ListView lv = getListView();

		lv.setEmptyView(getActivity().findViewById(R.id.empty_list_view));
		

		
		// Created after initializeComponents has filled items, so the adapter starts with the
		// current rows.
		IconicAdapter adapter = new IconicAdapter(getActivity());

		setListAdapter(adapter);		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		

		view = inflater.inflate(R.layout.assignments, container, false);
		
		return view;
	}
	
	/**
	 * Re-applies translations and rebuilds the rows, since row labels are phrase pairs fetched
	 * from appState.phrases; a failure ends the update silently.
	 */
	@Override
	public synchronized void onLanguageUpdate() {

		if (appState == null)
		    return;
		
		try {		
			initializeComponents();
		} catch (Exception e) {
			return;
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentTransaction ft;

		Fragment newFragment = null;
		String tag = "";		

		// Header rows never arrive here because isEnabled returns false for them, so position
		// always points at a category row.
		PhraseHolder selectedItem = items.get(position);

		// Rows are identified by comparing the stored phrase pair with a freshly fetched one, not
		// by position, because the set and order of rows vary with the counts.
		if (selectedItem.equals(appState.phrases.getPhrasePair("assignments_required"))) {
			if (totalNumOfRequiredAssignments > 0) {
			    Bundle args = new Bundle();
			    args.putBoolean("com.garsavo.opmw.required", true);
			    newFragment = AssignmentsListFragment.newInstance(args);
			    tag = "assignmentslist";
			} else {
			      Messenger.displayToast("no_items_to_display", appState);		        
			}
		} else if (selectedItem.equals(appState.phrases.getPhrasePair(
				"assignments_learning_path"))) {
			if (numOfSkillProfiles > 0) {
			    Bundle args = new Bundle();
			    args.putBoolean("com.garsavo.opmw.skillprofiles", true);
			    newFragment = AssignmentsListFragment.newInstance(args);
			    tag = "assignmentslist";
			} else {
			      Messenger.displayToast("no_items_to_display", appState);		        
			}			
		} else if (selectedItem.equals(appState.phrases.getPhrasePair("activity_title"))
				|| selectedItem.equals(appState.phrases.getPhrasePair("activity_required_title")) ) {
			
			// Both activity rows share this branch; the inner checks pick the required or optional
			// flag and a distinct back-stack tag for each.
			if (selectedItem.equals(appState.phrases.getPhrasePair("activity_required_title")) && numOfRequiredActivities > 0) {
			    Bundle args = new Bundle();
			    args.putBoolean("com.garsavo.opmw.activities", true);
			    args.putBoolean("com.garsavo.opmw.required", true);
			    newFragment = AssignmentsListFragment.newInstance(args);
			    tag = "requiredactivitieslist";				
			} else if (selectedItem.equals(appState.phrases.getPhrasePair("activity_title")) && numOfOptionalActivities > 0) {
			    Bundle args = new Bundle();
			    args.putBoolean("com.garsavo.opmw.activities", true);
			    args.putBoolean("com.garsavo.opmw.optional", true);
			    newFragment = AssignmentsListFragment.newInstance(args);
			    tag = "optionalactivitieslist";					
			} else {
			      Messenger.displayToast("no_items_to_display", appState);		        
			}
			
		} else if (selectedItem.equals(appState.phrases.getPhrasePair(
				"assignments_playlists_required"))) {
			if (numOfGroupPlaylists > 0) {
			    Bundle args = new Bundle();
			    args.putBoolean("com.garsavo.opmw.group", true);
			    newFragment = PlaylistsFragment.newInstance(args);
			    tag = "playlists";
			} else {
			      Messenger.displayToast("no_items_to_display", appState);		        
			}			
		} else if (selectedItem.equals(appState.phrases
				.getPhrasePair("assignments_optional"))) {
			if (totalNumOfOptionalAssignments > 0) {
			    Bundle args = new Bundle();
			    args.putBoolean("com.garsavo.opmw.optional", true);
			    newFragment = AssignmentsListFragment.newInstance(args);
			    tag = "assignmentslist";				
			} else {
			      Messenger.displayToast("no_items_to_display", appState);		        
			}		
		} else if (selectedItem.equals(appState.phrases
				.getPhrasePair("assignments_playlists_optional"))) {
			if (numOfUserPlaylists > 0) {
			    Bundle args = new Bundle();
			    // A false group flag selects the user's own playlists, as opposed to the group
			    // playlists above.
			    args.putBoolean("com.garsavo.opmw.group", false);
			    newFragment = PlaylistsFragment.newInstance(args);
			    tag = "playlists";			
			} else {			
			      Messenger.displayToast("no_items_to_display", appState);		        
			}
		}

		// newFragment stays null when the count for the tapped row is zero, in which case only the
		// toast was shown and no transaction is made.
		if (newFragment != null) {

			ft = getFragmentManager().beginTransaction();

			final AssignmentsFragment lFrag = (AssignmentsFragment) getFragmentManager()
					.findFragmentByTag("assignments");

			// in dual pane mode, make sure this list is shown in the left pane
			if (mDualPane
					&& !(getFragmentManager().findFragmentById(R.id.leftpane) instanceof AssignmentsFragment)) {

				ft.replace(R.id.leftpane,
								AssignmentsFragment.newInstance(), "assignments");

			}
            
			ft.replace(R.id.details, newFragment, tag);

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Each category opening is pushed under the same back-stack name, so Back returns to
			// the previous screen.
			ft.addToBackStack("assignmentslist");

			ft.setBreadCrumbTitle(appState.phrases.getPhrase("assignmets_required"));

			ft.commit();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();

		// Clearing the active fragment while paused pairs with the registration in onResume.
		if (appState != null) {
		    appState.setActiveFragment(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (appState == null)
		    appState = (ApplicationState) getActivity().getApplication();
		appState.setActiveFragment(this);

		// The first resume follows onActivityCreated, which already loaded everything, so only
		// later resumes reload counts and text.
		if (started) {
			initializeComponents();
		}
		started = true;
	}
	
	public void onThumbnailDownload(String path, int bytesRead) {
		
	}

	@Override
	public synchronized void onStateUpdate(int newState, Bundle extras) {

		if (appState == null)
		    return;
		
		// Only state value 1 triggers a reload, and only of the counts and rows; titles and the
		// empty-list text are left unchanged.
		if (newState == 1) {
			try {
				initializeLists();
			} catch (Exception e) {
				return;
			}
		}

	}
	
	@Override
	public synchronized void onValidationUpdate(int type, String state) {
		
		if (appState == null)
		    return;
		
		try {
			// Passes the validation event to ValidationUtils along with the hosting activity; any
			// exception is dropped.
			ValidationUtils.processActivityValidationRequest(getActivity(), type, state, appState);
		} catch(Exception e) {
			return;
		}

	}
	
	/**
	 * Used to display the views for the list items
	 *
	 */
	public class IconicAdapter extends ArrayAdapter<PhraseHolder> {
		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {
			// Passing the fragment's items list makes the adapter read from the same list
			// initializeLists refills.
			super(context, R.layout.row, R.id.label, items);
			this.context = context;
			inflater = context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AssignmentsScreenItemsListItemHolder holder = null;
			
			// New rows are inflated once and their child views cached in a holder in the row's
			// tag; recycled rows reuse that holder.
			if (row == null) {
				row = inflater.inflate(R.layout.row, null);

				holder = new AssignmentsScreenItemsListItemHolder();
				holder.label = (TextView) row.findViewById(R.id.label);
				holder.description = (TextView) row
					.findViewById(R.id.secondLine);

				holder.icon = (ImageView) row.findViewById(R.id.icon);				
				row.setTag(holder);
			} else {

				holder = (AssignmentsScreenItemsListItemHolder) row.getTag();
			}

			PhraseHolder sp = items.get(position);
			holder.label.setText(sp.toString());			
			
			//icon will be null for labels 
			if (icons.get(position) == null) {
				holder.description.setVisibility(View.GONE);				
			    holder.icon.setVisibility(View.GONE);
			    holder.label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			    
			} else  {
				holder.description.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.label.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

				if (sp.equals(appState.phrases.getPhrasePair("assignments_required"))) {		
					holder.description.setText(String.format(
							appState.phrases.getPhrase("count_m_of_n"),
							numOfNewRequiredAssignments,
							totalNumOfRequiredAssignments));
				} else if (sp.equals(appState.phrases.getPhrasePair(
						"assignments_learning_path"))) {
					holder.description.setText(String.format(appState.phrases
							.getPhrase("count_n"), numOfSkillProfiles));
				} else if (sp.equals(appState.phrases.getPhrasePair(
						"assignments_playlists_required"))
						|| sp.equals(appState.phrases.getPhrasePair(
								"assignments_playlists_optional"))) {

					// Both branches pick the same format key; the count passed below is the group
					// playlist count for the required row and the user playlist count otherwise.
					String countName = "";
					if (sp.equals(appState.phrases.getPhrasePair(
							"assignments_playlists_required"))) {
						countName = "count_n";
					} else {
						countName = "count_n";
					}

					holder.description.setText(String.format(appState.phrases
							.getPhrase(countName), (sp
							.equals(appState.phrases
									.getPhrasePair("assignments_playlists_required"))) ? numOfGroupPlaylists
							: numOfUserPlaylists));

				}	else if (sp.equals(appState.phrases
						.getPhrasePair("assignments_optional"))) {		
					// count_m_of_n is given the new count first and the total second, e.g. 1 new
					// of 4 optional assignments.
					holder.description.setText(String.format(
							appState.phrases.getPhrase("count_m_of_n"),
							numOfNewOptionalAssignments,
									totalNumOfOptionalAssignments));
				} else if (sp.equals(appState.phrases
						.getPhrasePair("activity_title"))) {		
					holder.description.setText(String.format(
							appState.phrases.getPhrase("count_m_of_n"),
							numOfNewOptionalActivities,
							numOfOptionalActivities));
				} else if (sp.equals(appState.phrases
						.getPhrasePair("activity_required_title"))) {		
					holder.description.setText(String.format(
							appState.phrases.getPhrase("count_m_of_n"),
							numOfNewRequiredActivities,
							numOfRequiredActivities));
				}  
								
				// Unboxes the stored drawable id; this branch runs only for non-null icons, so
				// header rows never reach it.
				holder.icon.setImageResource(icons.get(position));
			} 

			return (row);
		}

		@Override
		public boolean isEnabled(int position) {

			// Header rows (null icon) are disabled, so the list does not treat them as clickable
			// items.
			if (icons.get(position) == null) {
				return (false);
			}			
			return (true);
		}

	}

	/**
	 * Caches a row's three child views so getView skips repeated findViewById lookups on recycled
	 * rows.
	 */
	public static class AssignmentsScreenItemsListItemHolder {
		public ImageView icon;
		public TextView description;
		public TextView label;
	}
}
