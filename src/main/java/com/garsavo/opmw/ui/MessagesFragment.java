/*
 * Shows a two-row list, one row for announcements and one for notifications, each with an icon and
 * a "new of total" count read from the app database. The rows are rebuilt by initializeLists,
 * which runs on activity creation, on resumes after the first one, on language updates and when an
 * update-completed state event arrives. The adapter wraps the same items list, so a refresh only
 * needs a change notification. Tapping a row opens a message list of the matching type in the
 * details pane, or shows a toast when that type has no messages.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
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
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

/**
 * Displays items in the Messages screen.
 */
public class MessagesFragment extends OnPointListFragment implements ApplicationEventListener {

	// API
	public static class MessagesScreenItemsListItemHolder {
		
		/**
		 * Child views of one row, stored in the row's tag so that a recycled row skips the
		 * findViewById lookups.
		 */
		public TextView label;
		public TextView description;
		public ImageView icon;
	}
	
	// INSTANCE VARIABLES
	private static final String LOG_TAG = "MessagesFragment";
	private static final boolean DBG = false;
	private ApplicationState rec;
	private boolean mDualPane;
	
	/**
	 * Row labels; the adapter is built on this same list, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Drawable ids kept parallel to items, index for index, because getView reads both lists at
	 * the same position.
	 */
	private ArrayList<Integer> icons = new ArrayList<Integer>();

	/**
	 * The counts are refreshed by initializeLists and shown as each row's second line; a total of
	 * zero makes a tap show a toast instead of navigating.
	 */
	private int numOfNewAnnouncements;
	private int totalNumOfAnnouncements;
	
	private int numOfNewNotifications;
	private int totalNumOfNotifications;
	
	/**
	 * Stays false until the first onResume, so that resume skips a second initializeComponents
	 * after onActivityCreated has already run it.
	 */
	private boolean started = false;
	
	/**
	 * Set on each click, and true when the chosen type has no messages, which leaves the
	 * transaction uncommitted.
	 */
	private boolean stop = false;

	// API
	
