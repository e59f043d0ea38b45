/*
 * A dialog that lets the user search for players of one game and mark which of them belong to a
 * challenge list. A search of two or more characters starts a background task that downloads and
 * parses matching users for the game id, then fills or refreshes the grid adapter with both the
 * results and the static challenge list. Tapping a cell flips its checkbox, replaces any queued
 * update for that game and peer, and adds the user to or removes them from the shared challenge
 * list. The update button starts a sync, reports a result code to a ResultsInterface host, and
 * closes the dialog, while finished avatar downloads arriving over EventBus repaint the matching
 * visible row.
 */
package com.garsavo.opmw.ui;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.GameChallengeListAdapter;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserUpdate;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class GamePeerDialogFragment extends DialogFragment implements TextView.OnEditorActionListener,ApplicationEventListener{
   
	private static final String LOG_TAG = "GamePeerDialogFragment";
	private static final boolean DBG = false;
    private GridView gv;

	/**
	 * Static, so every instance shares one list: the constructor overwrites it for all of them,
	 * and it outlives recreation while the instance fields do not.
	 */
	private static ArrayList<User> challengeUsers;
    /**
     * The value -1 means the game id is not yet known; onResume then reads it back from the
     * "gameid" argument.
     */
    private int game_id = -1;
    /**
     * Set in onCreateView from the activity's application; the static getApplicationState returns
     * null until then.
     */
    private ApplicationState rec;
    
    /**
     * Used when the framework recreates the fragment: game_id stays -1 and challengeUsers keeps
     * its last static value.
     */
    public GamePeerDialogFragment() {
    }
    
    /**
     * The game id is put into a new arguments bundle only when none exists yet, so onResume can
     * restore it after recreation.
     */
    public GamePeerDialogFragment(ArrayList<User> challengeUsers, int game_id) {
    	
    	this.challengeUsers = challengeUsers;
    	this.game_id = game_id;
    	
    	if(getArguments() == null){
    		setArguments(new Bundle());
    		getArguments().putInt("gameid", this.game_id);
    	}
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                
    	// Inflate the layout to use as dialog or embedded fragment
    	View v = inflater.inflate(R.layout.game_peer_selection, null, false);
    
    	v.setBackgroundColor(Color.WHITE);
    	
    	gv = ((GridView) v.findViewById(R.id.gridview));
    	gv.setEmptyView(v.findViewById(R.id.empty));
    	
    	gv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				                
    			// The adapter stores a GameChallengeItemHolder as each cell's tag; it carries the
    			// checkbox and the user shown in the cell.
    			GameChallengeListAdapter.GameChallengeItemHolder holder = ((GameChallengeListAdapter.GameChallengeItemHolder)v.getTag());
 
				// Records the state before the toggle: a checked box passes 1, which removes the
				// user from challengeUsers, and an unchecked one passes 0, which adds them.
				boolean checked = false;
				
				if(holder.checkbox.isChecked()){
					checked = true;
					holder.checkbox.setChecked(false);
				}
				else{
					holder.checkbox.setChecked(true);
				}
				
				GamePeerDialogFragment.updateChallengePeer(GamePeerDialogFragment.this, holder.u.getOplsID(), (checked?1:0), holder.u);
    		}	
    	});
    	
    	// The application is looked up once, but the fragment is registered as active on every
    	// view creation.
    	if(this.rec == null) {
    		this.rec = (ApplicationState)getActivity().getApplication();
    		this.rec.addActiveFragment(this);
    	}
    	else {
    		this.rec.addActiveFragment(this);
    	}
    	getDialog().setTitle(this.rec.phrases.getPhrase("challenge_search"));
     
    	
    	ImageButton btn = (ImageButton)v.findViewById(R.id.search_btn);
		btn.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				
				
				// Needs at least two characters: "ab" starts a search, while "a" only shows the
				// minimum-length toast.
				if(((EditText)getView().findViewById(R.id.search_name)).getText().toString().length() > 1 ){
					DownloadAndParseUserListTask downloadUsersTask = new DownloadAndParseUserListTask();
					downloadUsersTask.execute(((EditText)getView().findViewById(R.id.search_name)).getText().toString());
				}
				else{
					Messenger.displayToast("challenge_search_minimum", getApplicationState(GamePeerDialogFragment.this));
				}
			}
		});
		
		
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		okButton.setText(this.rec.phrases.getPhrase("update"));
	
		okButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
					//Send updates   		
    				SyncUtils.syncWhenUpdatesExist(getApplicationState(GamePeerDialogFragment.this));  
    		        
    				if(getActivity() instanceof ResultsInterface){
    					((ResultsInterface)getActivity()).setResultCode(1);
    	    		}
	            	
    				dismiss();
			}
		});
                   
        return v;
    }
    
    
    /**
     * Downloading and parsing run on a background thread; the grid is only touched in
     * onPostExecute on the main thread.
     */
    public class DownloadAndParseUserListTask extends AsyncTask<String, String, ArrayList<User>> {
    	
    	
    	@Override
    	public ArrayList<User> doInBackground(String... params) {
    		
    		try{
	    		// Starts at 200, and downloadString writes the real outcome into it; the URL is
	    		// built from the game id and the search text.
	    		ValueHolder<Integer> responseCode = new ValueHolder<Integer>(200);
				String response = getApplicationState(GamePeerDialogFragment.this).connector.downloadString( Request.getGameUsersURL(getApplicationState(GamePeerDialogFragment.this), GamePeerDialogFragment.getGameId(GamePeerDialogFragment.this), params[0]), responseCode, 0, true);
				
				int responseValue = responseCode.getValue();
				
				// Any code other than 200 shows a toast chosen by error code and returns null, so
				// onPostExecute receives null rather than a list.
				if(responseValue != 200) {
					if(responseValue == ErrorCode.CONNECTION_GENERAL_NO_INTERNET)
						Messenger.displayToast("no_internet",responseValue, getApplicationState(GamePeerDialogFragment.this));
					else if(responseValue == ErrorCode.CONNECTION_GENERAL_SSL_FAILED)
						Messenger.displayToast("connection_ssl_failed",responseValue, getApplicationState(GamePeerDialogFragment.this));
					else if(responseValue == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT)
						Messenger.displayToast("connection_timeout",responseValue, getApplicationState(GamePeerDialogFragment.this));
					else
						Messenger.displayToast("connection_failed",responseValue, getApplicationState(GamePeerDialogFragment.this));
					return null;
				}
			
				JSONObject userJSON = new JSONObject(response);
			
				return Parser.parseGameUsers(userJSON, GamePeerDialogFragment.getGameId(GamePeerDialogFragment.this),getApplicationState(GamePeerDialogFragment.this));
    		}
    		catch(Exception e){
    			// Any exception from the download, JSON construction or parsing shows the -402
    			// toast and yields an empty list instead.
    			Messenger.displayToast("unforseen_error",-402, getApplicationState(GamePeerDialogFragment.this));
    			return new ArrayList<User>();
    		}
		}
		
		
		 @Override
		 public void onPostExecute(ArrayList<User> search_users) {    
			 try{
				 // The first result creates the adapter; later results replace both the search and
				 // challenge data on the existing adapter and then notify it.
				 if(GamePeerDialogFragment.getGridView(GamePeerDialogFragment.this).getAdapter() == null){
			  		GamePeerDialogFragment.getGridView(GamePeerDialogFragment.this).setAdapter(new GameChallengeListAdapter(getApplicationState(GamePeerDialogFragment.this), GamePeerDialogFragment.getGameId(GamePeerDialogFragment.this), GamePeerDialogFragment.getChallengeUsers(), search_users));
				 }
				 else{
					 ((GameChallengeListAdapter)GamePeerDialogFragment.getGridView(GamePeerDialogFragment.this).getAdapter()).setSearchUsersData(search_users);
	
					 ((GameChallengeListAdapter)GamePeerDialogFragment.getGridView(GamePeerDialogFragment.this).getAdapter()).setChallengeUsersData(GamePeerDialogFragment.getChallengeUsers());
					 ((GameChallengeListAdapter)GamePeerDialogFragment.getGridView(GamePeerDialogFragment.this).getAdapter()).notifyDataSetChanged();
				 } 
			 }
			 catch(Exception e){
				 
			 }  
		 }
	}
    
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent event){
			
		int action = event.getAction();
		final DownloadFile downloadFile = event.getDownloadFile();
		
		// Only action 3 for item type "forum_avatar" is handled; every other event is ignored.
		if(action == 3 && downloadFile.getItemType().equals("forum_avatar")){
			if(action == 3){

				Handler avatar_timer = new Handler();  
				// Runs 250 ms later on a Handler made on the main thread, because the subscriber
				// is delivered in ThreadMode.MAIN.
				avatar_timer.postDelayed(new Runnable() { 
					public void run() { 
							
							// The download tag holds the grid position as a decimal string.
							int position = Integer.parseInt(downloadFile.getTag());
							
							// Only rows from the first to the last visible position are updated;
							// with first 4 and last 12 that is positions 4 to 12.
							if(position >= getGridView(GamePeerDialogFragment.this).getFirstVisiblePosition() && position <= getGridView(GamePeerDialogFragment.this).getLastVisiblePosition()){
								
								// Child views are indexed from the first visible row: position 7
								// with first visible 4 gives child 3.
								View v =  ((GridView)getGridView(GamePeerDialogFragment.this)).getChildAt(position-getGridView(GamePeerDialogFragment.this).getFirstVisiblePosition());
									
								// Rows are recycled, so the image is applied only if this child
								// still shows the user whose id equals the download id.
								if(v != null && v.getTag() instanceof GameChallengeListAdapter.GameChallengeItemHolder && ((GameChallengeListAdapter.GameChallengeItemHolder)v.getTag()).u.getOplsID() == downloadFile.getId()){
									
									ImageView im_avatar = ((GameChallengeListAdapter.GameChallengeItemHolder)v.getTag()).avatar;
										if(im_avatar != null) {
											
											BitmapDrawable d = new BitmapDrawable(downloadFile.getFile().getAbsolutePath());
											try {
												// An empty file falls back to the "large_avatar"
												// image resource rather than an empty drawable.
												if(downloadFile.getFile().length() > 0) {
													im_avatar.setImageDrawable(d);
												}
												else{
													im_avatar.setImageResource(getApplicationState(GamePeerDialogFragment.this).images.getImage("large_avatar"));
												}
											}
											catch(Exception e) {//ignore
											}
										}
	
								}
										
							}
					 } 
				}, 250);
				
				
			}
		
		}
		
		
	}

	
	public void onStateUpdate(int state, Bundle params) {
			
	}
	
	
	/**
	 * Runs on every cell tap: it finds queued updates for this game and peer, hands their ids to
	 * deleteUserUpdates, queues a new entry through Updater, and then changes challengeUsers.
	 */
	private void addOrReplaceUpdateForPeer(int peerID, int checked, User user){
		
		
 		ArrayList<UserUpdate> updates;
		
		JSONObject update;
		
		// Seeded with "-1" so the list is never empty; two matches 17 and 23 give "-1, 17, 23".
		String excludeUpdates="-1";
		
		try{
			
				// Each queued update's text is JSON that must hold "peer_id" and "game_id"; a
				// missing key throws and lands in the catch below.
				updates = getApplicationState(this).db.getUserUpdates(PrefsUtils.getUserId(getApplicationState(this)), 6,false,true);
		
				for(int a=0;a<updates.size();a++){
				
					update = new JSONObject(updates.get(a).getUpdateText());
				
					int aPeerID =update.getInt("peer_id");
					int aGameID =update.getInt("game_id");
				
					if(aGameID == game_id && aPeerID == peerID){
						excludeUpdates+=", "+updates.get(a).getUpdateID();
					}
				}
			
				getApplicationState(this).db.deleteUserUpdates(PrefsUtils.getUserId(getApplicationState(this)),excludeUpdates);
		
				Updater.updateChallengeList(game_id, peerID, checked, getApplicationState(this));
		
				if(checked != 0){
					for(User u: challengeUsers){
						
						if(u.getOplsID() == peerID){
							// The loop breaks right after removing, so the iterator is not
							// advanced over a changed list; only the first user with that id is
							// removed.
							challengeUsers.remove(u);
							break;
						}
					}
				}
				else{
					// A zero value appends the given user object to the shared list.
					challengeUsers.add(user);
				}
				
		
		
		}
		catch(Exception e){
			// The checkbox is already toggled at this point, so the adapter is notified to redraw
			// the grid from its data.
			Messenger.displayToast("unforseen_error",-402, getApplicationState(this));
			if(gv != null && gv.getAdapter() != null){
				((GameChallengeListAdapter)gv.getAdapter()).notifyDataSetChanged();
			}
		}
		
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		// Registering in onResume and unregistering here means avatar events arrive only while the
		// fragment is resumed.
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
        if(!EventBus.getDefault().isRegistered(this))
        	EventBus.getDefault().register(this);
        
		// After recreation the id comes from the arguments, and a search still in the text box is
		// run again; getInt gives 0 if the key is absent.
		if(this.game_id == -1){
			  
			if(getArguments() != null){
				
				game_id = getArguments().getInt("gameid");
		                 
				if(((EditText)getView().findViewById(R.id.search_name)).getText().toString().length() > 1){
					DownloadAndParseUserListTask searchTask = new DownloadAndParseUserListTask();
					searchTask.execute(((EditText)getView().findViewById(R.id.search_name)).getText().toString());
				}
			}
			
		}
		
		
	}
	
	public boolean onEditorAction( TextView v,  int actionId,  KeyEvent event) {
    	// The search action is consumed here without starting a search.
    	if (EditorInfo.IME_ACTION_SEARCH == actionId) {
    		// Search submited 
    		return true;
    	}
    	else {
    		return false;
    	}
	}
	
	@Override
	public void onValidationUpdate(int code, String phrase) {
		
	}

	public void onLanguageUpdate() {}
	/**
	 * These static accessors let the inner task and the listeners reach instance fields through an
	 * explicit fragment reference.
	 */
	public static int getGameId(GamePeerDialogFragment gamePeerDialogFragment) {
		return gamePeerDialogFragment.game_id;
	}
	public static GridView getGridView(GamePeerDialogFragment gamePeerDialogFragment) {
		return gamePeerDialogFragment.gv;
	}
	public static ApplicationState getApplicationState(GamePeerDialogFragment gamePeerDialogFragment) {
		return gamePeerDialogFragment.rec;
	}
	public static void updateChallengePeer(GamePeerDialogFragment gamePeerDialogFragment, int peerID, int checked, User user) {
		gamePeerDialogFragment.addOrReplaceUpdateForPeer(peerID, checked, user);
	}
	/**
	 * Returns the shared static list itself, as a raw ArrayList, so callers see later additions
	 * and removals.
	 */
	public static ArrayList getChallengeUsers() {
		return challengeUsers;
	}
	
}
