/*
 * Shows the signed-in user's status as an expandable list with groups for courses, assessment
 * sets, nuggets and skill profiles, and test rows under their items. On creation it compares the
 * stored last-update time with the stored dirty-flag time: if the cache is newer it reads the
 * status from the local database, otherwise it downloads JSON and parses it into a MyStatus. Both
 * paths run on background threads and end in fillExpandableList. That method builds group and
 * child maps off the UI thread, then installs them and a new adapter on the UI thread. Static
 * accessors that take the instance let the anonymous runnables reach private state. Tapping a
 * reviewable test row opens TestResultsScreen.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.MyStatus.MyStatus;
import com.garsavo.opmw.containers.MyStatus.MyStatusExpandableListAdapter;
import com.garsavo.opmw.containers.MyStatus.MyStatusItem;
import com.garsavo.opmw.containers.MyStatus.MyStatusTest;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Implements ApplicationEventListener so validation and language changes arrive through
 * onValidationUpdate and onLanguageUpdate.
 */
public class MyStatusScreen extends OnPointFragmentActivity implements  ApplicationEventListener{

	//Currently Logged Info
	private MyStatus myStatus;

	///Properties
	private ExpandableListAdapter mAdapter;
	/**
	 * Static so getSharedActivity can reach it; it holds the most recently created instance once
	 * onCreate finishes.
	 */
	private static Activity context;
	private ApplicationState appState;
	
	/**
	 * One map per visible group, with the caption under key "name"; its index matches the same
	 * index in childData.
	 */
	private ArrayList<HashMap<String, String>> groupData;

	/**
	 * For each group, a flat list of rows: item maps (isTest false) each followed by that item's
	 * test maps (isTest true).
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> childData;

	//Constants
	private static final String LOG_TAG = "MyStatusScreen";
	private static final boolean DBG = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start empty so getGroupData and getChildData return lists, not null, before the first
		// fill.
		childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
		groupData = new ArrayList<HashMap<String, String>>();
		
		//Save app state internally.
		appState = (ApplicationState) getApplication();
		// Registered here and cleared in onPause only when finishing, so other components address
		// this screen while it exists.
		appState.setActiveActivity(this);
		
		//Initiate UI
		if( this.getIntent().hasExtra("col") == false && !ActivityHelper.isHoneycomb()){
			// requestWindowFeature must be called before setContentView, so this stays above it;
			// "col" mode and Honeycomb and later skip the custom title.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.mystatusscreen);
		
		//Initiate the relevant parts of the title bar.
		if( this.getIntent().hasExtra("col") == false ){
			SessionUtils.setupTitleBar(this, appState, true);
		}
		else{
			// With the "col" extra the screen has no title bar and gets a plain white background.
			FrameLayout parent = (FrameLayout) this.findViewById(R.id.parent);
			parent.setBackgroundResource(R.drawable.onpoint_white);
		}
		
        // Default "0" means a user who never synced has an update time older than any dirty flag,
        // so the network path is taken.
        long lastMyStatusUpdateTime = Long.parseLong(appState.db.getStringUserPreference(PrefsUtils.getUserId(appState),"user_my_status_last_update_time", "0"));
        // Defaulting the dirty flag to the current time makes the cache count as outdated when no
        // flag is stored. Example: update time 5000 and flag 4000 loads the cache; flag 6000
        // downloads.
        long lastDirtyFlag = Long.parseLong(appState.db.getStringUserPreference(PrefsUtils.getUserId(appState),"user_last_dirty_flag_time", System.currentTimeMillis() + ""));
        if( appState.db != null && lastMyStatusUpdateTime > lastDirtyFlag ){        	
        	loadCachedData();
        
        }
        else{
            //If there's no cached data, or the cached data is outdated, hit the network
        	if( appState.db != null ){
        		updateMyStatusData();
        	}
        } 
		
        // Assigned last, so getSharedActivity returns this instance once creation completes.
        context=this;
	}

	/**
	 * Reads the stored status on a worker thread and passes it straight to fillExpandableList; the
	 * myStatus field is not updated by this path.
	 */
	private void loadCachedData(){
		Thread t = new Thread( new Runnable(){			
			public void run() {
				fillExpandableListFrom(MyStatusScreen.this, appState.db.getMyStatus(PrefsUtils.getUserId(appState)));
			}
		});
		t.start();
	}

