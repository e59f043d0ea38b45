/*
 * Shows a media menu whose rows depend on customer preferences, and sends a tapped row either to a
 * detail fragment or to the system document picker. initializeLists refills three parallel lists
 * (labels, icon resources, target ids), which the inner adapter reads by position. The lists are
 * rebuilt from onActivityCreated, from later onResume calls, and on language and state events. A
 * request code kept in the arguments is also mirrored in the hosting activity through
 * ResultsInterface, so onResume can replay a stored result into onActivityResult. onActivityResult
 * hands the chosen file back with setResult, then finishes the activity or pops the back stack.
 * appState must be set before initializeComponents runs, because the labels and preferences come
 * from it.
 */
package com.garsavo.opmw.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

public class MyMediaFragment extends OnPointFragment implements ApplicationEventListener {

	private static final String LOG_TAG = "MyMediaFragment";

	private static final boolean DBG = false;

	private ApplicationState appState;

	/**
	 * Parallel lists: index i in each describes the same row, and the adapter reads all three by
	 * position, so they are always cleared and appended together.
	 */
	private ArrayList<String> items = new ArrayList<>();
	private ArrayList<Integer> icons = new ArrayList<>();
	private ArrayList<Integer> ids = new ArrayList<>();

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class Holder {
		public TextView label;
		public TextView description;
		public ImageView icon;
	}

	/**
	 * True when the activity shows a visible left pane; clicks then put this list back into that
	 * pane if something else replaced it.
	 */
	private boolean mDualPane;
	/**
	 * False until the first onResume after a view is created, so that first onResume does not
	 * rebuild what onActivityCreated has just built.
	 */
	private boolean started = false;
	/**
	 * Stored in the arguments when a caller opened this screen; onActivityResult then forwards the
	 * chosen file's extras. SYSTEM_FILE_SELECTED tags the document picker request.
	 */
	public static final int FORWARD_FILE_PATH = 1;
	public static final int SYSTEM_FILE_SELECTED = 2;

	/**
	 * Wraps the fragment's own items list, so clearing and refilling that list changes what the
	 * adapter shows.
	 */
	public class IconicAdapter extends ArrayAdapter<String> {

		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {
			super(context, R.layout.row, R.id.label, items);
			this.context = context;
			this.inflater = context.getLayoutInflater();
		}

		/**
		 * Returns the row's target resource id, which the click listener receives as id and uses
		 * to pick a destination.
		 */
		public long getItemId(int position) {
			return ids.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder;

			if (row == null) {
				row = inflater.inflate(R.layout.row, null);
				holder = new Holder();

				holder.label = (TextView) row.findViewById(R.id.label);
				holder.description = (TextView) row.findViewById(R.id.secondLine);
				holder.icon = (ImageView) row.findViewById(R.id.icon);

				row.setTag(holder);
			} else {
				holder = (Holder) row.getTag();
			}

			String item = items.get(position);
			holder.label.setText(item);

			// A null icon entry marks a heading row: bold, without icon, and disabled through
			// isEnabled. The description line is hidden in both branches.
			if (icons.get(position) == null) {
				holder.description.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
				holder.label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			} else {
				holder.description.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.label.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				holder.icon.setImageResource(icons.get(position));
			}
			return (row);
		}

		/**
		 * Disabled rows never reach the click listener.
		 */
		public boolean isEnabled(int position) {
			if (icons.get(position) == null) {
				return (false);
			}
			return (true);
		}
	}

	/**
	 * A null argument is replaced by an empty Bundle, because onPause and onActivityCreated call
	 * getInt on getArguments() without a null check.
	 */
	public static MyMediaFragment newInstance(Bundle args) {
		MyMediaFragment frag = new MyMediaFragment();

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
		getActivity().setTitle(appState.phrases.getPhrase("my_media"));
	}

