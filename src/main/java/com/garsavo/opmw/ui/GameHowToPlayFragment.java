/*
 * Shows a fixed, built-in help screen for the game features as an expandable list whose groups all
 * start expanded. The list data is built in code on every resume and bound through an adapter that
 * maps group titles and the bold/text pairs of the rows to layout views. The activity title comes
 * from localised phrases and is refreshed on creation, on later resumes, on language changes and
 * when a state update completes. The fragment registers itself as the application's active
 * fragment when it first obtains the application state.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GameHowToPlayFragment extends OnPointFragment implements ApplicationEventListener, FileTransferProgressListener {
	private static final String LOG_TAG = "GameHowToPlayFragment";
	private static final boolean DBG = false;	
	private ApplicationState rec;		
	private ExpandableListView listView;
	private View view;
	private boolean started = false;
	private Animation animation;
	
	/**
	 * Binds each group's "title" to R.id.name and each child's "bold" and "text" to R.id.bold and
	 * R.id.text, using the given activity's inflater.
	 */
	public class HowToPlayExpandableListAdapter extends SimpleExpandableListAdapter {
		Activity context;
		LayoutInflater inflater;		

		public HowToPlayExpandableListAdapter(Activity context, ArrayList<HashMap<String, String>> groupData, ArrayList<ArrayList<HashMap<String, Object>>> childData) {
			super(context, groupData, R.layout.how_to_play_list_titles, new String[] { "title" }, new int[] { R.id.name }, childData, R.layout.how_to_play_text_row, new String[] { "bold", "text" }, new int[] { R.id.bold, R.id.text });
			this.context = context;
		}

		@Override
		public boolean isChildSelectable (int groupPosition,  int childPosition ){
		    boolean returnVal = false;
		    if(groupPosition > 0){
		        returnVal = true;
		    }
		    return returnVal;
		}		
	}
	
	private void i18n() {
		try {
			getActivity().setTitle(rec.phrases.getPhrase("game_how_to"));
		} catch (Exception e){}
	}
	
	public static GameHowToPlayFragment newInstance(Bundle args) {
		GameHowToPlayFragment f = new GameHowToPlayFragment();
		if (args != null){
			f.setArguments(args);
		} else {
			f.setArguments(new Bundle());
		}
		return f;	}
		
	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		// Obtain Application Record
		if (rec == null) {
			rec = ((ApplicationState) getActivity().getApplication());
			rec.setActiveFragment(this);
		}
		
		rec.setActiveActivity(getActivity());	
		
		i18n();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.game_how_to_play, container, false);
		
		// Outside the left pane the fragment gets the white background; in the left pane it keeps
		// the layout's own.
		if (getId() != R.id.leftpane){
			LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
			parent.setBackgroundResource(R.drawable.onpoint_white);	
		}

		return view;
	}	

	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) return;		
		try {
			i18n();
		} catch (Exception e){}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (rec == null){ 
			rec = ((ApplicationState) getActivity().getApplication());
			rec.setActiveFragment(this);
		}
		
		// The data is rebuilt on each resume: three groups with four, two and four rows, in that
		// order, matching the adapter's selectability rule by position.
		listView = (ExpandableListView) view.findViewById(R.id.list);
						
		ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
		ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> g = new HashMap<String, String>();
		g.put("title", "Game List");
		g.put("image", "star");
		groupData.add(g);
		
		// Children
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("bold", "The Game List");
		c.put("text", "displays a list of your active & finished games, tracking your progress as you complete assignments.  Tap a game to view its contents.");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Assignments");
		c.put("text", "Displays a list of assigned items in the game you are currently viewing.  Tapping a game item will take you into its details page, where it can be lauched or assigned.");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Leaderboards");
		c.put("text", "Displays the current point leaders in a game by individual or group.");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Badges");
		c.put("text", "Displays a list of badges earned by completing various goals or milestones in a game.");
		children.add(c);	
		
		childData.add(children);
		
		// Group Items
		g = new HashMap<String, String>();
		g.put("title", "My Profile");
		g.put("image", "game_profile");
		groupData.add(g);
		
		// Children
		children = new ArrayList<HashMap<String, Object>>();
		c = new HashMap<String, Object>();
		c.put("bold", "My Profile");
		c.put("text", "displays your user profile and number of active games in which you are currently participating. Additionally, it displays your most recently earned badges so you can see what you've accomplished (perfect for showing off!).");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Avatar");
		c.put("text", "Tapping your avatar image allows you to upload a new image either by taking a picture or selecting an existing image on your device.");
		children.add(c);
		
		childData.add(children);
		
		// Group Items
		g = new HashMap<String, String>();
		g.put("title", "House Rules");
		g.put("image", "game_howto");
		groupData.add(g);
		
		// Children
		children = new ArrayList<HashMap<String, Object>>();
		c = new HashMap<String, Object>();
		c.put("bold", "Guidelines");
		c.put("text", "specific to the games assigned to your group.");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Rule 1:");
		c.put("text", "Play games.");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Rule 2:");
		c.put("text", "Earn points.");
		children.add(c);
		
		c = new HashMap<String, Object>();
		c.put("bold", "Rule 3:");
		c.put("text", "Level up.");
		children.add(c);
		
		childData.add(children);
		
		// Set up our adapter
		HowToPlayExpandableListAdapter adapter = new HowToPlayExpandableListAdapter(getActivity(), groupData, childData);
		listView.setAdapter(adapter);		
		
		// After you set the adapter, expand the children
		for (int i = 0; i < adapter.getGroupCount(); i++){
			listView.expandGroup(i);
		}
		
		//if there is any content in the listview, hide the initial message
		listView.setEmptyView(getView().findViewById(R.id.emptylist));
		
		((TextView) view.findViewById(R.id.emptylist)).setText(rec.phrases.getPhrase("no_items_to_display"));
		
		// On the first resume onActivityCreated has just set the title, so i18n runs only on later
		// resumes.
		if (started){
			i18n();
		}
		
		started = true;
	}

	@Override
	public void onStateUpdate(int state, Bundle args) {
		// A completed update can bring new phrases, so the title is refreshed.
		if (state == ApplicationEventListener.STATE_UPDATE_COMPLETED){
			i18n();
		}
	}

	@Override
	public synchronized void onValidationUpdate(int validation, String message) {	
		if (rec == null) return;
		// Validation requests are passed to ValidationUtils with this fragment's activity; any
		// exception it throws is ignored.
		try {			
			ValidationUtils.processActivityValidationRequest(getActivity(), validation, message, rec);
		} catch (Exception e){}
	}		
}
