/*
 * Lists the current user's announcements or notifications, chosen by the
 * "com.garsavo.opmw.messagetype" argument. Both lists are fields refilled in place from rec.db,
 * and IconicAdapter wraps one of them, so a refresh only clears, refills and notifies.
 * Announcements are kept only while the current time falls inside their start and end dates.
 * Tapping a row opens ViewMessagesFragment in the details pane and refreshes the list 500 ms later
 * so its read styling can change. A completed state update also refreshes the list, and on tablets
 * the list may be moved into the left pane.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.Settings;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

/**
 * Lists the user's announcements or notifications.
 */
public class ListMessagesFragment extends OnPointListFragment implements ApplicationEventListener{

	private static final String LOG_TAG = "ListMessagesFragment";

	/**
	 * Resolved from the Application in onActivityCreated or onResume; onStateUpdate,
	 * onLanguageUpdate and onValidationUpdate do nothing while it is null.
	 */
	private ApplicationState rec;

	/**
	 * True when the activity's leftpane view exists and is visible, i.e. list and details are
	 * shown side by side.
	 */
	private boolean mDualPane;
	/**
	 * Lets onResume skip reloading right after onActivityCreated has loaded the lists;
	 * onCreateView clears it for each new view.
	 */
	private boolean started = false;

	/**
	 * These lists are the adapter's backing storage, so they are cleared and refilled rather than
	 * reassigned, or the adapter would keep showing the old objects.
	 */
	private ArrayList<Announcement> announcements = new ArrayList<Announcement>();
	
	ArrayList<Notification> notifications 	= new ArrayList<Notification>();

	private static final boolean DBG = false;

	/**
	 * Static accessors used by the inner adapter and delayed runnables to reach this instance's
	 * state.
	 */
	public static ArrayList getAnnouncements(ListMessagesFragment f) {
		return f.announcements;
	}

	public static ApplicationState getRec(ListMessagesFragment f) {
		return (ApplicationState) (f.rec);
	}

	public static void refreshAnnouncements(ListMessagesFragment f) {
		f.initializeAnnouncementsLists();
	}
 
	public static void refreshNotifications(ListMessagesFragment f) {
		f.initializeNotificationsLists();
	}

	/*
	 * Handle all messages concerning updated i18n phrases in here
	 */

	private void i18n() {
		Bundle b = this.getArguments();
		
		// Without the type key the title is left as is; "announcement" gives the announcements
		// title and any other value the notifications title.
		if (b.containsKey("com.garsavo.opmw.messagetype")){


			if(b.getString("com.garsavo.opmw.messagetype").equals("announcement")){
			
				getActivity().setTitle(rec.phrases.getPhrase("announcements"));
			}else{
				getActivity().setTitle(rec.phrases.getPhrase("notifications"));
			}
		
		}

	}
	
