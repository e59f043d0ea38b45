/*
 * Lets the user filter a library catalog as they type. When the customer's search scope preference
 * is "All", matching local assignments and activities are added to the results. On resume the
 * adapter is built once, and initializeComponents copies downloadedLibraryItems into libraryItems,
 * the list the adapter renders. On activity creation a background thread calls
 * startLibraryUpdateDownloadThread, which compares a server library hash with the stored one, then
 * either reuses or downloads library.json and returns the parsed items. Back on the UI thread
 * these become downloadedLibraryItems, and resetting the search text runs the filter again.
 * Tapping a row opens a catalog item, skill profile, activity or assignment screen in the details
 * pane.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This fragment searches the library catalog and the user's local assignments and activities.
 */
public class SearchFragment extends OnPointListFragment implements ApplicationEventListener {

	/**
	 * Generates lightweight simple objects to hold the renderable elements
	 * that represent library items in the scrollable search results list.
	 * 
	 *
	 */
	public static class LibraryItemsListItemHolder {
		/**
		 * Views looked up once per inflated row and reused through the row tag, so getView does
		 * not call findViewById again for recycled rows.
		 */
		public TextView label;
		public TextView description;
		public ImageView typeIcon;
	}

	private static final boolean DBG = false;
	private static final String LOG_TAG = "SearchFragment" ;

	private static final int LOADING_FILE = 1;
	/**
	 * Customer preference key for the number of parsed catalog items; zero is written when no
	 * catalog could be obtained.
	 */
	public static final String LOCAL_SEARCH_SCREEN_ITEMS = "local_search_screen_items_count";
	/**
	 * Application state, set in onActivityCreated or onResume; the listener callbacks return early
	 * while it is null.
	 */
	private ApplicationState rec;
	/**
	 * Filtered rows shown by IconicAdapter. The adapter is built over this same list object, so it
	 * is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<LibraryItem> libraryItems;
	/**
	 * Full parsed catalog that each filter pass reads. It stays null until the catalog thread or
	 * the offline file read sets it, and the text watcher does nothing until then.
	 */
	private ArrayList<LibraryItem> downloadedLibraryItems;

