/*
 * Shows a list of forums, opens a chosen forum, and uploads an avatar image picked from the
 * pictures screen. On resume the fragment registers with EventBus, localizes its text and starts a
 * background thread that fills the shared parallel lists and arrayOfItems. It gets them either
 * from Downloader, when SyncUtils reports the gateway obsolete for the given version string, or by
 * mapping the JSON list endpoint with Gson; the adapter is then rebuilt on the UI thread. Missing
 * thumbnails are queued on rec.filePool, and each completed thumbnail event is decoded into the
 * matching visible row. Avatar upload progress is shown in a ProgressDialog held in mProgress,
 * which the upload handlers update.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.UploadFileProgressEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.BlogContainerInfo;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.ForumItems;
import com.garsavo.opmw.containers.ForumsItem;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The EventBus subscriptions below only receive events between onResume, which registers the
 * fragment, and onPause, which unregisters it.
 */
public class ForumsFragment extends OnPointListFragment implements
		ApplicationEventListener,
		FileTransferProgressListener {
	
	private static final String LOG_TAG = "ForumsFragment";
	private static final boolean DBG = false;
	private static final int LOADING_FORUM_LIST = 1;
	private static final int UPLOAD_AVATAR = 2;
	/**
	 * Request code checked in onActivityResult; onOptionsItemSelected stores the same value 1 in
	 * the arguments so onResume can replay the picker's result.
	 */
	private static final int AVATAR_IMAGE_SELECTED = 1;
	/**
	 * items, descs, thumbs and itemIDs are parallel lists: the same index describes one forum, and
	 * getView and onListItemClick both read them by list position.
	 */
	private ArrayList<String> items;
	private ArrayList<Integer> itemIDs;
	private JSONArray forums;
	/**
	 * Static, so the row names outlive this instance; the adapter copies it when built and again
	 * on each reload.
	 */
	private static String[] arrayOfItems;
	private ArrayList<String> descs;
	private ArrayList<String> thumbs;

	/**
	 * Holds the Gson-mapped response of the JSON path; the loop over getForums() fills the
	 * parallel lists from it.
	 */
	ForumItems forumItems;

	
	/**
	 * True when the activity layout has a leftpane view that is visible; set in onActivityCreated.
	 */
	private boolean mDualPane;
	
	private Thread uploadThread;
	
	/**
	 * Application state, fetched by whichever of onCreate, onActivityCreated or onResume first
	 * finds it null; the same call registers this as the active fragment.
	 */
	private ApplicationState rec;
	
	boolean listIsCached = false;
	
	/**
	 * Path of the picked image from the com.garsavo.opmw.file extra; an empty value is rejected
	 * before the upload dialog is opened.
	 */
	private String avatar_file = "";
	
	//for uploading files
	private ProgressDialog mProgress = null;
	/**
	 * The pending avatar upload, rebuilt on each showDialogUploadUserAvatar call and handed to
	 * rec.filePool inside useTransferService.
	 */
	UploadFile uploadFile = null;
	/**
	 * Cleared whenever a new view is created and set again at the end of onResume.
	 */
	private boolean started = false;

	/**
	 * Create a new instance of ForumsFragment with the given arguments,
	 * or with empty arguments if none are given.
	 */
	public static ForumsFragment newInstance(Bundle bundle) {
		// Arguments are always attached, so getArguments() is non-null later;
		// onOptionsItemSelected writes requestCode into them without a check.
		ForumsFragment f = new ForumsFragment();

		if ( bundle != null ) {
			f.setArguments(bundle);
		}
		else {
			Bundle args = new Bundle();
			f.setArguments(args);
		}

		return f;
	}
	
	/**
	 * Removes the fragment shown under the dialog15 tag by showDialogUploadUserAvatar; when none
	 * is found nothing happens.
	 */
	private void dismissDialogLoadingFile() {
		Fragment fragment;
		if ((fragment = getFragmentManager().findFragmentByTag("dialog15")) != null) {
			FragmentTransaction fTran = getFragmentManager().beginTransaction();
			fTran.remove(fragment);
			fTran.commit();
		}
	}
	
	/**
	 * Does nothing while listIsCached is true. Otherwise it prepares the lists on the calling
	 * thread, shows the loading view and does the network work on a new thread, posting the
	 * adapter update back with runOnUiThread.
	 */
	private void downloadForumList() {
		try {
			// listIsCached becomes true after the first load succeeds, so later onResume calls
			// skip the network. Refresh clears it to force a reload.
			if(!listIsCached) {
				// Existing lists are cleared, missing ones created, so items is non-null before
				// the adapter reads it.
				if (items != null && itemIDs != null){
					items.clear();
					descs.clear();
					itemIDs.clear();
				}
				else {
					items = new ArrayList<String>();
					descs = new ArrayList<String>();
					itemIDs = new ArrayList<Integer>();
				}

				// Hidden again by hideProgressBar in the posted UI runnable, which runs whether or
				// not loading succeeded because errors are caught inside the thread.
				setCustomProgressBarIndeterminateVisibility(true);

				Thread t1 = new Thread(new Runnable() {

					public void run() {

						try {



							// The Downloader path is taken when isGatewayObsolete returns true for
							// this version string; otherwise the JSON forum list endpoint is used.
							if (SyncUtils.isGatewayObsolete(rec, "5.6.122")){
								// Both listener bodies are empty, so messages from this download
								// are ignored.
								BlogContainerInfo feeds = Downloader.downloadForumsList(rec, new UserEventListener(){
									public void onDataReady(String result) {							}
									public void onUserEvent(String msg) {}
								});
								
								// The fields are replaced wholesale by the lists in the returned
								// container, and the cache flag is set once they are in place.
								forums = feeds.feeds;
								items = feeds.items;
								descs = feeds.descs;
								itemIDs = feeds.itemIDs;
								arrayOfItems = feeds.arrayOfItems;
								listIsCached = true;

							}else{
								// The callback gets the parsed JSON object; it is serialized back
								// to a string and mapped onto ForumItems with Gson.
								SyncUtils.genericDownloadAndParse(rec, Request.getForumListURL(rec), new SyncUtils.RunnableArg(){
									public void run(JSONObject obj) {
										try {
											Gson gson = new Gson();
											forumItems = gson.fromJson(obj.toString(), ForumItems.class);
											//parse JSON object
											items = new ArrayList<String>();
											descs = new ArrayList<String>();
											thumbs = new ArrayList<String>();
											itemIDs = new ArrayList<Integer>();
											// i is the forum's list position and becomes the
											// download tag, so the completion handler can find the
											// row; the third forum, for example, gets tag "2".
											int i = 0;
											for (ForumsItem element : forumItems.getForums()) {
												items.add(element.getName());
												descs.add(element.getDescription());
												thumbs.add(element.getThumbnailFile());
												itemIDs.add(element.getId());
												// A thumbnail is considered only when the server
												// reports a positive size.
												if (element.getThumbnailSize() > 0) {
													File thumbFile = new File(Path.THUMBNAIL_DIRECTORY + "/" + element.getThumbnailFile());
													// The server-supplied name is resolved and must stay
													// under THUMBNAIL_DIRECTORY; a name that resolves
													// elsewhere, such as one containing "../", is logged
													// and skipped.
													if (!isInsideDirectory(new File(Path.THUMBNAIL_DIRECTORY + "/"), thumbFile)) {
														Logger.log(LOG_TAG, "Skipping thumbnail outside thumbnail directory: " + element.getThumbnailFile());
													}
													else if(!FileUtils.fileExists(thumbFile.getAbsolutePath()) || thumbFile.length() == 0) {
														// Queued only when the file is absent or
														// zero-length, so thumbnails already on disk are
														// reused without downloading.
														DownloadFile d = new DownloadFile(element.getId(), "forumthumbnail", "thumbnail", thumbFile, element.getThumbnailSize());
														d.setTag(i+"");
														rec.filePool.addDownload(d, false);
													}
												}
												i++;
											}
											arrayOfItems = items.toArray(new String[items.size()]);
											// Set only after the loop finishes; if mapping throws,
											// the flag stays false and the next onResume tries
											// again.
											listIsCached = true;

										} catch (Exception ex) {
											Logger.log(LOG_TAG, ex);
										}
									}
								});
							}
						} catch (Exception e) {
							Logger.log(LOG_TAG, e);
						}

						// Read after the network work; if the fragment detached meanwhile,
						// getActivity() returns null and the UI update is dropped.
						final Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						activity.runOnUiThread(new Runnable() {
							public void run() {
								hideProgressBar(ForumsFragment.this);
								// A new adapter is built when none exists or it is empty;
								// otherwise the existing one is cleared and refilled from
								// arrayOfItems, so the ListView keeps the same adapter.
								if (getListAdapter() == null || getListAdapter().isEmpty()) {
									setListAdapter(new IconicAdapter(activity));
								} else {
									IconicAdapter adapter = (IconicAdapter) getListAdapter();
									adapter.clear();
									if (arrayOfItems != null) {
										adapter.addAll(arrayOfItems);
									}
									adapter.notifyDataSetChanged();
								}
							}
						});
						}
					});
				t1.start();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Its own data is a copy of the names, but getView takes label, description and thumbnail from
	 * the fragment's parallel lists at the same position.
	 */
	public class IconicAdapter extends ArrayAdapter<String> {
		Activity context;

		public IconicAdapter(Activity context) {
			// Rows are copied from arrayOfItems when the adapter is built and replaced on reload.
			super(context, R.layout.playlistsrow, R.id.label, arrayOfItems != null
					? new ArrayList<String>(Arrays.asList(arrayOfItems)) : new ArrayList<String>());
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ForumsWrapper wrapper = null;

			// A recycled row is reused only when its tag is a ForumsWrapper; any other view is
			// replaced by a freshly inflated forumsrow.
			if (row != null && row.getTag() instanceof ForumsWrapper) {
				wrapper = (ForumsWrapper)row.getTag();
			}
			else {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.forumsrow, null);
				wrapper = new ForumsWrapper(row);
				row.setTag(wrapper);
			}
			
			// Names are HTML and rendered through Html.fromHtml; the size check skips the label
			// when items is shorter than the position.
			if(items.size() > position) {
				CharSequence itemText = new SpannableString(Html.fromHtml(items.get(position)));
				wrapper.getLabel().setText(itemText);
			}
			
			// The description view is shown only for a non-empty entry and hidden otherwise, so a
			// recycled row never shows the previous forum's text.
			if (descs != null && descs.size() > position && descs.get(position) != null && descs.get(position).length() > 0) {	
				CharSequence itemDesc = Html.fromHtml(descs.get(position));				
				wrapper.getDesc().setText(itemDesc);
				
				wrapper.getDesc().setVisibility(View.VISIBLE);
			}
			else {
				wrapper.getDesc().setVisibility(View.GONE);
			}
			
			// The path is checked against THUMBNAIL_DIRECTORY again before decoding; each bind
			// starts its own decode task, and the icon is made visible before the bitmap arrives.
			if (thumbs != null && thumbs.size() > position && thumbs.get(position) != null && thumbs.get(position).length() > 0
					&& isInsideDirectory(new File(Path.THUMBNAIL_DIRECTORY + "/"), new File(Path.THUMBNAIL_DIRECTORY + "/" + thumbs.get(position)))) {
				BitmapWorkerTask asyncTask = new BitmapWorkerTask(
						new WeakReference<ImageView>(wrapper.getIcon()));
				asyncTask.execute(Path.THUMBNAIL_DIRECTORY+"/"+thumbs.get(position));
				
				wrapper.getIcon().setVisibility(View.VISIBLE);
			}
			else {
				// With no usable thumbnail the default icon is set and the view is hidden.
				wrapper.getIcon().setImageResource(R.drawable.g_forum_item);
				wrapper.getIcon().setVisibility(View.GONE);
			}
			
			return (row);
		}
	}

	/**
	 * Row holder kept in the view tag; each child view is looked up on first access and cached for
	 * later binds.
	 */
	public class ForumsWrapper {
		View base;
		TextView label = null;
		TextView desc = null;
		ImageView icon = null;

		public ForumsWrapper(View base) {
			this.base = base;
		}
		
		public TextView getDesc() {
			if (desc == null) {
				desc = (TextView) base.findViewById(R.id.description);
			}
			
			return (desc);
		}

		public ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) base.findViewById(R.id.icon);
			}
			return (icon);
		}

		public TextView getLabel() {
			if (label == null) {
				label = (TextView) base.findViewById(R.id.label);
			}
			return (label);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(rec==null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// Find out if the left pane of the container is visible
		View detailsFrame = getActivity().findViewById(R.id.leftpane);
		// Dual-pane when the activity's leftpane view exists and is visible.
		mDualPane = detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;

		Bundle bundle = getArguments();

		String url = Request.getForumListURL(rec);
		com.google.android.datatransport.runtime.SharedHelpers.logJoined("Downloading forum list: ", url, LOG_TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.log(LOG_TAG, "Has file? " + (data != null ? data.hasExtra("com.garsavo.opmw.file") : "null") + "; requestCode = " + requestCode);
		// Only request code 1 with a non-empty file extra proceeds; the dialog is opened with -1
		// for both values, which skips presetting the progress bar.
		if(requestCode == AVATAR_IMAGE_SELECTED && data != null && data.hasExtra("com.garsavo.opmw.file") && !data.getExtras().getString("com.garsavo.opmw.file").equals("")) {
			avatar_file = data.getExtras().getString("com.garsavo.opmw.file");
			showDialogUploadUserAvatar(-1,-1);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Runs before super.onCreate, so rec is ready when the options menu reads rec.phrases.
		if(rec==null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		
		// Have this fragment control its own menu items
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

	}

	/**
	 * Item titles come from rec.phrases, so the menu is localized when it is inflated.
	 */
	@Override
    public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forumscreen_menu, menu);
         // Pass through the menu phrases
			menu.findItem(R.id.settings).setTitle( rec.phrases.getPhrase( "upload_avatar" ));
			menu.findItem(R.id.refresh).setTitle( rec.phrases.getPhrase( "refresh" ));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forums, container, false);
		// When hosted in the details container, the root layout gets the white background.
		if ( getId() == R.id.details ) {
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.parent);
			layout.setBackgroundResource(R.drawable.onpoint_white);
		}
		started = false;
		return view;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent appEvent) {
		
		// Only thumbnail items with action 3 are handled; every other item type and action is
		// ignored.
		int state = appEvent.getAction();
		DownloadFile file = appEvent.getDownloadFile();
		
		try {

			if (file.getItemType().equals("thumbnail")) {

				// 3 = download completed
				if (state == 3) {

					// The tag is the list position; subtracting the first visible position gives
					// the child index, so tag 7 with first visible 5 is child 2. Off-screen rows
					// give null and are skipped.
					int listIndex = Integer.parseInt(file.getTag());

					View root = getListView().getChildAt(listIndex-getListView().getFirstVisiblePosition());

					if (root != null) {
						ImageView imgView = root.findViewById(R.id.icon);

						if (imgView != null) {

							//set thumbnail image
							BitmapWorkerTask asyncTask = new BitmapWorkerTask(
									new WeakReference<ImageView>(imgView));

							//load bitmap in the background
							asyncTask.execute(file.getFile().getAbsolutePath());
						}

					}
				}
			}
		}
		catch (NumberFormatException ex) {}
	}

	/**
	 * State 3 and state 4 (the latter with an error message) turn the positive button into an OK
	 * button that removes the dialog; other states are ignored. mProgress must already have been
	 * handed over by the dialog.
	 */
	public synchronized void onFileUpload(int state, UploadFile file) {
		// File upload is complete
		if (state == 3) {
			Button btn = mProgress.getButton(DialogInterface.BUTTON_POSITIVE);
			btn.setText( rec.phrases.getPhrase( "ok" ));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissLoadingDialog(ForumsFragment.this);
				}
			});
		}
		// File upload failed
		else if(state == 4) {
			mProgress.setMessage(rec.phrases.getPhrase( "upload_screen_error_could_not_upload" ));
			Button btn = mProgress.getButton(DialogInterface.BUTTON_POSITIVE);
			btn.setText( rec.phrases.getPhrase( "ok" ));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissLoadingDialog(ForumsFragment.this);
				}
			});
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileUploadProgressHandler(UploadFileProgressEvent appEvent) {


		// Each event sets the bar's maximum to the file size, cast to int, and its current
		// progress; states 2 and 5 also change the message.
		int progress = appEvent.getProgress();
		int state = appEvent.getState();
		UploadFile uploadFile = appEvent.getUploadFile();

		if(uploadFile!=null) {
			mProgress.setMax((int)uploadFile.getSize());
		}
		
		// File upload is in progress
		if (state == 2) {
			mProgress.setMessage(rec.phrases.getPhrase("avatar_message_uploading"));
		}
		else if(state == 5) {
			mProgress.setMessage( rec.phrases.getPhrase( "upload_completed" ));
		}
		mProgress.setProgress(progress);
	}

	@Override
	public synchronized void onLanguageUpdate() {
		i18n();
	}

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
      try {
          int curPos = ((ListView) getView().findViewById(android.R.id.list)).getFirstVisiblePosition();
          Bundle bundle = new Bundle();

          // All three extras are read at the same position, so the parallel lists must be aligned;
          // the int id is stored as a long.
          bundle.putString("com.garsavo.opmw.forum", (String)items.get(position));
          bundle.putString("com.garsavo.opmw.forumdesc", (String)descs.get(position));
          bundle.putLong("com.garsavo.opmw.id", itemIDs.get(position).intValue());

          // Opens ForumItemsFragment for this forum in the details container.
          FragmentTransaction ft = getFragmentManager().beginTransaction().replace(R.id.details, ForumItemsFragment.newInstance(bundle));
          // Add this transaction to the back stack, so the user can navigate back
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
          ft.addToBackStack(null);
          ft.commit();


      } catch (Exception ex) {}
  }

	@Override
	public void onStateUpdate(int state, Bundle bundle) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() ==R.id.settings)  {
			// Stored so that, when this fragment resumes after the pictures screen, onResume
			// replays the picker result through onActivityResult.
			getArguments().putInt("requestCode", 1);

			Bundle bundle = new Bundle();
			bundle.putString("com.garsavo.opmw.from", "forumAvatar");

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			MyPicturesFragment f = MyPicturesFragment.newInstance(bundle);
			ft.replace(R.id.details, f, "mypictures");

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
        }
        else if(item.getItemId() ==R.id.refresh)  {
            // Clearing the flag is what makes downloadForumList fetch again instead of returning
            // at once.
            listIsCached = false;
            downloadForumList();
        }
		return true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so bus events stop while the fragment is
		// paused.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(rec==null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// onResume can run while the fragment is still registered, and EventBus throws when the
		// same subscriber registers twice.
		if(!EventBus.getDefault().isRegistered(this)){
			// Register for event bus events
			EventBus.getDefault().register(this);
		}

		// Needs getView() to be non-null, since it looks up the loading text view.
		i18n();

		downloadForumList();


		// Only a visible fragment replays a stored request code; the result code and intent come
		// from the host activity through ResultsInterface.
		if(isVisible()) {
			Bundle bun = getArguments();

			if(bun!=null) {
				if(bun.containsKey("requestCode")) {
					int requestCode = bun.getInt("requestCode");
					onActivityResult(requestCode, ((ResultsInterface)getActivity()).getResultCode(), ((ResultsInterface)getActivity()).getResultIntent());

					// Reset so a later resume does not replay the same result: 0 fails the check
					// in onActivityResult, and the activity's result code goes back to cancelled.
					bun.putInt("requestCode", 0);
					((ResultsInterface)getActivity()).setResultCode(Activity.RESULT_CANCELED);
				}
			}
		}

		try {
			// On Honeycomb-level devices the support action bar is shown again if the activity has
			// one.
			if (ActivityHelper.isHoneycomb()) {
				ActionBar actionBar = ((OnPointFragmentActivity)getActivity()).getSupportActionBar();
				if (actionBar != null) {
					actionBar.show();
				}
			}
		} catch (Exception ex) {
		}

		started = true;
	}
	
	/**
	 * Sets the activity title and the loading text from rec.phrases; runs on resume and on each
	 * language update.
	 */
	private void i18n() {
		getActivity().setTitle(rec.phrases.getPhrase("forums"));
		TextView msg = (TextView)getView().findViewById(R.id.loading_text);
		msg.setText(rec.phrases.getPhrase("loading_wait"));		
	}

	@Override
	public synchronized void onValidationUpdate(int errType, String msg) {
		// Validation messages are ignored until rec is set.
		if(rec==null) return;

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), errType, msg, rec); // do not check return code here
				
		} catch (Exception e) {
		}
	}

	/**
	 * Shows or hides the loading animation
	 * 
	 * @param visible whether the animation is shown
	 */
	private void setCustomProgressBarIndeterminateVisibility(final boolean visible) {
		// Posts to the UI thread, so the loader thread can call it; if the activity or view is
		// gone, the exception is swallowed.
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					LinearLayout loading = (LinearLayout) getView().findViewById(R.id.loading);
					if (loading != null) {
						loading.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Hides the progress bar. Should be called from UI thread
	 */
	private static void hideProgressBar(ForumsFragment f) {
		f.setCustomProgressBarIndeterminateVisibility(false);
	}
	
	private void showDialogUploadUserAvatar(int progressMax, int progress) {
		// The dialog15 tag marks the upload dialog; if one is already present the call returns
		// before another upload is queued.
		final Fragment fragment = getFragmentManager().findFragmentByTag("dialog15");

		//check if we're already trying to present the dialog
		if(fragment != null) {
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("type", "upload");
		
    	//create the dialog and subscribe to button and create events
    	CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, bundle, new DialogEventListener() {
    		public void onButtonClicked(int whichButton, Bundle bundle) {
    			switch(whichButton) {
	    			// Button 0 cancels the current upload; every button then removes the dialog.
	    			case 0:
	    				rec.filePool.cancelCurrentUpload();
	    				break;
    			}
    			dismissLoadingDialog(ForumsFragment.this);
    		}
    	});
    	
    	dialog.subscribeToDataEvents(new DialogDataListener(){
			public void onReceiveDialog(Dialog d) {
				// The dialog hands itself over here; the upload handlers then update mProgress,
				// and the preset applies only when both values are non-negative.
				mProgress = (ProgressDialog)d;
				
				if(progressMax > -1 && progress > -1) {
					getProgressDialog(ForumsFragment.this).setMax(progressMax);
					getProgressDialog(ForumsFragment.this).setProgress(progress);
				}
			}
		});
    	
    	// Show the dialog
    	dialog.show(getFragmentManager(), "dialog15");

		// Built from avatar_file with empty server path fields and the forum_avatar type, then
		// queued on the file pool through useTransferService.
		uploadFile = new UploadFile(false,
				new File(avatar_file),
				new File(avatar_file).getName(),
				"", //this file is being uploaded so we don't need to add a path where the server should put it
				"",
				new File(avatar_file).length(),
				false,
				"forum_avatar",
				0);

		rec.useTransferService(new Runnable() {
			public void run() {
				rec.filePool.addUpload(uploadFile);
			}
		});
	}
	
	/**
	 * Dismisses the loading dialog of the given fragment
	 */
	private void dismissLoadingDialog(final ForumsFragment vf) {
		//check if it's actually the dialog that's showing and if it is then dismiss it
		vf.dismissDialogLoadingFile();
	}
	
	/**
	 * Returns the progress dialog of the given fragment
	 */
	private static ProgressDialog getProgressDialog(ForumsFragment vf) {
		return vf.mProgress;
	}
	
	/**
	 * Returns whether the given file lies inside the given directory
	 */
	private static boolean isInsideDirectory(File base, File file) {
		// Canonical paths resolve "." and ".." segments and symlinks first. The trailing separator
		// on the base stops a sibling from matching: base thumbnails does not accept
		// thumbnails2/a.png. An IOException counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Decodes a file into a bitmap near 96x96 off the UI thread, then sets it on an ImageView held
	 * weakly, so a destroyed row is not kept alive.
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String sourceFileName = "";
		
		public BitmapWorkerTask(WeakReference<ImageView> imageViewReference) {
			this.imageViewReference = imageViewReference;
		}

		// Decode image in background.
		@Override
		public Bitmap doInBackground(String... params) {
			
			sourceFileName = params[0];
			
			int reqWidth = 96;
			int reqHeight = 96;
			
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds pass reads only the image dimensions into options without allocating
			// pixels; calculateInSampleSize turns them into a subsampling factor for the 96x96
			// target.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourceFileName, options);

			// Calculate inSampleSize
			final BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
			sampledOptions.inSampleSize = FileUtils.calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			return BitmapFactory.decodeFile(sourceFileName, sampledOptions);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		public void onPostExecute(Bitmap bitmap) {
			// A null bitmap, as when the file cannot be decoded, leaves the view unchanged.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
}