	/**
	 * Synchronized like the lifecycle and event callbacks here, so a delayed refresh and a state
	 * update cannot refill the list at the same time.
	 */
	private synchronized void initializeAnnouncementsLists() {

		int member_id = PrefsUtils.getUserId(rec);
		ArrayList<Announcement> tempAnnouncements =  new ArrayList<Announcement>();

		tempAnnouncements = rec.db.getAnnouncements(member_id);
				
		int size = tempAnnouncements.size();

		IconicAdapter adapter = (IconicAdapter)  getListAdapter();
		
		if (adapter != null) {
			// Automatic notifying is turned off during the refill and a single
			// notifyDataSetChanged is sent at the end; the adapter is null while onActivityCreated
			// does the first load.
			adapter.setNotifyOnChange(false);
		}
		
		announcements.clear();
				
		for(int i = 0; i < size; i++){
			
			Announcement a = tempAnnouncements.get(i);
			
			long start_date = a.getStartDate().getTime();
			long end_date 	= a.getEndDate().getTime();
			
			long current = System.currentTimeMillis();
			
			// Both ends are inclusive: with a start of 1000 ms and an end of 2000 ms, a current
			// time of 2000 keeps the announcement and 2001 drops it.
			if((current >= start_date) && (current <= end_date))
			{
				announcements.add(a);	
			}
						
		}
		
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initializeNotificationsLists() {

		int member_id = PrefsUtils.getUserId(rec);
		ArrayList<Notification> tempNotifications =  new ArrayList<Notification>();

		// Unlike announcements, notifications are copied without any date filter, in the order the
		// database returns them.
		tempNotifications = rec.db.getNotifications(member_id);
		
		int size = tempNotifications.size();

		IconicAdapter adapter = (IconicAdapter)  getListAdapter();
		
		if (adapter != null) {
			adapter.setNotifyOnChange(false);
		}
		
		notifications.clear();
				
		for(int i = 0; i < size; i++){
			
			Notification a = tempNotifications.get(i);
			notifications.add(a);
		}
		
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Arguments are stored as given; i18n, the adapter and the click handler all call
	 * getArguments() without a null check.
	 */
	static public ListMessagesFragment newInstance(Bundle arguments) {
		ListMessagesFragment f = new ListMessagesFragment();
	
		// Supply arguments as an argument.
		if (arguments != null) {
			f.setArguments(arguments);
		}
		return f;
	}
	
	/**
	 * Sets the title, then reloads only the list named by the type argument; an unknown type
	 * reloads nothing.
	 */
	public void initializeComponents() {
		i18n();
				

		
		Bundle b = this.getArguments();

		if (b.containsKey("com.garsavo.opmw.messagetype")){
			if(b.getString("com.garsavo.opmw.messagetype").equals("announcement")){
				initializeAnnouncementsLists();
			}		
			else if (b.getString("com.garsavo.opmw.messagetype").equals("notification")){
				initializeNotificationsLists();	
			}
		}
		

	}
	
	
	/**
	 * Caches the row's views in its tag so recycled rows skip findViewById.
	 */
	public static class AnnouncementsListItemHolder {
		public ImageView typeIcon;
		public TextView label;
		public TextView date;
	}

	/**
	 * Row adapter whose backing list is fixed at construction: announcements when the type is
	 * "announcement", otherwise notifications.
	 */
	public class IconicAdapter extends ArrayAdapter {
		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {

			super(context, R.layout.announcementsrow, R.id.announcementlabel,
					((getArguments().containsKey("com.garsavo.opmw.messagetype")) && 
							(getArguments().getString("com.garsavo.opmw.messagetype").equals("announcement"))) ? announcements
							: notifications);
			this.context = context;
			inflater = context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			AnnouncementsListItemHolder holder = null;

			// A new row is inflated only when there is no recycled view to reuse.
			if (convertView == null) {

				row = inflater.inflate(R.layout.announcementsrow, null);

				holder = new AnnouncementsListItemHolder();

				holder.label = (TextView) row.findViewById(R.id.announcementlabel);
				holder.typeIcon = (ImageView) row.findViewById(R.id.announcementicon);
				holder.date = (TextView) row.findViewById(R.id.announcementdate);

				row.setTag(holder);

			} else {
				holder = (AnnouncementsListItemHolder) row.getTag();
			}

			// consistent holder

			if (getArguments().containsKey("com.garsavo.opmw.messagetype")) {								
			
				// Unviewed items get bold text, the new color and the unread icon; viewed items
				// get the normal style, old color and read icon. The row must reset both styles
				// because rows are recycled.
				if (getArguments().getString("com.garsavo.opmw.messagetype").equals("announcement")) {
					Announcement a = (Announcement) getAnnouncements(ListMessagesFragment.this).get(position);
					holder.label.setText(a.getName());
					if (a.isViewed() == false) {
						holder.label.setTypeface(Typeface.DEFAULT_BOLD);
						holder.label.setTextColor(Settings.NEW_ANNOUNCEMENT_COLOR);
						
						holder.typeIcon.setImageResource(R.drawable.g_announcements);
						
					} else {
						holder.label.setTypeface(Typeface.DEFAULT);
						holder.label.setTextColor(Settings.OLD_ANNOUNCEMENT_COLOR);
						
						holder.typeIcon.setImageResource(R.drawable.g_announcements_read);
						
					}					
				}
				else if (getArguments().getString("com.garsavo.opmw.messagetype").equals("notification")) {
					Notification n = (Notification) notifications.get(position);
					holder.label.setText(n.getTitle());
					// Only notification rows fill the date field.
					holder.date.setText(TimeUtils.formatReadableDateTime(n.getDate(), true, ListMessagesFragment.getRec(ListMessagesFragment.this)));

					if (notifications.get(position).isViewed() == false) {
						holder.label.setTypeface(Typeface.DEFAULT_BOLD);
						holder.label.setTextColor(Settings.NEW_ANNOUNCEMENT_COLOR);
						
						holder.typeIcon.setImageResource(R.drawable.g_notifications);
						
					} else {
						holder.label.setTypeface(Typeface.DEFAULT);
						holder.label.setTextColor(Settings.OLD_ANNOUNCEMENT_COLOR);
						
						holder.typeIcon.setImageResource(R.drawable.g_notifications_read);
						
					}					
					
				}
			}
			return row;
		}

	}

			
	@Override
	public void onActivityCreated(Bundle intstanceState) {
		super.onActivityCreated(intstanceState);

		if (rec == null) {
			rec = (ApplicationState) (this.getActivity().getApplication());
			rec.setActiveFragment(this);
		}				

		/**
		 * To check whether we have a two-pane layout available, we can
		 * check whether the R.id.leftpane View is available with the
		 * content frame.
		 */
		View fltFVDetailsFrame = getActivity().findViewById(R.id.leftpane);
		// Computed before initializeComponents and read later by onListItemClick.
		mDualPane = fltFVDetailsFrame != null && fltFVDetailsFrame.getVisibility() == View.VISIBLE;

		// Lists are filled before the adapter exists, so the first adapter is built over
		// already-filled lists.
		initializeComponents();

		// The empty view lives in the activity layout, not in this fragment's view.
		this.getListView().setEmptyView(getActivity().findViewById(R.id.empty_list_view));
		((TextView) getActivity().findViewById(R.id.empty_list_view)).setText(rec.phrases.getPhrase("no_items_to_display"));

		setListAdapter(new IconicAdapter(this.getActivity()));   
	}

	@Override
	public View onCreateView(LayoutInflater inflaterFromActivity, ViewGroup container, Bundle savedInstanceState) {

				
		// Inflate the layout for this fragment
		View rootView = inflaterFromActivity.inflate(R.layout.assignments, container, false);

		// Adjust style is we are used in the right pane or on a tablet
		if (getId() == R.id.details) {
			LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.parent);
			parent.setBackgroundResource(R.drawable.onpoint_white);
		}  

		started = false;
		
		return rootView;
	}

	/*
	 * Handle all messages concerning updated i18n phrases in here
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		
		if (rec == null) {
			return;
		}

		try {
			i18n();
		} catch (Exception e) {
		}
	}	
	

	/**
	 * Opens the selected announcement or notification in the details pane.
	 */
	@Override
	public synchronized void onListItemClick(ListView l, View v, int itemnum, long id) {
		// Pops every entry above the last "movelistleft" back-stack entry, leaving that entry in
		// place, so repeated taps don't pile up detail screens.
		int popBackPosition = 0;	
		this.getFragmentManager().popBackStackImmediate("movelistleft", popBackPosition); 
		ListMessagesFragment leftPane = (ListMessagesFragment) this.getFragmentManager().findFragmentByTag("listmessages");

		FragmentTransaction transaction = getFragmentManager().beginTransaction(); 
				
		boolean addToBackstack = false;

		/**
		 * on tablets in landscape, both panes, left and right, are rendered
		 * together
		 */
		
		if (mDualPane) {
			if (leftPane != null) {

				if (!(this.getFragmentManager().findFragmentById(R.id.leftpane) instanceof ListMessagesFragment)) {

					leftPane = newInstance(this.getArguments());
					transaction.replace(R.id.leftpane, leftPane, "listmessages");
					
					addToBackstack = true;
				}
			}
		} else {

			addToBackstack = true;
		}				

		Bundle b = new Bundle();
		if (getArguments().containsKey("com.garsavo.opmw.messagetype")){

			if(getArguments().getString("com.garsavo.opmw.messagetype").equals("announcement")){
				// The details fragment gets only the tapped item's id, under a key that depends on
				// the message type.
				b.putInt("com.garsavo.opmw.announcementid", announcements.get(itemnum).getId());

				ViewMessagesFragment viewMessagesFragment = ViewMessagesFragment.newInstance(b);
				transaction.replace(R.id.details, viewMessagesFragment, "viewmessage");

				// Update main list in background
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {									
								refreshAnnouncements(ListMessagesFragment.this);										
							}
						});
					}
				}, 500L);				
			}
			else if (getArguments().getString("com.garsavo.opmw.messagetype").equals("notification")){
				b.putInt("com.garsavo.opmw.notificationid", notifications.get(itemnum).getId());

				ViewMessagesFragment viewMessagesFragment = ViewMessagesFragment.newInstance(b);
				transaction.replace(R.id.details, viewMessagesFragment, "viewmessage");

				// Update main list in background
				Handler h = new Handler();
				// For notifications any failure during the delayed refresh, including a detached
				// fragment, is swallowed.
				h.postDelayed(new Runnable() {
					public void run() {
						try{
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {	
								try{
									refreshNotifications(ListMessagesFragment.this);
								}catch(Exception e){}								
							}
						});
						}catch(Exception e){}
					}
				}, 500L);				

			}
		}	
		
		// Execute the transactions
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// Only named "movelistleft" entries are targets of the pop at the start of the next click;
		// other transactions get an unnamed entry.
		if (addToBackstack) {
			transaction.addToBackStack("movelistleft");
		} else {
			transaction.addToBackStack(null);
		}

		transaction.commit();
	}
	

	@Override
	public synchronized void onPause() {
		super.onPause();

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		
		if (rec == null) {
			rec = (ApplicationState) (this.getActivity().getApplication());
			rec.setActiveFragment(this);
		}		
		
		
		// The first resume after onActivityCreated skips the reload because the lists were just
		// filled.
		if(started){
			initializeComponents();
		}
		
		started = true;

	}

	@Override
	public synchronized void onStateUpdate(int state, Bundle data) {

		
		if (rec == null || announcements == null) {
			return;
		}
		
    	try {			
    		// Only STATE_UPDATE_COMPLETED triggers a reload; other states are ignored.
    		if(state == ApplicationEventListener.STATE_UPDATE_COMPLETED)
    		{
    			

    			if (getArguments().containsKey("com.garsavo.opmw.messagetype")){

    				if(getArguments().getString("com.garsavo.opmw.messagetype").equals("announcement")){	    							
    					initializeAnnouncementsLists();							
    				}
    				else if (getArguments().getString("com.garsavo.opmw.messagetype").equals("notification")){	    							
    					initializeNotificationsLists();							
    				}
    			}	

    			// The event data may name a type too, so the list for that type is reloaded as
    			// well, possibly a second time.
    			if(data != null)
    			{
    				
    				
    				
    				if (data.containsKey("com.garsavo.opmw.messagetype")){


    					if(data.getString("com.garsavo.opmw.messagetype").equals("announcement")){
    			
    						initializeAnnouncementsLists();
    					}
    					else if(data.getString("com.garsavo.opmw.messagetype").equals("notification")){
    						
    						initializeNotificationsLists();
    					}
    				
    				}    			
    			}	
    		}    
    	} catch (Exception e) {

    	}		
	}
	
	@Override
	public synchronized void onValidationUpdate(int code, String message) {
		if (rec == null) {
			return;
		}

		try {
			// Validation codes are handed to ValidationUtils with this fragment's activity; its
			// failures are swallowed.
			ValidationUtils.processActivityValidationRequest(this.getActivity(), code, message, rec);
		} catch (Exception e) {
		}		
	}
}
