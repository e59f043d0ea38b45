/*
 * Shows the current user's recorded media as a list read from the local database, and refreshes
 * that list from the server in the background. onActivityCreated reads the arguments, creates the
 * backing list, fills it with initializeLists, attaches an IconicAdapter over the same list, then
 * starts a thread. The thread downloads the user's file list, hands it to
 * Parser.parseUserMediaItems, and reloads the list on the UI thread. Tapping a row opens
 * UploadFileScreen; in "forum" mode it opens a context menu instead, whose "select" entry returns
 * the item's server id to the host activity.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.RecordedMediaItem;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class represents the recorded media screen on the client-side.
 */
public class RecordedMediaFragment extends OnPointListFragment {
	/** Used by logger. */
	private static final String LOG_TAG = "RecordedMediaFragment";
	@SuppressWarnings("unused")
	private static final boolean DBG = false;
	@SuppressWarnings("All")
	private boolean mDualPane;
	/**
	 * Request code that launchItem passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	private static final int UPLOAD_FILE = 1;
	/**
	 * Taken from the activity's Application in onCreate or onResume; several callbacks return
	 * early while it is still null.
	 */
	private ApplicationState rec;

	/**
	 * Reset to false in onCreateView and set true by the first onResume, so only later resumes
	 * reload the screen.
	 */
	private boolean started = false;

	@SuppressWarnings("All")
	ArrayList<RecordedMediaItem> recordedMediaItems;
	/**
	 * Set from the "com.garsavo.opmw.from" argument or result extra; the value "forum" makes row
	 * taps open the context menu.
	 */
	String callingActivity = "";
	/**
	 * Stays 0 when the argument is absent; otherwise it is copied into the result of the "select"
	 * context action.
	 */
	int message = 0;

	/**
	 * These static accessors are what the anonymous thread in updateDatabaseMediaList calls to
	 * reach this instance.
	 */
	public static ApplicationState getApplicationState(RecordedMediaFragment fragment) {
		return fragment.rec;
	}

	public static JSONObject getMediaItemsJson(RecordedMediaFragment fragment) {
		return fragment.getMediaItemsListFromServer();
	}

	public static void reloadLists(RecordedMediaFragment fragment) {
		fragment.initializeLists();
	}

	/**
	 * Gets the media item list from server.
	 * 
	 * @return the media items list from server
	 */
	private JSONObject getMediaItemsListFromServer() {
		// The holder starts at 200, is passed to downloadString, and is read afterward to choose
		// between parsing and an error toast.
		ValueHolder<Integer> responseCode = new ValueHolder<>(200);
		String userFiles = rec.connector.downloadString(Request.getUserFilesURL(rec), responseCode, 0, true);
		// Only a 200 response is parsed; if the body isn't valid JSON, a toast is shown and the
		// method falls through to return null.
		if (responseCode.getValue() == 200) {
			try {
				return new JSONObject(userFiles);
			} catch (Exception e1) {
				Messenger.displayToast("cannot_convert_server_response_to_json", ErrorCode.STRING_CANNOT_CONVERT_TO_JSON, rec);
			}
		} else if (responseCode.getValue() == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
			Messenger.displayToast("no_internet", responseCode.getValue(), rec);
		} else if (responseCode.getValue() == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
			Messenger.displayToast("connection_ssl_failed", responseCode.getValue(), rec);
		} else if (responseCode.getValue() == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
			Messenger.displayToast("connection_timeout", responseCode.getValue(), rec);
		} else {
			Messenger.displayToast("connection_failed", responseCode.getValue(), rec);
		}
		// A null result makes updateDatabaseMediaList skip parsing, but it still reloads the list
		// from the database.
		return null;
	}

	/**
	 * Sets the labels for the i18n text.
	 */
	private void i18n() {
		getActivity().setTitle(rec.phrases.getPhrase("recorded_media"));
	}