	/**
	 * Initialize the pick list based on customer configuration.
	 * 
	 */
	private void initializeLists() {
		try {
			ListView lstMyMedia = (ListView) getView().findViewById(android.R.id.list);

			// This is the adapter set by the previous call, or null on the first call.
			IconicAdapter iconicAdapter = (IconicAdapter) lstMyMedia.getAdapter();

			lstMyMedia.setEmptyView(getView().findViewById(R.id.empty_list_view));
			((TextView)getView().findViewById(R.id.empty_list_view)).setText(appState.phrases.getPhrase("recorded_media_no_files"));

			lstMyMedia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						boolean addToBackStack = false;

						// Records FORWARD_FILE_PATH so that, when the chosen child screen returns,
						// onResume replays its result and forwards the file to the caller.
						if (getArguments() != null && getArguments().containsKey("com.garsavo.opmw.from")) {
							getArguments().putInt("requestCode", FORWARD_FILE_PATH);	
						}

						FragmentTransaction ft = getFragmentManager().beginTransaction();

						if (mDualPane) {
							// Flag 0 pops every entry above the last "movelistleft" state but
							// keeps that state, which clears earlier detail screens before a new
							// one opens.
							getFragmentManager().popBackStackImmediate("movelistleft", 0);

							MyMediaFragment pkf = (MyMediaFragment) getFragmentManager().findFragmentByTag("mymedia");

							// Put the list back into the left pane if something else is showing there.
							if (pkf != null && !(getFragmentManager().findFragmentById(R.id.leftpane) instanceof MyMediaFragment)) {
								Fragment details = MyMediaFragment.newInstance(getArguments());
								ft.replace(R.id.leftpane, details, "mymedia");
								addToBackStack = true;
							}
						} else {
							addToBackStack = true;
						}

						// The child only receives the caller key and the isActivity flag, not this
						// fragment's request code.
						Bundle args = new Bundle();

						if (getArguments() != null && getArguments().containsKey("com.garsavo.opmw.from")) {
							args.putString("com.garsavo.opmw.from", getArguments().getString("com.garsavo.opmw.from"));
							args.putBoolean("isActivity", getArguments().getBoolean("isActivity", false));
						}

						// id is the ids entry for the tapped row, as returned by getItemId.
						if (id == R.id.btn_my_pictures) {
							Fragment frag = MyPicturesFragment.newInstance(args);
							ft.replace(R.id.details, frag, "mypictures");
						} else if (id == R.id.btn_recorded_media) {
							Fragment frag = RecordedMediaFragment.newInstance(args);
							ft.replace(R.id.details, frag, "recordedmedia");
						} else if (id == R.id.btn_my_podcasts) {
							Fragment frag = MyPodcastsFragment.newInstance(args);
							ft.replace(R.id.details, frag, "mypodcasts");
						} else if (id == R.id.btn_my_videos) {
							Fragment frag = MyVideosFragment.newInstance(args);
							ft.replace(R.id.details, frag, "myvideos");
						} else if (id == R.id.btn_upload_file) {
							// Lets the user pick any file type with a persistable read grant; the
							// result comes back as SYSTEM_FILE_SELECTED. The transaction still
							// commits without a details replacement.
							Intent pdfIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							pdfIntent.setType("*/*");
							pdfIntent.addCategory(Intent.CATEGORY_OPENABLE);
							pdfIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
							pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(pdfIntent, SYSTEM_FILE_SELECTED);
						}

						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

						// A named entry lets the next click pop back to this point with
						// popBackStackImmediate.
						if (addToBackStack) {
							ft.addToBackStack("movelistleft");
						} else {
							ft.addToBackStack(null);
						}

						ft.commit();
						
					} catch (Exception e) {
					}
				}
			});

			// Stops a notification on each clear and add; the old adapter is notified once after
			// the lists are complete.
			if (iconicAdapter != null) {
				iconicAdapter.setNotifyOnChange(false);
			}

			items.clear();
			icons.clear();
			ids.clear();

			// Each flag defaults to false when the customer has no stored preference.
			boolean audio = appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_mymedia_audio", false);
			boolean image = appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_mymedia_image", false);
			boolean video = appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_mymedia_video", false);

			// Row order is podcasts, videos, pictures, then recorded media (always shown), then
			// upload (only for activities). For example, audio and image on and no isActivity
			// gives podcasts, pictures, recorded media.
			if (audio) {
				items.add(appState.phrases.getPhrase("my_podcasts"));
				icons.add(appState.images.getImage("audio_large"));
				ids.add(R.id.btn_my_podcasts);
			}
	
			if (video) {
				items.add(appState.phrases.getPhrase("my_videos"));
				icons.add(appState.images.getImage("video_large"));
				ids.add(R.id.btn_my_videos);
			}
	
			if (image) {
				items.add(appState.phrases.getPhrase("my_pictures"));
				icons.add(appState.images.getImage("image_large"));
				ids.add(R.id.btn_my_pictures);
			}

			items.add(appState.phrases.getPhrase("recorded_media"));
			icons.add(appState.images.getImage("recorded_media_large"));
			ids.add(R.id.btn_recorded_media);

			if (getArguments() != null && getArguments().getBoolean("isActivity")) {
				items.add(appState.phrases.getPhrase("activity_file"));
				icons.add(appState.images.getImage("upload"));
				ids.add(R.id.btn_upload_file);
			}

			if (iconicAdapter != null) {
				iconicAdapter.notifyDataSetChanged();
			}
	
			// A fresh adapter over the refilled lists replaces the old one on every call.
			iconicAdapter = new IconicAdapter(getActivity());
			lstMyMedia.setAdapter(iconicAdapter);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the request code in the activity, so a recreated instance whose arguments lack it can
	 * recover it in onActivityCreated.
	 */
	public synchronized void onPause() {
		super.onPause();

		ResultsInterface iface = (ResultsInterface) getActivity();
		iface.setMyMediaRequestCode(getArguments().getInt("requestCode"));
	}

	/**
	 * Populate labels from the current language pack, and initialize the
	 * list based on customer configuration. 
	 * 
	 */
	public void initializeComponents() {
		i18n();
		initializeLists();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View left = getActivity().findViewById(R.id.leftpane);

		mDualPane = (left != null) && (left.getVisibility() == View.VISIBLE);

		if (appState == null) {
			appState = (ApplicationState) getActivity().getApplication();
			appState.setActiveFragment(this);
		}

		// A zero code means the arguments carry none, so the copy saved by onPause is restored.
		if (getArguments().getInt("requestCode") == 0) {
			ResultsInterface iface = (ResultsInterface) getActivity();
			getArguments().putInt("requestCode", iface.getMyMediaRequestCode());
		}

		// Runs after appState is set above, because i18n and initializeLists both read it.
		initializeComponents();

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asks for camera permission with request code 3 whenever it is not yet granted.
			ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 3);
		}
	}
	
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FORWARD_FILE_PATH) {
			// Hand the chosen file's extras back to the hosting activity after a short delay.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						Intent intent = new Intent();

						if (data.hasExtra("com.garsavo.opmw.file")) {	
							intent.putExtra("com.garsavo.opmw.file", data.getStringExtra("com.garsavo.opmw.file"));			
						}
	
						if (data.hasExtra("com.garsavo.opmw.type")) {	
							intent.putExtra("com.garsavo.opmw.type", data.getStringExtra("com.garsavo.opmw.type"));			
						}
	
						if (data.hasExtra("com.garsavo.opmw.mediaFilename")) {	
							intent.putExtra("com.garsavo.opmw.mediaFilename", data.getStringExtra("com.garsavo.opmw.mediaFilename"));			
						}
	
						if (data.hasExtra("isActivity")) {	
							intent.putExtra("isActivity", data.getBooleanExtra("isActivity", false));			
						}
	
						ResultsInterface iface = (ResultsInterface) getActivity();
						iface.setResultIntent(intent);
	
						getActivity().setResult(Activity.RESULT_OK, intent);
	
						if (getActivity() instanceof FullScreenFragmentActivity) {
							getActivity().finish();
						} else {
							getFragmentManager().popBackStack();
						}
					} catch (Exception e) {
					}
				}
			}, 220L);
		} else if (requestCode == SYSTEM_FILE_SELECTED) {
			// Handles only a successful pick that has data. The file extra holds the document URI
			// as a string, and the persisted read grant keeps that URI readable later.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Intent intent = new Intent();

					intent.putExtra("com.garsavo.opmw.file", data.getDataString());
	
					getContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
					getActivity().setResult(Activity.RESULT_OK, intent);

					if (getActivity() instanceof FullScreenFragmentActivity) {
						getActivity().finish();
					} else {
						getFragmentManager().popBackStack();
					}
				}
			}
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mymedia_screen, container, false);

		// A white background is used only when this fragment sits in the details container.
		if (getId() == R.id.details) {
			view.findViewById(R.id.parent).setBackgroundResource(R.drawable.onpoint_white);
		}

		// Reset with each new view, so the coming first onResume skips a rebuild.
		started = false;

		return view;
	}

	public synchronized void onResume() {
		super.onResume();

		if (appState == null) {
			appState = (ApplicationState) getActivity().getApplication();
			appState.setActiveFragment(this);
		}

		// Replays a stored result: the saved result code and intent go to onActivityResult with
		// this fragment's request code. Both codes are then zeroed so the replay happens once; a
		// zero code matches neither branch of onActivityResult.
		if (isVisible()) {
			Bundle args = getArguments();

			if (args != null) {
				if (args.containsKey("requestCode")) {
					ResultsInterface iface = (ResultsInterface) getActivity();
					onActivityResult(args.getInt("requestCode"), iface.getResultCode(), iface.getResultIntent());
					args.putInt("requestCode", 0);
					iface.setResultCode(0);
				}
			}
		}

		// Only resumes after the first one rebuild the list and title.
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
		
			// Validation handling is delegated entirely, with this fragment's activity and
			// appState.
			ValidationUtils.processActivityValidationRequest(getActivity(), requestType, message, appState);

		} catch (Exception e) {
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
			// Only a completed update rebuilds the title and list; other states are ignored.
			if (aState == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
				// Repopulate labels from the current language pack, and reinitialize the current list.

				initializeComponents();
			}
		} catch (Exception e) {
		}
	}
}