	@Override
	public synchronized void onStateUpdate(int state, Bundle data) {  
		// Callbacks can arrive before onActivityCreated or onResume has set rec, and there is
		// nothing to refresh then.
		if (this.rec == null) {
			return;
		}
		
		if (state == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
			try {
				initializeLists();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public synchronized void onLanguageUpdate() {
		if (this.rec == null) {
			return;
		}
		try {
			initializeComponents();
		} catch (Exception e) {}
	}
	
	@Override
	public synchronized void onValidationUpdate(int type, String message) {
		if (this.rec == null) {
			return;
		}
		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), type, message, this.rec);
		} catch (Exception e) {}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View view = inflater.inflate(R.layout.assignments, parent, false);
		// When the fragment is hosted in the details container, the layout gets a white
		// background.
		if (getId() == R.id.details) {
			LinearLayout parentlayout = (LinearLayout) view.findViewById(R.id.parent);
			parentlayout.setBackgroundResource(R.drawable.onpoint_white);
		}
		// Resetting started means the onResume that follows a new view does not refresh again
		// right after onActivityCreated.
		started = false;
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		View detail = getActivity().findViewById(R.id.leftpane);
		// Dual-pane mode is detected from a visible left pane in the activity's layout.
		mDualPane = detail != null && detail.getVisibility() == View.VISIBLE;
		if (this.rec == null) {
			this.rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		initializeComponents();
		getListView().setEmptyView(getActivity().findViewById(R.id.empty_list_view));
		// The adapter is attached after initializeComponents, so its first draw sees the filled
		// lists; during that first call getListAdapter returned null, so no notification was sent.
		setListAdapter(new IconicAdapter(getActivity()));
	}
	
	@Override
	public synchronized void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are told apart by their localized label, so the comparisons below must use the same
		// phrases that initializeLists added.
		String event = items.get(position);

		// With flag 0, this pops every entry above the one named movelistleft but keeps that
		// entry, which drops details opened by an earlier click before a new one is added.
		getFragmentManager().popBackStackImmediate("movelistleft", 0);
		MessagesFragment messages = (MessagesFragment) getFragmentManager().findFragmentByTag("messages");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		boolean isBack = true;
		if (mDualPane) {
			// In dual-pane mode a fresh MessagesFragment goes into the left pane when one tagged
			// messages exists but the left pane holds something else; otherwise the left pane is
			// left alone and the entry is pushed unnamed.
			if (messages != null && !(getFragmentManager().findFragmentById(R.id.leftpane) instanceof MessagesFragment)) {
				messages = MessagesFragment.newInstance();
				ft.replace(R.id.leftpane, messages, "messages");
			} else {
				isBack = false;
			}
		}
		stop = false;
		Bundle b;
		b = new Bundle();
		if(event.equals(rec.phrases.getPhrase("announcements"))) {
			if(totalNumOfAnnouncements>0) {
				b.putString("com.garsavo.opmw.messagetype", "announcement");	
				ListMessagesFragment listMessages = ListMessagesFragment.newInstance(b);
				ft.replace(R.id.details, listMessages, "listmessages");
			} else {
				stop = true;
				Messenger.displayToast("no_items_to_display", this.rec);
			}
		} else if(event.equals(rec.phrases.getPhrase("notifications"))) {
			if(totalNumOfNotifications>0) {
				b.putString("com.garsavo.opmw.messagetype", "notification");	
				ListMessagesFragment listMessages = ListMessagesFragment.newInstance(b);
				ft.replace(R.id.details, listMessages, "listmessages");
			} else {
				stop = true;
				Messenger.displayToast("no_items_to_display", this.rec);
			}
		}
		
		if (!stop) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// The entry is named movelistleft in single-pane mode or when the list was moved to
			// the left pane, so the next click's pop can return to it.
			if (isBack) {
				ft.addToBackStack("movelistleft");
			} else {
				ft.addToBackStack(null);
			}
			ft.commit();
		}
	}
	
	public void onThumbnailDownload(String id, int position) {
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (this.rec == null) {
			this.rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		if (started == true) {
			initializeComponents();
		}
		started = true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	// INSTANCE METHODS

	public void initializeComponents() {
		i18n();
		initializeLists();
	}
	
	private void initializeLists() {
		IconicAdapter listAdapter = (IconicAdapter) getListAdapter();
		if (listAdapter != null) {
			listAdapter.setNotifyOnChange(false);
		}
		// Each count uses the current user id; the flag false fills the total fields and true
		// fills the new fields.
		totalNumOfAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(this.rec), false);
		numOfNewAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(this.rec), true);
		totalNumOfNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(this.rec), false);
		numOfNewNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(this.rec), true);
		// The backing lists are changed directly, and the adapter is told once at the end.
		items.clear();
		icons.clear();
		// Adding labels and icons in the same order makes position 0 announcements and position 1
		// notifications.
		items.add(rec.phrases.getPhrase("announcements"));
		items.add(rec.phrases.getPhrase("notifications"));
		icons.add(R.drawable.g_announcements);
		icons.add(R.drawable.g_notifications);
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	private void i18n() {
		getActivity().setTitle(rec.phrases.getPhrase("messages"));
	}
	
	public class IconicAdapter extends ArrayAdapter<String> {
		
		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {
			// Passing the fragment's items list makes the adapter's count follow that list
			// directly.
			super(context, R.layout.row, R.id.label, MessagesFragment.this.items);
			this.context = context;
			this.inflater = context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			MessagesScreenItemsListItemHolder holder = null;
			// A null view means there is no row to recycle, so a row is inflated and its holder
			// stored in the tag; otherwise the holder comes back from the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.row, null);
				holder = new MessagesScreenItemsListItemHolder();
				holder.label = (TextView) view.findViewById(R.id.label);
				holder.description = (TextView) view.findViewById(R.id.secondLine);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				holder = (MessagesScreenItemsListItemHolder) view.getTag();
			}
			
			String text = items.get(position);
			
			holder.label.setText(text);

			if(text.equals(rec.phrases.getPhrase("announcements"))) {
				// The count_m_of_n phrase is used as a format taking the new count first and the
				// total second; with 2 new and 5 total, it receives 2 then 5.
				holder.description.setText(String.format(rec.phrases.getPhrase("count_m_of_n"), numOfNewAnnouncements, totalNumOfAnnouncements));
			} else if(text.equals(rec.phrases.getPhrase("notifications"))) {
				holder.description.setText(String.format(rec.phrases.getPhrase("count_m_of_n"), numOfNewNotifications, totalNumOfNotifications));
			}

			holder.icon.setImageResource(icons.get(position));

			return (view);
		}
	}
	
    public static MessagesFragment newInstance() {  
        return new MessagesFragment();
    }
}
