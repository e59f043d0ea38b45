/*
 * Shows a fixed two-row list of forums and blogs, and opens the matching screen in the details
 * container when a row is tapped. initializeLists refills the parallel label and icon lists that
 * the inner adapter reads by position. onActivityCreated fills them before it creates that
 * adapter, and later resumes, language events and state events refill them. A click is matched by
 * comparing the row's label with the current phrase text, so the list and the lookup must come
 * from the same language pack.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

public class MyNetworksFragment extends OnPointListFragment implements ApplicationEventListener {

	private static final String LOG_TAG = "MyNetworksFragment";

	private static final boolean DBG = false;

	private ApplicationState appState;

	/**
	 * Parallel lists: items[i] and icons[i] describe the same row and are always refilled
	 * together.
	 */
	private ArrayList<String> items = new ArrayList<>();
	private ArrayList<Integer> icons = new ArrayList<>();

	private boolean mDualPane;
	/**
	 * False until the first onResume after a view is created, which keeps that resume from
	 * rebuilding what onActivityCreated just built.
	 */
	private boolean started = false;

	public static class MyNetworksScreenItemsListItemHolder {
		public TextView label;
		public TextView description;
		public ImageView icon;
	}

	public class IconicAdapter extends ArrayAdapter<String> {

		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {
			super(context, R.layout.row, R.id.label, items);
			this.context = context;
			this.inflater = context.getLayoutInflater();
		}

		/**
		 * Every bound row clears its description, because recycled rows may carry old text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MyNetworksScreenItemsListItemHolder holder;

			if (row == null) {
				row = inflater.inflate(R.layout.row, null);
				holder = new MyNetworksScreenItemsListItemHolder();

				holder.label = (TextView) row.findViewById(R.id.label);
				holder.description = (TextView) row.findViewById(R.id.secondLine);
				holder.icon = (ImageView) row.findViewById(R.id.icon);

				row.setTag(holder);
			} else {
				holder = (MyNetworksScreenItemsListItemHolder) row.getTag();
			}

			holder.label.setText(items.get(position));
			holder.description.setText("");
			holder.icon.setImageResource(icons.get(position));

			return (row);
		}
	}

	/**
	 * A null argument is replaced by an empty Bundle, so getArguments() is never null.
	 */
	public static MyNetworksFragment newInstance(Bundle args) {
		MyNetworksFragment frag = new MyNetworksFragment();

		if (args != null) {
			frag.setArguments(args);
		} else {
			frag.setArguments(new Bundle());
		}

		return frag;
	}

	/**
	 * Initialize UI components from the current language pack.
	 * 
	 */
	private void i18n() {
		getActivity().setTitle(appState.phrases.getPhrase("networks"));
	}

	/**
	 * Initialize the pick list.
	 * 
	 */
	private void initializeLists() {
		// Null on the first call from onActivityCreated, because the adapter is set only
		// afterwards.
		IconicAdapter iconicAdapter = (IconicAdapter) getListAdapter();

		if (iconicAdapter != null) {
			iconicAdapter.setNotifyOnChange(false);
		}

		items.clear();
		icons.clear();

		items.add(appState.phrases.getPhrase("forums"));
		items.add(appState.phrases.getPhrase("blogs"));	

		icons.add(R.drawable.g_forums);
		icons.add(R.drawable.g_blogs);

		if (iconicAdapter != null) {
			// Notified once after both lists are refilled, since auto-notify was turned off above.
			iconicAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Populate labels from the current language pack, and initialize the
	 * list. 
	 * 
	 */
	public void initializeComponents() {
		i18n();
		initializeLists();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (appState == null) {
			appState = (ApplicationState) getActivity().getApplication();
			appState.setActiveFragment(this);
		}

		View left = getActivity().findViewById(R.id.leftpane);
		mDualPane = (left != null) && (left.getVisibility() == View.VISIBLE);

		Bundle args = getArguments();
		// Lists are filled before the adapter is created, so the adapter wraps a complete items
		// list.
		initializeComponents();

		// The empty view is looked up in the activity, not in this fragment's view, and may be
		// null, so the text is set only when it exists.
		TextView tv = (TextView) getActivity().findViewById(R.id.empty_list_view);

		getListView().setEmptyView(tv);

		if (tv != null) {
			tv.setText(appState.phrases.getPhrase("no_items_to_display"));
		}

		IconicAdapter iconicAdapter = new IconicAdapter(getActivity());
		setListAdapter(iconicAdapter);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.assignments, container, false);

		if (getId() == R.id.details) {
			((LinearLayout) view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		}

		started = false;

		return view;
	}

	public synchronized void onResume() {
		super.onResume();

		if (appState == null) {
			appState = (ApplicationState) getActivity().getApplication();
			appState.setActiveFragment(this);
		}

		if (started) {
			initializeComponents();
		}

		started = true;
	}

	public void onThumbnailDownload(String user_guid, int rt) {
		// Not implemented.
	}

	/**
	 * An event callback used when the current language pack has been changed.
	 */
	public synchronized void onLanguageUpdate() {
		if (appState == null) {
			return;
		}

		try {
			// Repopulate labels from the current language pack, and reinitialize the current list.

			initializeComponents();
		} catch (Exception e) {
		}
	}

	/**
	 * Standard event callback for all validation results.
	 * 
	 * @param	requestType which validation request returned the
	 * 			specified message.
	 * @param	message the message returned for the request.
	 */
	public synchronized void onValidationUpdate(int requestType, String message) {
		if (appState == null) {
			return;
		}

		try {
		
			ValidationUtils.processActivityValidationRequest(getActivity(), requestType, message, appState);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to process validation update", e);
		}
	}

	/**
	 * Standard event callback for all state events.
	 * 
	 * @param	aState state enumeration from ApplicationState
	 * @param	args state data
	 */
	public synchronized void onStateUpdate(int aState, Bundle args) {
		if (appState == null) {
			return;
		}

		try {
			if (aState == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
				// Refills only the list; unlike onLanguageUpdate, it leaves the title as it is.
				initializeLists();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handles click event for a ListView's rows.
	 */
	public synchronized void onListItemClick(ListView l, View v, int position, long id) {
		boolean addToBackStack = false;

		// Pops back to the last "movelistleft" state on every click, in one pane or two, so only
		// one detail screen stays stacked.
		getFragmentManager().popBackStackImmediate("movelistleft", 0);

		MyNetworksFragment mnf = (MyNetworksFragment) getFragmentManager().findFragmentByTag("mynetworks");

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		if (mDualPane) {
			// Put the list back into the left pane if something else is showing there.
			if (mnf != null && !(getFragmentManager().findFragmentById(R.id.leftpane) instanceof MyNetworksFragment)) {
				Fragment details = MyNetworksFragment.newInstance(getArguments());
				ft.replace(R.id.leftpane, details, "mynetworks");
				addToBackStack = true;
			}
		} else {
			addToBackStack = true;
		}

		Fragment frag = null;
		// Matches by label text, so a label change made without rebuilding the lists would select
		// nothing.
		String item = items.get(position);

		if (item.equals(appState.phrases.getPhrase("forums"))) {
			// Older gateways get the native forums screen.
			if (SyncUtils.isGatewayObsolete(appState, "6.7.0")) {
				frag = ForumsFragment.newInstance(null);
			} else {
				frag = ForumsWebView.Companion.newInstance(new Bundle());
			}
			ft.replace(R.id.details, frag, "forums");
		}
		else if (item.equals(appState.phrases.getPhrase("blogs"))) {
			frag = BlogsFragment.newInstance(null);
			ft.replace(R.id.details, frag, "blogs");
		}

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// A named entry lets the next click pop back to this point.
		if (addToBackStack) {
			ft.addToBackStack("movelistleft");
		} else {
			ft.addToBackStack(null);
		}

		ft.commit();
	}

	public synchronized void onPause() {
		super.onPause();
	}
}