	/**
	 * Reloads the recorded media items of the current user from the database.
	 */
	private synchronized void initializeLists() {
		// The list comes only from the local database for the stored user id; server data reaches
		// it through the parser's update.
		int userId = PrefsUtils.getUserId(rec);
		ArrayList<RecordedMediaItem> mediaItems = rec.db.getUserMedia(userId);
		int mediaItemsLength = mediaItems.size();

		IconicAdapter adapter = (IconicAdapter) getListAdapter();
		if (adapter != null) adapter.setNotifyOnChange(false);
		recordedMediaItems.clear();

		for (int i = 0; i < mediaItemsLength; i++) {
			RecordedMediaItem mi = mediaItems.get(i);
			recordedMediaItems.add(mi);
		}
				
		// The list is changed directly rather than through the adapter, so the adapter learns of
		// it only here; on the first call from onActivityCreated no adapter is set yet and this is
		// skipped.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("ucd")
	public static class RecordedMediaItemsListItemHolder {
		public TextView title;
		public TextView description;
		public ImageView typeIcon;
		public ImageView uploadedIcon;
	}

	/**
	 * The position indexes recordedMediaItems; for a file name "a.3gp" the "file" extra becomes
	 * Path.RECORD_DIRECTORY + "/a.3gp", and the result comes back to onActivityResult as
	 * UPLOAD_FILE.
	 */
	private void launchItem(int position) {

		Intent uploadFileScreen = new Intent(getActivity(), UploadFileScreen.class);

		uploadFileScreen.putExtra("com.garsavo.opmw.type", recordedMediaItems.get(position).getType());
		uploadFileScreen.putExtra("com.garsavo.opmw.from", "list");
		uploadFileScreen.putExtra("isActivity", getArguments().getBoolean("isActivity", false));

		uploadFileScreen.putExtra("com.garsavo.opmw.file", Path.RECORD_DIRECTORY + "/" + recordedMediaItems.get(position).getFileName());
		startActivityForResult(uploadFileScreen, UPLOAD_FILE);
	}

	/**
	 * Create a new instance of RecordedMediaFragment with the given arguments.
	 */

	public RecordedMediaFragment() {
	}

	/**
	 * A null args still gets an empty Bundle, so the getArguments() calls in onActivityCreated and
	 * launchItem have a Bundle to read.
	 */
	public static RecordedMediaFragment newInstance(Bundle args) {
		RecordedMediaFragment f = new RecordedMediaFragment();
		if (args != null) {
			f.setArguments(args);
		} else {
			f.setArguments(new Bundle());
		}

		return f;
	}

	private void updateDatabaseMediaList() {
		// The download runs off the UI thread, and only the list reload is posted back to it.
		Thread mediaUpdater = new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject mediaItems = getMediaItemsJson(RecordedMediaFragment.this);
					if (mediaItems != null) {
						Parser.parseUserMediaItems(mediaItems, getApplicationState(RecordedMediaFragment.this));
					}
					// If the fragment is detached, getActivity() returns null; the exception that
					// follows is caught below and the reload does not happen.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							reloadLists(RecordedMediaFragment.this);
						}
					});
				} catch (Exception e) {
					/* Won't crash if an error occurs just won't update itself */
				}
			}
		});
		mediaUpdater.start();
	}

	/**
	 * Sets the title, then reloads the list; runs at creation and on every resume after the first.
	 */
	public synchronized void initializeComponents() {
		i18n();
		initializeLists();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// In forum mode the list is registered for a context menu, which onListItemClick then
		// opens on each tap.
		if (getArguments().containsKey("com.garsavo.opmw.from")) {
			callingActivity = getArguments().getString("com.garsavo.opmw.from");
			if (callingActivity.equals("forum")) {
				registerForContextMenu(getView().findViewById(android.R.id.list));
			}
		}
		if (getArguments().containsKey("com.garsavo.opmw.message")) {
			message = getArguments().getInt("com.garsavo.opmw.message", -1);
		}
		// The list must exist before initializeComponents fills it and before the adapter is built
		// over it.
		recordedMediaItems = new ArrayList<>();
		initializeComponents();

		getListView().setEmptyView(getActivity().findViewById(R.id.empty_list_view));
		TextView emptyTextView = getActivity().findViewById(R.id.empty_list_view);
		emptyTextView.setText(rec.phrases.getPhrase("recorded_media_no_files"));

		// The adapter is created after the first load, so it starts with the items already in the
		// list.
		setListAdapter(new IconicAdapter(getActivity()));
		updateDatabaseMediaList();
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null && data.hasExtra("com.garsavo.opmw.from")) {
			callingActivity = data.getStringExtra("com.garsavo.opmw.from");
		}

		switch (requestCode) {
			case (UPLOAD_FILE):
				if (resultCode == Activity.RESULT_OK) {
					Intent i = new Intent();
					i.putExtra("forwardFileBackToRequester", true);
					i.putExtra("com.garsavo.opmw.mediaFilename", data.getStringExtra("com.garsavo.opmw.mediaFilename"));
					((ResultsInterface) getActivity()).setResultIntent(i);
					getActivity().setResult(Activity.RESULT_OK, i);
					getFragmentManager().popBackStack();
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries are matched by their localized titles, because onCreateContextMenu adds them by
		// title with no item ids.
		if (item.getTitle().equals(rec.phrases.getPhrase("preview_or_upload"))) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			launchItem(position);
		} else if (item.getTitle().equals(rec.phrases.getPhrase("select"))) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			// A server id of -1 marks an item that hasn't been uploaded; an uploaded one is
			// returned with RESULT_FIRST_USER, its fileId and the message.
			if (recordedMediaItems.get(position).getServerID() != -1) {
				Intent intent = new Intent();
				intent.putExtra("com.garsavo.opmw.fileId", recordedMediaItems.get(position).getServerID());
				intent.putExtra("com.garsavo.opmw.message", message);
				getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
				((ResultsInterface) getActivity()).setResultIntent(intent);
				getFragmentManager().popBackStack();
			} else {
				Messenger.displayToast("file_not_uploaded", rec);
			}

		} else {
			Logger.log(LOG_TAG, "TODO: Implement " + item.getTitle());
		}
		// Returns false in every branch.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// rec is fetched only once, and this fragment is registered as the active fragment at the
		// same time.
		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(rec.phrases.getPhrase("attach_file_options_menu"));
		getActivity().setTheme(R.style.DarkText);
		menu.add(rec.phrases.getPhrase("preview_or_upload"));
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// The "select" entry is offered only for uploaded items, using the same -1 check as
		// onContextItemSelected.
		if (recordedMediaItems.get(position).getServerID() != -1) {
			menu.add(rec.phrases.getPhrase("select"));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try { /* Try to 'puff up' the menu */
			inflater.inflate(R.menu.recorded_media_menu, menu);

			// Each entry is visible only when its customer preference is true, defaulting to
			// false; the localized titles set here are what onOptionsItemSelected compares
			// against.
			boolean showPodcastsMenuItem = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_audio", false);
			boolean showPicturesMenuItem = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", false);
			boolean showVideosMenuItem = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", false);

			if (showPicturesMenuItem) {
				menu.findItem(R.id.photo).setTitle(rec.phrases.getPhrase("my_pictures"));
				menu.findItem(R.id.photo).setVisible(true);
			} else {
				menu.findItem(R.id.photo).setVisible(false);
			}

			if (showPodcastsMenuItem) {
				menu.findItem(R.id.audio).setTitle(rec.phrases.getPhrase("my_podcasts"));
				menu.findItem(R.id.audio).setVisible(true);
			} else {
				menu.findItem(R.id.audio).setVisible(false);
			}

			if (showVideosMenuItem) {
				menu.findItem(R.id.video).setTitle(rec.phrases.getPhrase("my_videos"));
				menu.findItem(R.id.video).setVisible(true);
			} else {
				menu.findItem(R.id.video).setVisible(false);
			}

		} catch (Exception e) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.assignments, container, false);
		// When hosted in the details container, the layout gets a white background.
		if (getId() == R.id.details) {
			LinearLayout mainlayout = view.findViewById(R.id.parent);
			mainlayout.setBackgroundResource(R.drawable.onpoint_white);
		}
		// Because onActivityCreated already loads the list, the resume that follows a new view
		// must not reload it again.
		started = false;
		return view;
	}

	public synchronized void onLanguageUpdate() {
		if (rec == null) { return; }
		try {
			i18n();
		} catch (Exception e) {
			/* So that this doesn't crash */
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListView lv = getView().findViewById(android.R.id.list);
		@SuppressWarnings("unused")
		int lastposition = lv.getFirstVisiblePosition();

		// In forum mode a tap opens that row's context menu; otherwise it goes straight to the
		// upload screen.
		if (callingActivity.equals("forum")) {
			getActivity().openContextMenu(v);
		} else {
			launchItem(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// The chosen screen replaces the details container and is added to the back stack, so Back
		// returns here.
		if (item.getTitle().equals(rec.phrases.getPhrase("my_pictures"))) {
			MyPicturesFragment fragment = MyPicturesFragment.newInstance(null);
			ft.replace(R.id.details, fragment, "mypictures");
		} else if (item.getTitle().equals(rec.phrases.getPhrase("my_podcasts"))) {
			MyPodcastsFragment fragment = MyPodcastsFragment.newInstance(null);
			ft.replace(R.id.details, fragment, "mypodcasts");
		} else if (item.getTitle().equals(rec.phrases.getPhrase("my_videos"))) {
			MyVideosFragment fragment = MyVideosFragment.newInstance(null);
			ft.replace(R.id.details, fragment, "myvideos");
		}

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
		return true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		// The first resume is skipped because onActivityCreated has just loaded everything.
		if (started) {
			initializeComponents();
		}
		started = true;
	}

	public synchronized void onStateUpdate(int type, Bundle bundle) {
		// Does nothing until both rec and the list exist; only type 1 is handled, and it reloads
		// the list.
		if (rec == null || recordedMediaItems == null) { return; }
		try {
			switch (type) {
				case 1:
					initializeLists();
					break;
			}
		} catch (Exception e) {
		}
	}

	public synchronized void onValidationUpdate(int eventType, String result) {
		if (rec == null) { return; }
		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), eventType, result, rec);
		} catch (Exception e) {
			/* So that this doesn't crash */
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {

		if (hasFocus) {
			// Marks the list as selected whenever the window regains focus.
			View lv = getView().findViewById(android.R.id.list);
			lv.setSelected(true);
		}

	}

	/**
	 * Reads recordedMediaItems directly; R.id.title names the TextView in each row that the base
	 * ArrayAdapter fills.
	 */
	public class IconicAdapter extends ArrayAdapter<RecordedMediaItem> {
		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {
			super(context, R.layout.recordedmediarow, R.id.title, recordedMediaItems);
			this.context = context;
			inflater = this.context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view;
			RecordedMediaItemsListItemHolder viewHolder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.recordedmediarow, null);
				viewHolder = new RecordedMediaItemsListItemHolder();

				viewHolder.title = view.findViewById(R.id.title);
				viewHolder.description = view.findViewById(R.id.description);
				viewHolder.typeIcon = view.findViewById(R.id.type);
				viewHolder.uploadedIcon = view.findViewById(R.id.uploaded);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (RecordedMediaItemsListItemHolder) view.getTag();
			}

			// The size guard stops an empty list from being indexed.
			if (recordedMediaItems != null && recordedMediaItems.size() > 0) {
				RecordedMediaItem item = recordedMediaItems.get(position);
				viewHolder.title.setText(item.getTitle());
				viewHolder.description.setText(item.getDescription());
				// An unknown type leaves the icon a recycled row already had.
				String type = item.getType();
				if (type.equals("image")) {
					viewHolder.typeIcon.setImageResource(R.drawable.image_small);
				} else if (type.equals("audio")) {
					viewHolder.typeIcon.setImageResource(R.drawable.audio_small);
				} else if (type.equals("video")) {
					viewHolder.typeIcon.setImageResource(R.drawable.video_small);
				}
				// Items not yet on the server (id -1) get the uploaded_r icon.
				if (item.getServerID() != -1) {
					viewHolder.uploadedIcon.setImageResource(R.drawable.uploaded);
				} else {
					viewHolder.uploadedIcon.setImageResource(R.drawable.uploaded_r);
				}
			}
			return (view);
		}
	}
}
