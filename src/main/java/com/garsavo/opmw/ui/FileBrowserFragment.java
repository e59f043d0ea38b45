/*
 * Shows a browsable list of folders and files of one requested type, starting at /sdcard, and
 * returns the path of a picked file to the host activity. selectDir rebuilds the shared files list
 * and notifies the IconicAdapter, which reads that same list through the static accessors to draw
 * each row. onActivityCreated must find both the caller and type arguments; it then loads the
 * first folder before the adapter is attached. The levels counter, raised and lowered by list
 * clicks, decides whether the back key climbs a folder or is left to the host.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.KeyDownListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserFragment extends ListFragment implements View.OnClickListener, ApplicationEventListener, KeyDownListener {
	@SuppressWarnings("unused")
    private static final String LOG_TAG = "FileBrowserFragment";
	private static final boolean DBG = false;

	/**
	 * View holder kept in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	public static class FilesListItemHolder {
		public ImageView icon;
		public TextView name;
	}
	
	public class IconicAdapter extends ArrayAdapter<File> {
		LayoutInflater inflater;
		Activity context;

		public IconicAdapter(Activity context) {
			super(context, R.layout.file, R.id.label, getFiles(FileBrowserFragment.this));
			this.context = context;
			inflater = context.getLayoutInflater();
		}

		/**
		 * Recycles the row when the list passes one in, otherwise inflates R.layout.file and tags
		 * it with a new holder. Below the top level, row 0 is the parent folder, drawn as ".."
		 * with the level-up icon; other folders get the folder icon and files get the icon chosen
		 * for the type.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			FilesListItemHolder holder;

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.file, null);
				holder = new FilesListItemHolder();

				holder.name = (TextView) rowView.findViewById(R.id.label);
				holder.icon = (ImageView) rowView.findViewById(R.id.icon);
				rowView.setTag(holder);
			} else {
				holder = (FilesListItemHolder) rowView.getTag();
			}

			final File f = (File) getFiles(FileBrowserFragment.this).get(position);
			if (position == 0 && !isTopMostLevel(FileBrowserFragment.this)) {
				holder.name.setText("..");
			} else {
				holder.name.setText(f.getName());
			}
			
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (position == 0 && !isTopMostLevel(FileBrowserFragment.this)) {
				holder.icon.setImageResource(R.drawable.level_up);
			} else if (f.isDirectory()) {
				holder.icon.setImageResource(R.drawable.folder);
			} else {
				holder.icon.setImageResource(getFileIconId(FileBrowserFragment.this));
			}

			return rowView;
		}
	}

	// file browser variables
	private File currentDir = new File("/sdcard");
	/**
	 * Current listing, shared with the adapter; below the top level, index 0 holds the parent
	 * folder.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	/**
	 * True when the shown folder is null or has an empty name, so the listing has no parent row.
	 */
	private boolean topMostLevel = false;
	/**
	 * Folder depth counted from list clicks; the back key climbs only while it is above zero.
	 */
	private int levels = 0;

	private boolean mDualPane;
	private boolean started = false;

	/**
	 * Copy of the previous listing, restored when the new folder cannot be read.
	 */
	private ArrayList<File> filesBack;
	private String callingActivity;
	private ApplicationState applicationState;
	private String type;
    private int fileIconId;
    private ArrayList<String> fileTypes;

	/**
	 * Create a new instance of FileBrowserFragment with the given arguments.
	 */
	public static FileBrowserFragment newInstance(Bundle extras) {
		FileBrowserFragment f = new FileBrowserFragment();
		if (extras != null) {
			f.setArguments(extras);
		}
		return f;
	}

	private void selectDir(File newDir) {
		// copy so the previous listing can be restored if the new folder cannot be read
		this.filesBack = new ArrayList<File>(files);
		
		// This is null on the first call from onActivityCreated, because the adapter is attached
		// after that call.
		IconicAdapter aa = (IconicAdapter) getListAdapter();

		if (aa != null) {
			aa.setNotifyOnChange(false);
		}
		files.clear();
		// A root path such as "/" has an empty name and gets no parent row.
		if (newDir == null || newDir.getName().equals("")) {
			topMostLevel = true;
		} else {
			topMostLevel = false;
			files.add(newDir.getParentFile());
		}
		try {
			// listFiles returns null for an unreadable folder, and a null newDir also throws here;
			// the catch then puts the old listing back.
			for (File f : newDir.listFiles()) {
				
				// Folders are always kept, so the user can keep browsing; files must match the
				// type, unless the type is "all".
				if (f.isDirectory() || TypeUtils.getNuggetType(f.getName()).equals(type) || type.equals("all")) {
					files.add(f);
				}
			}
			// The title and currentDir change only after a successful read, so a failed read
			// leaves both on the old folder.
			getActivity().setTitle(newDir.getAbsolutePath());
			currentDir = newDir;
			
		} catch (Exception e) {
			int size = this.filesBack.size();
			files.clear();
			for (int i = 0; i < size; i++) {
				files.add(this.filesBack.get(i));
			}

			Messenger.displayToast("file_browser_cannot_view_folder",
					applicationState);
		}

		if (aa != null) {
			aa.notifyDataSetChanged();
		}
	}

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if(this.applicationState == null) {
            this.applicationState = (ApplicationState) getActivity().getApplication();
            applicationState.setActiveFragment(this);
        }

        View detailsFrame = getActivity().findViewById(R.id.leftpane);
        // mDualPane is true only when the host layout has a visible left pane.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
        BaseBundle args = getArguments();
        // Both keys are required; without them the fragment shows an error and removes itself from
        // the back stack.
        if (args.containsKey("com.garsavo.opmw.from") && args.containsKey("com.garsavo.opmw.type")) {
            this.callingActivity = args.getString("com.garsavo.opmw.from");
            this.type = args.getString("com.garsavo.opmw.type");
            
            if (type.equals("image")) {
                this.fileTypes = TypeUtils.getImageTypes();
                fileIconId = R.drawable.image_small;
                
            } else if (type.equals("audio")) {
                this.fileTypes = TypeUtils.getAudioTypes();
                fileIconId = R.drawable.audio_small;
                
            } else if (type.equals("video")) {
                this.fileTypes = TypeUtils.getVideoTypes();
                fileIconId = R.drawable.video_small;
                
            } else {
                // Any other type, "all" included, gets an empty extension list; a tapped file then
                // passes only for "all".
                this.fileTypes = new ArrayList<String>();
            }
            
            i18n();
            
            selectDir(currentDir);
            
            TextView emptyScreen = new TextView(getActivity());
            getListView().setEmptyView(emptyScreen);
            emptyScreen.setText(applicationState.phrases.getPhrase("no_items_to_display"));
            setListAdapter(new IconicAdapter(getActivity()));
            
        } else {
            Messenger.displayToast("generic_error_item_not_retrieved",
                    -3, applicationState);
            getFragmentManager().popBackStack();
        }
    }
	
	/**
	 * The clicked view's id is used as an index into files; an id outside the list is caught and
	 * ignored.
	 */
	public synchronized void onClick(View view) {
		try {
			selectDir(files.get(view.getId()));
		} catch (Exception e) {

		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.browser, container, false);
		if (getId() == R.id.details) {
			FrameLayout frame = (FrameLayout) v.findViewById(R.id.parent);
			frame.setBackgroundResource(R.drawable.onpoint_white);
		}
		// Cleared here so the first onResume after the view is built skips i18n, which
		// onActivityCreated already ran.
		started = false;
		return v;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: after opening one folder from /sdcard, levels is 1, so back goes to /sdcard and
		// sets it to 0; the next back returns false and the host handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && levels > 0) {
			selectDir(currentDir.getParentFile());
			levels--;
			return true;
		}
		return false;
	}

	public synchronized void onLanguageUpdate() {
		if (this.applicationState == null) {
			return;
		}

		try {
			i18n();
		} catch (Exception e) {
		}
	}
	
	public synchronized void onListItemClick(ListView l, View v, int position, long id) {
		try {
			File f = files.get(position);

			if (f.isDirectory()) {
				// The parent row (row 0 below the top level) or a name ending in ".." moves the count
				// down, and a name ending in "." leaves it unchanged. Any other folder moves it up.
				if ((position == 0 && !topMostLevel) || f.getName().endsWith("..")) {
					levels--;
				} else if (!f.getName().endsWith(".")) {
					levels++;
				}
				selectDir(f);
			} else {
				
				// The extension is checked again, since the listing filter used the nugget type
				// and not fileTypes.
				if (this.type.equals("all") || fileTypes.contains(FileUtils.getFileExtension(f.getName(), false))) {
    				Intent i = new Intent(getActivity(), UploadFileScreen.class);
    				i.putExtra("com.garsavo.opmw.type", this.type);
    				i.putExtra("com.garsavo.opmw.from", "browser");
    				i.putExtra("com.garsavo.opmw.file", f.getAbsolutePath());
    				
    				// The result carries the chosen path and the caller's name; it is given both
    				// to the host's ResultsInterface and to setResult before the fragment pops
    				// itself.
    				Intent data = new Intent();
    				data.putExtra("com.garsavo.opmw.file", f.getAbsolutePath());
    				data.putExtra("com.garsavo.opmw.from", this.callingActivity);
    				((ResultsInterface) getActivity()).setResultIntent(data);
    				getActivity().setResult(Activity.RESULT_CANCELED, data);
    				getFragmentManager().popBackStack();
    				
    				// The upload screen opens only for callers other than the forum avatar and
    				// forward-to-requester flows; those two just take the result.
    				if (this.callingActivity != null && !this.callingActivity.equals("forumAvatar") && !this.callingActivity.equals("forwardFileBackToRequester")) {
    					startActivity(i);
    				}
				}
			}
		} catch (Exception e) {

		}

	}

    public synchronized void onPause() {
        super.onPause();
    }

    public synchronized void onResume() {
        super.onResume();
        
        if (this.applicationState == null) {
            this.applicationState = (ApplicationState) getActivity().getApplication();
            applicationState.setActiveFragment(this);
        }
        
        // Reapplies phrases only when returning to an already started fragment.
        if (started) {
            i18n();
        }
        started = true;
    }

	public void onStateUpdate(int state, Bundle bundle) {}
	public void onThumbnailDownload(String filePath, int imageType) {}

	/**
	 * Does nothing until applicationState is set; otherwise passes the request to ValidationUtils
	 * with the host activity.
	 */
	public synchronized void onValidationUpdate(int requestType, String error) {
		if (this.applicationState == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), requestType, error, applicationState);
		} catch (Exception e) {
		}
	}

	private void i18n() {
	}
	
	/**
	 * Static accessors that let IconicAdapter read the enclosing fragment's fields; getFiles
	 * returns the live list, not a copy.
	 */
	public static ArrayList getFiles(FileBrowserFragment instance) {
	    return instance.files;
	}
	
	public static int getFileIconId(FileBrowserFragment instance) {
	    return instance.fileIconId;
	}
	
	public static boolean isTopMostLevel(FileBrowserFragment instance) {
	    return instance.topMostLevel;
	}
}