	/**
	 * Called on the UI thread, from onCreate and from the refresh menu item; the progress bar is
	 * shown here and hidden from the worker once filling is queued.
	 */
	private void updateMyStatusData(){
			
    	//Intermediate state.
    	setCustomProgressBarIndeterminateVisibility(true);
    	
    	//Network Call
    	Thread t = new Thread( new Runnable(){
    		public void run() {
    			JSONObject serverData = downloadMyStatusData(MyStatusScreen.this);    		
    			
    			// On a failed download myStatus keeps its previous value, so the list is refilled
    			// with whatever was last parsed.
    			if(serverData != null) setMyStatus(MyStatusScreen.this, Parser.parseMyStatus(serverData, appState));
    			
    			// If no status has ever been parsed this passes null, and fillExpandableList then
    			// installs empty lists, leaving the list blank.
    			fillExpandableListFrom(MyStatusScreen.this, getMyStatus(MyStatusScreen.this));
    			
    			runOnUiThread( new Runnable(){
    				public void run() { 
    					hideProgressBar(MyStatusScreen.this); 
    				}
    	        });
    		}
    	});
    	t.start();
	}
	
	/**
	 * Runs on the worker thread started by updateMyStatusData. statusCode starts at 200 and
	 * downloadString overwrites it; every non-200 case returns null after its own handling.
	 */
	private JSONObject getMyStatusDataFromServer(){

		//Typical network connection info.
		ValueHolder<Integer> statusCode = new ValueHolder<Integer>(200);
		String strResult = appState.connector.downloadString( Request.getMyStatusURL(appState),statusCode, 0, true);
		//If there is a problem
		if( statusCode.getValue() != 200 ){
			//If there is end point failure, we can always use the cached data.
			if( statusCode.getValue() == ErrorCode.CONNECTION_GENERAL_NO_INTERNET )
			{
				// With no internet the cached copy is loaded on a separate thread, and null tells
				// the caller there is nothing new to parse.
				loadCachedData();
				return null;
			}
			else if(((statusCode.getValue()) == ErrorCode.CONNECTION_GENERAL_SSL_FAILED))
			{
				Messenger.displayToast("connection_ssl_failed", statusCode.getValue(), appState);
				return null;
			}
			else if(((statusCode.getValue()) == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT))
			{
				Messenger.displayToast("connection_timeout", statusCode.getValue(), appState);
				return null;
			}

			else
			{
				Messenger.displayToast("connection_failed", statusCode.getValue(), appState);
				return null;
			}

		}

		// A body that arrived with 200 but is not valid JSON is reported with its own error code,
		// and the sync time is not recorded.
		JSONObject j = null;
		try {
			j = new JSONObject( strResult );			
		} catch( Exception e ){
			Messenger.displayToast("cannot_convert_server_response_to_json", ErrorCode.STRING_CANNOT_CONVERT_TO_JSON, appState);
			return null;
		}
		
		//Record the fact that the sync occurred successfully.
		if(appState.db != null) {
			// The time is stored only after the JSON parsed; onCreate compares this value with the
			// dirty-flag time on the next launch.
			appState.db.setUserPreference(PrefsUtils.getUserId(appState),"user_my_status_last_update_time", System.currentTimeMillis()+"");
			
			updateLastSyncDisplay();	
		}			

		return j;
	}
	
	//Update the UI
	private void updateLastSyncDisplay(){
		// Posted to the UI thread because it is reached from the download worker as well as from
		// i18n.
		runOnUiThread( new Runnable(){
			public void run(){
				if(appState.db != null) {					
					// The stored millisecond value is first rendered as "yyyy-MM-dd HH:mm:ss", and
					// TimeUtils then turns that string into the readable form; with no stored
					// value the current time is shown.
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					TextView lastSyncValueText = (TextView)findViewById(R.id.last_sync_value);
					String formattedTime = TimeUtils.formatReadableDateTime(dateFormat.format(new Date( Long.parseLong(appState.db.getStringUserPreference(PrefsUtils.getUserId(appState),"user_my_status_last_update_time", System.currentTimeMillis() + "")))),true, appState);
					lastSyncValueText.setText(formattedTime);
				}
			}
		});
	}