	/**
	 * Static so the progress dialog's cancel listener and onPause can interrupt the catalog
	 * thread; each online onActivityCreated replaces it.
	 */
	private static Thread downloadLibraryCatalogThread;
	/**
	 * Self reference handed to the catalog helper so it can reach this fragment's view and
	 * arguments from the background thread.
	 */
	private SearchFragment fragment = this;
	private boolean mDualPane;
	private EditText searchText;
	/**
	 * Set after the first successful onResume so later resumes skip creating a new adapter;
	 * onCreateView resets it when the view is rebuilt.
	 */
	private boolean started = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves menu item handling to the activity or other fragments.
		return false;
	}

	/**
	 * Adapter that handles UI rendering of the search results
	 * 
	 *
	 */
	public class IconicAdapter extends ArrayAdapter<LibraryItem> {
		Activity context;
		LayoutInflater inflater;

		/**
		 * Binds the adapter to the fragment's libraryItems list, so notifyDataSetChanged after
		 * in-place edits refreshes the rows. The list must already exist, and onActivityCreated
		 * creates it before onResume builds the adapter.
		 */
		public IconicAdapter(Activity context) {
			super(context, R.layout.searchrow, R.id.search_label, libraryItems);
			this.context = context;
			this.inflater = context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			// Reuses convertView when one is given, taking its holder from the tag; otherwise
			// inflates searchrow and caches its views in a new holder.
			View row = convertView;
			boolean isAssignmentItem = false;
			boolean hasType = false;
			boolean hasTestSetType = false;
			LibraryItemsListItemHolder holder = null;

			if (row == null) {
				row = inflater.inflate(R.layout.searchrow, null);
				holder = new LibraryItemsListItemHolder();
				holder.label = (TextView) row.findViewById(R.id.search_label);
				holder.description = (TextView) row
						.findViewById(R.id.description);
				holder.typeIcon = (ImageView) row.findViewById(R.id.search_icon);
				row.setTag(holder);
			} else {
				holder = (LibraryItemsListItemHolder) row.getTag();
			}

			holder.label.setText(libraryItems.get(position).getName());
			String description = libraryItems.get(position).getDescription();

			// Shows at most the first 250 characters of the description, rendered from HTML, and
			// adds an ellipsis when it was cut. A 300-character description shows characters 0 to
			// 249 followed by "...".
			holder.description
					.setText(new StringBuilder()
							.append(Html.fromHtml(description.substring(0, (description
									.length() > 250 ? 250 : description.length()))))
							.append((description.length() > 250 ? "..." : ""))
							.toString());

			String type = libraryItems.get(position).getType();
			String assignment_type = libraryItems.get(position).getAssignmentType();

			// Local assignments and activities get bold black labels, and catalog items get normal
			// gray ones. Both branches set the style because a recycled row keeps the previous
			// row's style.
			if (!(libraryItems.get(position).isCatalogItem())) {
				holder.label.setTypeface(null, Typeface.BOLD);
				holder.label.setTextColor(Color.BLACK);				
			} else {
				holder.label.setTypeface(null, Typeface.NORMAL);
				holder.label.setTextColor(Color.GRAY);
			}


			// The assignment type picks the thumbnail file prefix: n for nugget, c for course or
			// scorm, a for testset.
			if ("nugget".equals(assignment_type))
				isAssignmentItem = true;
			if ("course".equals(assignment_type) || "scorm".equals(assignment_type))
				hasType = true;
			if ("testset".equals(assignment_type))
				hasTestSetType = true;
			if ("activity".equals(assignment_type)) {
			}

			// Try to load an associated thumbnail, but fall back to a generic
			// one if there's no file to render.
			File probe = new File(Path.THUMBNAIL_DIRECTORY);		
			// A nugget with id 42 probes THUMBNAIL_DIRECTORY/n42. Any other type leaves probe
			// pointing at the directory itself, which the isDirectory check rejects, so a generic
			// icon is used.
			if (isAssignmentItem)
				probe = new File(Path.THUMBNAIL_DIRECTORY, "n"  + libraryItems.get(position).getId());
			else if (hasType)
				probe = new File(Path.THUMBNAIL_DIRECTORY, "c"  + libraryItems.get(position).getId());
			else if (hasTestSetType)
				probe = new File(Path.THUMBNAIL_DIRECTORY, "a"  + libraryItems.get(position).getId());
			// Files of 48 bytes or less count as no thumbnail. A successful load returns at once
			// and skips the generic icons; an exception falls through to them.
			if (probe.exists() && !probe.isDirectory() && probe.length() > 48) {
				try {					
					holder.typeIcon.setImageDrawable(new BitmapDrawable(probe
							.getAbsolutePath()));
					return (row);
				} catch (Exception e) {
					;
				}
			}

			// Picks a generic icon from the media type, with notype as the default.
			if (type.equals("video"))
				holder.typeIcon.setImageResource(R.drawable.g_video);
			else if (type.equals("audio"))
				holder.typeIcon.setImageResource(R.drawable.g_audio);
			else if (type.equals("powerpoint"))
				holder.typeIcon.setImageResource(R.drawable.g_slides);
			else if (type.equals("cellcast"))
				holder.typeIcon.setImageResource(R.drawable.g_cellcast);
			else if (type.equals("course"))
				holder.typeIcon.setImageResource(R.drawable.g_courses);
			else if (type.equals("html"))
				holder.typeIcon.setImageResource(R.drawable.g_texthtml);
			else if (type.equals("pdf"))
				holder.typeIcon.setImageResource(R.drawable.g_pdf);
			else if (type.equals("epub"))
				holder.typeIcon.setImageResource(R.drawable.g_epub);
			else
				holder.typeIcon.setImageResource(R.drawable.notype);			

			// A testset, course, activity or skillprofile assignment type overrides the media-type
			// icon just set; other types, such as scorm, keep the media-type icon.
			if (assignment_type.equals("testset"))
				holder.typeIcon.setImageResource(R.drawable.assessment_set);
			else if (assignment_type.equals("course"))
				holder.typeIcon.setImageResource(R.drawable.course);
			else if (assignment_type.equals("activity"))
				holder.typeIcon.setImageResource(R.drawable.activity_thumb);
			else if (assignment_type.equals("skillprofile"))
				holder.typeIcon.setImageResource(R.drawable.g_learning_paths);

			return (row);
		}
	}
	
	/**
	 * Sets text labels to whatever string value corresponds to their resource ids
	 * in the currently active language library.
	 */
	private void i18n() {
		// Needs the fragment's view, since it looks up the search box and the empty-list label;
		// onLanguageUpdate catches any failure.
		getActivity().setTitle(rec.phrases.getPhrase("search"));
		EditText searchBox = (EditText) getView().findViewById(R.id.searchText);
		searchBox.setHint(rec.phrases.getPhrase("search_hint"));			
		TextView tv = (TextView) getView().findViewById(android.R.id.empty);
		tv.setText(rec.phrases.getPhrase("search_noresults"));		
	}

	private void initializeLists() {
		// Rebuilds libraryItems in place as an unfiltered copy of the whole catalog, then
		// refreshes the adapter once. With no catalog yet the list is just emptied, which shows
		// the empty view.
		IconicAdapter adapt = (IconicAdapter) getListAdapter();
		if (adapt != null) adapt.setNotifyOnChange(false);
		
		this.libraryItems.clear();		

		if (this.downloadedLibraryItems != null) {
			int size = downloadedLibraryItems.size();						
			for (int i=0; i < size; i++)
				libraryItems.add(downloadedLibraryItems.get(i));			
		}

		if (adapt != null) adapt.notifyDataSetChanged();
	}

	/**
	 * Because the fragment system is confusing, we use this to create the search
	 * fragment object instead of the default constructor.
	 * 
	 * @return
	 */
	public static SearchFragment newInstance() {
		// Delegates with a null bundle, so the fragment still gets an empty arguments bundle.
		return newInstance(null);
	}

	/**
	 * Because the fragment system is confusing, we use this to create the
	 * search fragment object instead of using the default constructor. When you
	 * create this you can include parameters in a bundle. The valid parameter
	 * is "query", which will populate the search text box.
	 * 
	 * @param bundle
	 * @return
	 */
	public static SearchFragment newInstance(Bundle bundle) {
		// Always sets a non-null arguments bundle so later code can add keys such as skipDownload.
		// A non-empty query value fills the search box after the catalog loads.
		SearchFragment sf = new SearchFragment();
		if (bundle != null)
			sf.setArguments(bundle);
		else
			sf.setArguments(new Bundle());
		return sf;
	}

	/**
	 * Removes any dialog fragment shown under the tag "dialog" plus the id, for example dialog1
	 * for LOADING_FILE; any error is ignored.
	 */
	private void removeDialog(int dialogID) {
		try {
			Fragment fragment = getFragmentManager().findFragmentByTag("dialog" + dialogID);
			if (fragment!=null) {
				getFragmentManager().beginTransaction().remove(fragment).commit();
			}
		} catch (Exception e) {
			;
		}		
	}

	/**
	 * Posts to the UI thread so background callers can toggle the loading view; it does nothing
	 * when the activity has no view with the loading id.
	 */
	private static void setCustomProgressBarIndeterminateVisibility(final boolean visible, final Activity context) {
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout loadingView = (LinearLayout) context.findViewById(R.id.loading);
					if (loadingView != null) loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}  			
			});
		} catch (Exception e) {
			;
		}
	}


	/**
	 * Handles only LOADING_FILE; other ids do nothing. The progress dialog is wrapped in a
	 * TestDialogFragment and shown under tag dialog1, after any earlier one with that tag is
	 * removed so two never stack.
	 */
	private void showDialog(int dialogID) {
		if (dialogID == LOADING_FILE) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(rec.phrases.getPhrase("search_downloading_header"));
			progressDialog.setMessage(rec.phrases.getPhrase("search_downloading_wait"));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clean your download manually:
					if (downloadLibraryCatalogThread != null && downloadLibraryCatalogThread.isAlive())
						try {
							downloadLibraryCatalogThread.interrupt();
						} catch (Exception e) {;}
				}
			});
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();					
				}				
			});	

			ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
			dialogs.add(progressDialog);
			
			removeDialog(dialogID); 
			TestDialogFragment.newInstance(0, dialogs, null).show(getFragmentManager(), "dialog" + dialogID);
			return;
		}		
	}


	/**
	 * check if the catalog needs to be downloaded, ie if the hash has changed
	 */
	public static ArrayList<LibraryItem> startLibraryUpdateDownloadThread(final ApplicationState rec, Bundle args, final Fragment fragment, final Activity activity, UserEventListener listener, boolean cancelable) {
		// Blocks on network calls, so it runs on a background thread here. It returns the parsed
		// catalog, or null when none could be loaded. Any exception is swallowed, and results then
		// stays null unless it was already set.
		boolean foundHash = false;
		boolean skip = false;
		ArrayList<LibraryItem> results = null;

		try {
			// Only the key's presence matters, not its value. onListItemClick sets it when opening
			// a catalog item, so a later load reads the saved file.
			skip = args != null ? args.containsKey("skipDownload") : false;
			if (!skip && fragment != null && activity != null) setCustomProgressBarIndeterminateVisibility(true, activity);
			ValueHolder<Integer> httpResponseCode = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);		
			String hash = rec.connector.downloadString(Request.getLibraryHashURL(rec), httpResponseCode, 0, true);

			try {
				// foundHash is true only when both the downloaded and stored documents parse as
				// JSON and have equal libhash values. An empty hash, a missing stored hash or any
				// parse error leaves it false.
				String storedHash = rec.db.getLibraryHash(PrefsUtils.getUserId(rec));
				foundHash = hash.length() > 0 && 
						((new JSONObject(hash).getString("libhash").equals(new JSONObject(storedHash).getString("libhash"))));
			} catch (Exception e) {;}

			int responseCode = httpResponseCode.getValue();
			// A 200 hash response with a matching libhash and an existing library.json needs no
			// download; skip forces the saved file whatever the server says. Any other case
			// downloads the full catalog.
			if ((responseCode == HttpURLConnection.HTTP_OK  && foundHash && FileUtils.fileExists(Path.SECURE_DIRECTORY + "/library.json")) || skip) {			
				try {
					String libraryJSON = Parser.readStringFromFile("library.json", rec, true);
					results = Parser.parseLibraryItems(new JSONObject(libraryJSON));
				} catch (Exception e) {
					// local parse failure
					responseCode = ErrorCode.STRING_CANNOT_CONVERT_TO_JSON;
				}
			}  else {		
				// The download's own status replaces the hash request's code, so a failed hash
				// request followed by a successful catalog download still counts as success.
				ValueHolder<Integer> httpResponseCode2 = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
				String libraryJSON = rec.connector.downloadString(Request.getLibrary2URL(rec), httpResponseCode2, 0, true);
				responseCode = httpResponseCode2.getValue();
				if (responseCode == HttpURLConnection.HTTP_OK) {					
					try {
						// The file is saved before parsing, and the new hash is stored only after
						// parsing succeeds. A catalog that fails to parse keeps the old hash, so
						// it is downloaded again next time.
						Parser.saveJSONtoFile(libraryJSON, "library.json", rec);
						results = Parser.parseLibraryItems(new JSONObject(libraryJSON));					
						rec.db.updateUserLibraryHash(PrefsUtils.getUserId(rec), hash);
					} catch (JSONException e) {
						// local parse failure
						responseCode = ErrorCode.STRING_CANNOT_CONVERT_TO_JSON;
					}				
				}
			}
			if (results != null) {
				rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), LOCAL_SEARCH_SCREEN_ITEMS, results.size());
			} else {
				rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), LOCAL_SEARCH_SCREEN_ITEMS, 0);				
			}
			if (!skip && fragment != null) setCustomProgressBarIndeterminateVisibility(false, activity);		

			if (activity != null) {
				try {					
					// Sets the search box text on the UI thread so its TextWatcher runs; a
					// non-empty query argument wins over the current text. The caller posts its
					// own runnable that stores the results only after this one, so this pass may
					// still filter the previous catalog.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								EditText search = (EditText) fragment.getView().findViewById(R.id.searchText);
								if (search != null) {
									if (fragment.getArguments() != null && fragment.getArguments().containsKey("query") && fragment.getArguments().getString("query").length() > 0)
										search.setText(fragment.getArguments().getString("query"));
									else if (search.getText().length() == 0)
										search.setText(""); 
									else
										search.setText(search.getText());
								}								
							} catch (Exception e) {;}
						}
					});
					// Any final code other than 200 shows an error toast and pops the back stack
					// to leave the search screen. This includes STRING_CANNOT_CONVERT_TO_JSON from
					// a local parse failure.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						final int errorCode = responseCode;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Messenger.displayToast("unforseen_error", errorCode, rec);
									fragment.getFragmentManager().popBackStack();
								} catch (Exception ex) {
									;
								}
							}
						});
					}
				} catch (Exception e) {
					;
				}				
			}
			// The listener is told even when the catalog could not be loaded.
			if (listener != null) listener.onUserEvent("catalog updated");				
		} catch (Exception e) {
			;
		}
		return results; 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);						
		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		View detailsFrame = getActivity().findViewById(R.id.leftpane);
		mDualPane = detailsFrame != null	&& detailsFrame.getVisibility() == View.VISIBLE;
		// Created here, before onResume builds the adapter over it; the adapter keeps a reference
		// to this exact list.
		libraryItems = new ArrayList<LibraryItem>();
		fragment = this; 
		searchText = (EditText) getView().findViewById(R.id.searchText);

		// Focuses the search box when the details pane already holds a SearchFragment; otherwise
		// hides the soft keyboard.
		Fragment currentFragment = getFragmentManager().findFragmentById(R.id.details);
		if (currentFragment != null && currentFragment instanceof SearchFragment) {
			searchText.requestFocus();
		} else {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);	
		}		

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The lowercase text is split on single spaces, and an item is kept only when
				// every term appears in its name, meta tags or description. "fire safety" keeps an
				// item whose name has "fire" and whose description has "safety". Empty text gives
				// one empty term, which every field contains, so all items show.
				String searchTerm = s.toString().toLowerCase();			

				if(libraryItems != null && downloadedLibraryItems != null) {					
					IconicAdapter adapter = (IconicAdapter) getListAdapter();
					if (adapter != null) adapter.setNotifyOnChange(false);				
					libraryItems.clear();
					TextView tv = (TextView) getView().findViewById(android.R.id.empty);					
					tv.setText(rec.phrases.getPhrase("searching"));

					int size = downloadedLibraryItems.size();
					for (int i=0; i < size; i++) {												
						LibraryItem item = downloadedLibraryItems.get(i);  
						// Counters are reset each pass because the same item objects are reused
						// across searches. For each term they record the first field it was found
						// in: name, then meta tags, then description.
						item.clearAllMatches();

						int numberOfMatches = 0;
						String[] searchTerms = searchTerm.split(" ");
						// match positions: 0 = name, 1 = meta tags, 2 = description
						for (String term : searchTerms) {
							if (item.getName().toLowerCase().contains(term) || item.getMetaTags().toLowerCase().contains(term) || item.getDescription().toLowerCase().contains(term)) {        				  		        				  	
								numberOfMatches++;
								if (item.getName().toLowerCase().contains(term)) {
									item.addOneToNumberOfMatchesFoundInSearchPosition(0);
								} else if (item.getMetaTags().toLowerCase().contains(term)) {
									item.addOneToNumberOfMatchesFoundInSearchPosition(1);				  			
								} else if (item.getDescription().toLowerCase().contains(term)) {
									item.addOneToNumberOfMatchesFoundInSearchPosition(2);
								}
								// Each array entry counts, so "fire fire" needs two matches and
								// can get both from the same field.
								if (numberOfMatches == searchTerms.length) {
									break; 
								}
							}
						}					

						if (numberOfMatches == searchTerms.length) {
							libraryItems.add(item);
						}
					}
					
					// Local results are added only when the preference is exactly "All"; the
					// default "Unassigned" and any other value search the catalog only. These
					// queries receive the whole lowercase text, not the split terms.
					String searchScope = rec.db.getStringCustomerPreference(rec.appPrefs.getInt("cust_id", 0), "cust_pref_search_scope", "Unassigned");
					if ("All".equals(searchScope)) {
						ArrayList<Assignment> assignments = rec.db.getUserAssignments(PrefsUtils.getUserId(rec), searchTerm, false, false, false);
						for (Assignment a : assignments) {							
							// Only nuggets carry a media type and MIME type; other assignment
							// types get empty strings. The cast relies on every "nugget"
							// assignment being a Nugget.
							LibraryItem item = new LibraryItem(a.getId(), a.getName(), a.getDescription(), a.getMetatags(), a.getRating(), a.getDuration(), (a.getAssignmentType().equals("nugget") ? ((Nugget) a).getType() : ""), (a.getAssignmentType().equals("nugget") ? ((Nugget) a).getMimeType() : ""), a.getAssignmentType());
							item.setCatalogItem(false);
							libraryItems.add(item);
						}

						ArrayList<com.garsavo.opmw.containers.Activity> activities = rec.db.getUserActivities(PrefsUtils.getUserId(rec), searchTerm);
						for (com.garsavo.opmw.containers.Activity a: activities) {
							// Activities get rating 0.0, their activity type as the media type and
							// assignment type "activity". getView and onListItemClick use these to
							// pick the icon and the destination.
							LibraryItem item = new LibraryItem(a.getId(), a.getName(), a.getDescription(), a.getMetatags(), 0.0, a.getDuration(), a.getActivityType(), "", "activity");	
							item.setCatalogItem(false);
							libraryItems.add(item);
						}
					}

					Collections.sort(libraryItems);

					// Switches the placeholder back from the searching phrase, so an empty result
					// shows the no-results message.
					if (adapter != null) {
						TextView tv2 = (TextView) getView().findViewById(android.R.id.empty);					
						tv2.setText(rec.phrases.getPhrase("search_noresults"));
						adapter.notifyDataSetChanged();	
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		// The catalog check makes network calls, so it runs off the UI thread, and
		// downloadedLibraryItems is set when it returns. Offline, the catalog is parsed from
		// the saved library.json, and without that file an alert lets the user leave the screen.
		if (Connector.hasInternetConnection(rec)) {
			downloadLibraryCatalogThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs the catalog check with no listener. If the fragment is detached by the
					// time it ends, getActivity is null and the results are dropped.
					final ArrayList<LibraryItem> results = startLibraryUpdateDownloadThread(rec, getArguments(), fragment, getActivity(), null, false);
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Assigned on the UI thread, where the text watcher reads it.
								// Setting the text again then filters the new catalog; a null
								// result leaves the filter inert.
								downloadedLibraryItems = results;
								try {
									searchText.setText(searchText.getText());
								} catch (Exception e) {;}
							}
						});
					}
				}
			});
			downloadLibraryCatalogThread.start();
		} else {		
			try {
				String catalogFile = Path.SECURE_DIRECTORY + "/library.json";
				if (FileUtils.fileExists(catalogFile)) {
					// The saved file is parsed with no hash check. A read or parse failure reaches
					// the catch, which shows a toast and leaves the screen.
					ArrayList<LibraryItem> results = Parser.parseLibraryItems(new JSONObject(Parser.readStringFromFile("library.json", rec, true)));
					downloadedLibraryItems = results;					
					rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), LOCAL_SEARCH_SCREEN_ITEMS, downloadedLibraryItems.size());
				} else {
					new AlertDialog.Builder(getActivity()).setTitle(rec.phrases.getPhrase("error")).setMessage(rec.phrases.getPhrase("no_internet")).setNeutralButton(rec.phrases.getPhrase("login_error_dismiss"), new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getFragmentManager().popBackStack();
						}
					}).show();
				}
			} catch (Exception e) {
				try {
					Messenger.displayToast("unforseen_error", rec);
					getFragmentManager().popBackStack();
				} catch (Exception ex) {
					;
				}
			}
		}
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searchscreen, container,
				false);
		// Gives the screen a white background when it is hosted in the details container.
		if (this.getId() == R.id.details) {
			LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
			parent.setBackgroundResource(R.drawable.onpoint_white);
		}
		// Reset so the next onResume creates a new adapter for this new view.
		started = false;
		return view;				
	}

	@Override
	public synchronized void onLanguageUpdate() {
		// Language changes are ignored until the application state is set; i18n errors, such as a
		// missing view, are swallowed.
		if (rec == null) return; 

		try {
			i18n();			
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public synchronized void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes libraryItems, the list the adapter shows, so the tapped row maps
		// straight to its item.
		if (libraryItems != null && libraryItems.size() > 0) {

			LibraryItem item = libraryItems.get(position);
			if (item.isCatalogItem()) {
				Bundle args = new Bundle();
				args.putInt("com.garsavo.opmw.catalogitem.id", item.getId());
				args.putString("com.garsavo.opmw.catalogitem.name", item.getName());
				args.putString("com.garsavo.opmw.catalogitem.desc", item.getDescription());
				args.putString("com.garsavo.opmw.catalogitem.meta", item.getMetaTags());
				args.putDouble("com.garsavo.opmw.catalogitem.rating", item.getRating());
				args.putString("com.garsavo.opmw.catalogitem.type", item.getType());
				args.putString("com.garsavo.opmw.catalogitem.mimeType", item.getMimeType());
				args.putInt("com.garsavo.opmw.catalogitem.duration", item.getDuration());
				args.putString("com.garsavo.opmw.catalogitem.assignmentType", item.getAssignmentType());
				try {
					Bundle currentArgs = this.getArguments();
					// Marks this fragment's arguments so that when the search screen loads again
					// after Back, the catalog is read from the saved file without a server check.
					if (currentArgs!=null) currentArgs.putBoolean("skipDownload", true);
				}
				catch (Exception e) {
					;
				}

				SearchFragment searchFragment = (SearchFragment) getFragmentManager().findFragmentByTag("search");
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				CatalogItemFragment frag = CatalogItemFragment.newInstance(args);
				trans.replace(R.id.details, frag, "catalogitem");
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Added to the back stack so Back returns to these search results.
				trans.addToBackStack(null);
				trans.setBreadCrumbTitle(this.getActivity().getTitle());	
				trans.commit();
			} else {
				// Local rows are routed by assignment type: skillprofile and activity get their
				// own screens, and anything else opens AssignmentFragment with the type passed
				// along.
				FragmentTransaction transaction =  getFragmentManager().beginTransaction();
				Bundle args = new Bundle();				
				if ("skillprofile".equals(item.getAssignmentType())) {				
					args.putInt("com.garsavo.opmw.id", item.getId());
					SkillProfileFragment frag = SkillProfileFragment.newInstance(args);
					transaction.replace(R.id.details, frag, "skillprofile");
				} else if ("activity".equals(item.getAssignmentType())) {
					args.putInt("com.garsavo.opmw.id", item.getId());
					ActivityFragment frag = ActivityFragment.Companion.newInstance(args);
					transaction.replace(R.id.details, frag, "activity");
				}  else {
					args.putString("com.garsavo.opmw.type", item.getAssignmentType());
					args.putInt("com.garsavo.opmw.id", item.getId());
					AssignmentFragment frag = AssignmentFragment.newInstance(args);
					transaction.replace(R.id.details, frag, "assignment");
				}
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Interrupts a still-running catalog thread, then hides the soft keyboard before the
		// screen goes away.
		if (downloadLibraryCatalogThread != null && downloadLibraryCatalogThread.isAlive()) {
			try {
				downloadLibraryCatalogThread.interrupt();
			} catch (Exception e) {
				;
			}
		}
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);		
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Any failure here is swallowed before started is set, so the next resume builds the
		// adapter again.
		try {
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(this);
			}

			// The adapter is created only on the first resume after the view is built. Both paths
			// then reload phrases and copy the whole catalog into the list.
			if (started) {
				initializeComponents();
			} else {			
				setListAdapter(new IconicAdapter(getActivity()));
				initializeComponents();
			}
			
			getListView().setEmptyView(this.getView().findViewById(android.R.id.empty));
			
			// Sets non-empty text again so the watcher filters once more, replacing the unfiltered
			// list that initializeComponents just loaded.
			if (searchText.getText().length() > 0) {
				searchText.setText(searchText.getText());
			}
			started = true;
			
		} catch (Exception e) {
			;
		}
	}

	@Override
	public synchronized void onStateUpdate(int id, Bundle args) {
		if (rec == null) return; 

		// Only state id 1 is handled, by reloading the unfiltered catalog into the list; other ids
		// are ignored.
		switch (id) {
		case 1: {
			try {
				initializeLists();
			} catch(Exception e) {
				return;
			}
			break;
		}
		}
	}

	@Override
	public synchronized void onValidationUpdate(int seqId, String request) {
		if (rec == null) return; 
		try {
			// Passes validation requests to ValidationUtils with the current activity; failures
			// are swallowed.
			ValidationUtils.processActivityValidationRequest(getActivity(), seqId, request, rec);
		} catch (Exception e) {
			return;
		}		
	}

	/**
	 * use this method to perform initialization that will be evaluated BOTH when the object
	 * is instantiated for the first time, and when we're navigating back to a previously
	 * created object (ie when resuming after pause).
	 */
	public void initializeComponents() {
		// i18n needs the fragment's view, so it runs first. initializeLists then shows the whole
		// catalog until text filtering runs.
		i18n();	
		initializeLists();
	}
		
}