	/**
	 * In "col" mode there is no title bar, so the progress view is not looked up at all.
	 */
	private void setCustomProgressBarIndeterminateVisibility(boolean isVisible){
		if( this.getIntent().hasExtra("col") == false ){
			View progressBar = findViewById(R.id.progress_bar);
			progressBar.setVisibility( isVisible ? View.VISIBLE : View.INVISIBLE );
		}
		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mystatus_menu, menu);
	    
		 MenuItem mi = menu.findItem(R.id.refresh);
		 // The refresh title comes from the phrase table, not from the menu resource.
		 mi.setTitle(appState.phrases.getPhrase("reload"));
		 
	    return true;
	 }

	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		 // Set again on every display so a language change made after creation is reflected.
		 menu.findItem(R.id.refresh).setTitle(appState.phrases.getPhrase("reload"));
		 return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		 	case R.id.refresh:
		 		// Refresh always goes to the network, whatever the cache timestamps say.
		 		updateMyStatusData();
		 		break;
	        default:
	        	break;
	    }
	    return true;
	 }
	
 	
 	public boolean onContextItemSelected(MenuItem aItem) {
 	    ExpandableListView.ExpandableListContextMenuInfo info =
 	      (ExpandableListView.ExpandableListContextMenuInfo) aItem.getMenuInfo();
 	    // The row's text is read from the long-pressed view, assumed to be a TextView.
 	    String title = ((TextView) info.targetView).getText().toString();
 	    // The packed position encodes whether a group or a child was chosen; child positions count
 	    // item and test rows together.
 	    int type =
 	 	      ExpandableListView.getPackedPositionType(info.packedPosition);
 	 	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
 	 	      int groupPos = ExpandableListView.
 	 	        getPackedPositionGroup(info.packedPosition);
 	 	      int childPos = ExpandableListView.
 	 	        getPackedPositionChild(info.packedPosition);
 	 	      Toast.makeText(this, title + ": Child " + childPos +
 	 	        " clicked in group " + groupPos, Toast.LENGTH_SHORT).show();
 	 	      return true;
 	 	    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
 	 	      int groupPos = ExpandableListView.
 	 	        getPackedPositionGroup(info.packedPosition);
 	 	      Toast.makeText(this, title + ": Group " + groupPos +
 	 	        " clicked", Toast.LENGTH_SHORT).show();
 	 	      return true;
 	 	    }
 	    return false;
	 }
 	
 	/**
 	 * Works on local lists rather than the fields, so the adapter's current data is not changed
 	 * from a worker thread; the swap happens in the runnable below.
 	 */
 	private void fillExpandableList(MyStatus s){
 		final ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
        final ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
        if(s!=null) {
           String caption="";
           String type="";
           ArrayList<MyStatusItem> myStatusItemList = null;
           Iterator<MyStatusItem>  Iterator = null;

           // The four categories are visited in a fixed order, so group order is courses,
           // assessment sets, nuggets, then skill profiles, minus any that are skipped.
           for(int j=0; j<4 ;j++) {
              switch(j) {
                 case 0:
                 {
                    myStatusItemList = s.getCourses();
                    caption = appState.phrases.getPhrase("mystatus_courses");
                    type = "course";
                    break;
                 }
                 case 1:
                 {
                    myStatusItemList = s.getAssessmentSets();
                    caption = appState.phrases.getPhrase("mystatus_assessment");
                    type = "testset";
                    break;
                 }
                 case 2:
                 {
                    myStatusItemList = s.getNuggets();
                    caption = appState.phrases.getPhrase("mystatus_nuggets");
                    type = "nugget";
                    break;
                 }
                 case 3:
                 {
                    myStatusItemList = s.getSkillProfiles();
                    caption = appState.phrases.getPhrase("mystatus_skillprofile");
                    // Skill-profile rows and their tests carry an empty type and parentType.
                    type = "";
                    break;
                 }
              }
              if(myStatusItemList != null) Iterator = myStatusItemList.iterator();
              // A group is added only if its list has entries and its caption phrase is non-empty;
              // group and child lists are appended together, so their indices stay aligned.
              if(myStatusItemList != null && myStatusItemList.size() > 0 && !caption.equals("")) {
                    HashMap<String, String> curGroupMap = new HashMap<String, String>();
                    groupData.add(curGroupMap);
                    curGroupMap.put("name", caption);
                    ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
                    // Example: two courses, the first with one test, give children [course A, A's
                    // test, course B] in group 0.
                    while (Iterator.hasNext()) {
                       HashMap<String, Object> curChildMap = new HashMap<String, Object>();
                       MyStatusItem aMyStatusItem = Iterator.next();
                       curChildMap.put("name",aMyStatusItem.getName());
                       curChildMap.put("type",type);
                       curChildMap.put("status",aMyStatusItem.getStatus());
                       curChildMap.put("isTest",false);
                       curChildMap.put("id",aMyStatusItem.getId());
                       children.add(curChildMap);
                       ArrayList<MyStatusTest>  myStatusTestList = aMyStatusItem.getMyStatusTests();
                       if(myStatusTestList != null && myStatusTestList.size() > 0) {
                          for (MyStatusTest anMyStatusTest : myStatusTestList) {
                             HashMap<String, Object> curTestMap = new HashMap<String, Object>();
                             curTestMap.put("name", anMyStatusTest.getTestName());
                             // The parent type and id let the click handler tell TestResultsScreen
                             // which object the test belongs to.
                             curTestMap.put("parentType", type);
                             curTestMap.put("parentId", aMyStatusItem.getId());
                             curTestMap.put("status", anMyStatusTest.getTestStatus());
                             curTestMap.put("score", anMyStatusTest.getTestScore());
                             curTestMap.put("review", anMyStatusTest.isTestReview());
                             curTestMap.put("isTest", true);
                             curTestMap.put("id", anMyStatusTest.getTestId());
                             children.add(curTestMap);
                          }
                       }
                    }
                    childData.add(children);
              }
           }
        }

 		runOnUiThread( new Runnable(){
 			public void run() {
 				// Fields are replaced on the UI thread, together with the adapter that reads the
 				// same lists.
 				MyStatusScreen.this.groupData = groupData;
 				MyStatusScreen.this.childData = childData;
 				MyStatusExpandableListAdapter adapter = new MyStatusExpandableListAdapter( getSharedActivity(), groupData, childData);
                 setExpandableAdapter( MyStatusScreen.this, adapter );          		   
                 // Set up our adapter
                 ExpandableListView lv = (ExpandableListView) findViewById(R.id.list);
                 lv.setAdapter( getExpandableAdapter(MyStatusScreen.this));
                 registerForContextMenu(lv);
                 // Every group with at least one child is expanded; since empty groups are never
                 // added, that is every group.
                 for( int x=0; x<getExpandableAdapter(MyStatusScreen.this).getGroupCount(); x++ ){
                 	if( getExpandableAdapter(MyStatusScreen.this).getChildrenCount(x) > 0 )
                 		lv.expandGroup(x);
                 }
 	            // The listener reads the local childData captured from this fill, which is the
 	            // data this adapter shows.
 	            lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
 	            	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
 	            		
 	            		Intent i;
 	            		
 	            		//Only reviewable tests open their results
 	            		if( childData.get(groupPosition).get(childPosition).get("isTest").equals(true)){
 	            			if( (Boolean)childData.get(groupPosition).get(childPosition).get("review") == true ){
		            			i = new Intent( appState.getActiveActivity(), TestResultsScreen.class);
		            			i.putExtra("com.garsavo.opmw.type", (String)childData.get(groupPosition).get(childPosition).get("parentType") );
		            			i.putExtra("com.garsavo.opmw.objectid",(Integer) childData.get(groupPosition).get(childPosition).get("parentId") );
		            			i.putExtra("com.garsavo.opmw.testid",(Integer) childData.get(groupPosition).get(childPosition).get("id") );
		            			// The "gobacksingle" extra is added to the intent before it is
		            			// handed to IntentUtils.
		            			IntentUtils.startActivityWithIntent( MyStatusScreen.this.getSharedActivity(), i.putExtra("gobacksingle", true),"testreview",1 );
 	            			}
 	            		}
 	            		
 						
 	            		// The click is consumed for every row, whether or not a screen was opened.
 	            		return true;
 	            	}
 	            });   
 			}
 		});
 	} 	
 	
    @Override
    public synchronized void onValidationUpdate(int validation_type, String message){
       // Returns early if callbacks arrive before appState is set; exceptions from processing are
       // swallowed.
       if( appState == null ) return;
       
       try{
	       ValidationUtils.processActivityValidationRequest(this, validation_type, message, appState);

       }catch(Exception VUE){}
    }
    
    public synchronized void onLanguageUpdate() {
       if( appState == null ) return;
       
       try{
	       // Reapplies all phrase-based text on this screen; a failure is swallowed so a language
	       // change never crashes it.
	       i18n();

       }catch(Exception CCE){}
    } 
    
    public void onThumbnailDownload(final String url, final int COL_ID){

    }
    
    /**
     * Routes the title through SessionUtils so it lands in the custom title bar instead of the
     * default window title.
     */
    public void setTitle(CharSequence st){
    	SessionUtils.setTitle(this, st);
    }
    
    /**
     * Needs the layout in place because it looks up last_sync_label; it also refreshes the
     * displayed sync time.
     */
    private void i18n(){
    	this.setTitle( appState.phrases.getPhrase("my_status"));
    	    	
    	((TextView)this.findViewById(R.id.last_sync_label)).setText( appState.phrases.getPhrase("last_sync"));
   	
    	updateLastSyncDisplay();
    }
    
    public void onStateUpdate( int state, Bundle b ){
    	
    }
    
    /**
     * Re-registers as active and reapplies phrases on every resume, so text changed while paused
     * is updated.
     */
    public void onResume(){
        super.onResume();
        if( appState == null ) appState = (ApplicationState) getApplication();
        appState.setActiveActivity(this);  
        
        i18n();
    }
    
    public void onPause(){
    	super.onPause();
    	// A paused but unfinished screen stays registered as the active activity.
    	if(this.isFinishing()){
	        appState.resetActiveActivity(this);  
    	}    	   
    }    
    
 	/**
 	 * Returns the static instance; it is null until some instance has finished onCreate.
 	 */
 	public static Activity getSharedActivity(){
 		return context;
 	}
 	
 	public static void hideProgressBar( MyStatusScreen mss ){
 		mss.setCustomProgressBarIndeterminateVisibility(false);
 	}

 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

 	}
 	
 	public static ApplicationState getAppState( MyStatusScreen mss){
 		return mss.appState;
 	}
 	
 	/**
 	 * Lets the anonymous worker in updateMyStatusData call the private download method.
 	 */
 	public static JSONObject downloadMyStatusData( MyStatusScreen mss){
 		return mss.getMyStatusDataFromServer();
 	}
 	
 	public static void setMyStatus(MyStatusScreen mss, MyStatus s){
 		mss.myStatus = s;
 	}
 	
 	public static MyStatus getMyStatus( MyStatusScreen mss ){
 		return mss.myStatus;
 	}
 	
 	/**
 	 * Entry point for both the cache and network workers; the list itself is installed later on
 	 * the UI thread.
 	 */
 	public static void fillExpandableListFrom(MyStatusScreen mss, MyStatus s ){
 		mss.fillExpandableList(s);
 	}
 	
 	/**
 	 * Stored so getExpandableAdapter can report group and child counts when groups are expanded.
 	 */
 	public static void setExpandableAdapter( MyStatusScreen mss, MyStatusExpandableListAdapter a ){
 		mss.mAdapter = a;
 	} 	
 	
 	public static ExpandableListAdapter getExpandableAdapter( MyStatusScreen mss ){
           return mss.mAdapter;
    }
 	
 	/**
 	 * Returns the current list object; each fill replaces it, so a reference held earlier keeps
 	 * showing the old data.
 	 */
 	public static ArrayList<HashMap<String, String>> getGroupData(MyStatusScreen mss){
 		return mss.groupData;
 	}
 	
 	public static ArrayList<ArrayList<HashMap<String, Object>>> getChildData(MyStatusScreen mss){
 		return mss.childData;
 	}
 	
 	public class StatusChild {
 		boolean isTest;
 		int score;
 		String name;
 	}
 	
 	
}
