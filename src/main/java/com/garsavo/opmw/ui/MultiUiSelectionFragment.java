/*
 * Shows the signed-in user's shortcuts as a single-choice list of UI templates, each with a name,
 * a shortened description and an optional thumbnail. MultiUiLoader reads the shortcuts from the
 * application database in the background and hands them through onLoadFinished to setUiList, which
 * builds the adapter. Picking a row posts a NextStepAfterFinishingEvent carrying the chosen
 * shortcut id, or opens an offline dialog when there is no connection and no local shortcut file.
 * The shared ApplicationState (rec) provides the phrases, the database and the user id. A
 * completed state update resets and restarts the loader so the list is reloaded.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Shortcuts;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * This is a Fragment that presents a list of ui templates to the user for
 * selection
 */
public class MultiUiSelectionFragment extends OnPointListFragment implements
		ApplicationEventListener, LoaderManager.LoaderCallbacks<Shortcuts> {
	private static final String LOG_TAG = "MultiUiSelectionFragment";
	private static final boolean DBG = false;

	/**
	 * Static field set in onCreateView to the most recent instance that inflated its view, so it
	 * is shared by every instance.
	 */
	private static MultiUiSelectionFragment activity = null;
	private ApplicationState rec;

	/**
	 * Cached list that the adapter, getItemId and the click handlers all read; setUiList may
	 * append a native entry to it.
	 */
	Shortcuts mShortcuts = null;
	/**
	 * Filled by setUiList in step with mShortcuts, including any appended native entry, so both
	 * arrays have the same length as the shortcut list.
	 */
	String[] shortcutNames = null;
	int[] shortcutIds = null;
	private static final int LOADER_ID = 0;

	/**
	 * Static, so it holds whichever MultiUiLoader last ran onStartLoading, across all fragment
	 * instances.
	 */
	private static MultiUiLoader mLoader;

	/**
	 * Dialogs are looked up by the tag "dialog" followed by the id, so removal only finds a dialog
	 * that was shown under exactly that tag; if none is found, nothing happens.
	 */
	private void dismissDialogById(int dialog_id) {
		String tag = "dialog" + dialog_id;
		Fragment frag = getFragmentManager().findFragmentByTag(tag);

		if (frag != null) {
			getFragmentManager().beginTransaction().remove(frag).commit();
		}
	}

	public static void dismissOfflineDialog(final MultiUiSelectionFragment act) {
		act.dismissDialogById(DialogID.DIALOG_GENERIC_MESSAGE);
	}

	public static void openOfflineDialog(final MultiUiSelectionFragment act) {
		act.showOfflineDialog();
	}

	public static void setLoader(final MultiUiLoader loader) {
		// Not Thread-safe
		mLoader = loader;
	}

	public static ApplicationState getRec(MultiUiSelectionFragment act) {
		return act.rec;
	}

	/**
	 * Exceptions are dropped, so calling this before the view or rec exists leaves the title and
	 * description unchanged.
	 */
	private void i18n() {
		try {
			getActivity().setTitle(rec.phrases.getPhrase("select_ui_title"));
			TextView textView = (TextView) getView().findViewById(R.id.ui_description);
			textView.setText(rec.phrases.getPhrase("select_ui_description"));
		} catch (Exception e) {
		}
	}

	public MultiUiSelectionFragment() {
		super();
	}

	/**
	 * Create a new instance of MultiUiSelectionFragment that will be
	 * initialized with the given arguments.
	 */
	public static MultiUiSelectionFragment newInstance(Bundle args) {
		MultiUiSelectionFragment f = new MultiUiSelectionFragment();
		if (args != null)
			f.setArguments(args);
		else
			f.setArguments(new Bundle());
		return f;
	}

	/**
	 * Builds the title, message and button text from localized phrases; pressing button 0 removes
	 * the dialog through dismissOfflineDialog.
	 */
	private void showOfflineDialog() {
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("offline_mode"));
		args.putString("message", rec.phrases.getPhrase("download_ui_offline"));
		args.putString("ok", rec.phrases.getPhrase("ok"));
		CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args,
				new DialogEventListener() {
					@Override
					public void onButtonClicked(int button, Bundle data) {
						if (button == 0) {
							dismissOfflineDialog(MultiUiSelectionFragment.this);
						}
					}
				});
		dialogFragment.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog dialog) {
			}
		});
		// The dismiss path looks for the tag "dialog" plus DIALOG_GENERIC_MESSAGE, so it removes
		// this dialog only when that tag matches this one.
		dialogFragment.show(getFragmentManager(), "dialog28");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {

			// rec is fetched and registered as the active fragment only once; onCreateView can
			// already have done this, since it runs earlier.
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(this);
			}
			setHasOptionsMenu(true);
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Loader<Shortcuts> onCreateLoader(int id, Bundle args) {
		// Called through initLoader in onResume only when no loader with LOADER_ID exists yet.
		return new MultiUiLoader(getActivity(), rec);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The login entry is always shown in the action bar with its text next to the icon.
        menu.add(0, R.id.login, 0, rec.phrases.getPhrase("login"));
        menu.findItem(R.id.login).setIcon(android.R.drawable.ic_menu_manage);
        menu.findItem(R.id.login).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		try {
			// Inflating through a ContextThemeWrapper applies the StyledIndicators theme to this
			// layout alone.
			ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
			LayoutInflater localinflater = (LayoutInflater) cw
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = localinflater.inflate(R.layout.multi_ui_selection, container, false);
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(this);
			}
		} catch (Exception e) {
			// If inflation or application lookup fails, the fragment has no view.
			return null;
		}
		activity = this;
		return v;
	}

	@Override
	public void onLanguageUpdate() {
		try {
			i18n();
		} catch (Exception e) {
		}
	}

	/**
	 * Every branch returns false, so the selection is never reported as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			return false;
		case R.id.login:
            // The settings extra set to true is what LoginScreen receives when it is opened from
            // here.
            Intent restart = new Intent(getActivity(), LoginScreen.class);
            restart.putExtra("com.garsavo.opmw.settings", true);
            startActivity(restart);
			return false;
		default:
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
			}
			if (this.isVisible()) {
				Bundle args = getArguments();
				// Replays a result stored on the host activity, which must implement
				// ResultsInterface. The key stays in the Bundle, so later resumes replay again
				// using RESULT_CANCELED (0) as the request code.
				if (args != null && args.containsKey("requestCode")) {
					onActivityResult(args.getInt("requestCode"),
							((ResultsInterface) getActivity()).getResultCode(),
							((ResultsInterface) getActivity()).getResultIntent());
					args.putInt("requestCode", Activity.RESULT_CANCELED);
					((ResultsInterface) getActivity())
							.setResultCode(Activity.RESULT_CANCELED);
				}
			}

		    Bundle args = new Bundle();
		    // initLoader reuses an existing loader with LOADER_ID and only calls onCreateLoader
		    // the first time; if a result is already cached it is delivered again.
		    getLoaderManager().initLoader(LOADER_ID, args, this);
            
			i18n();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStateUpdate(int state, Bundle bundle) {
		// reset clears the loader's cache, so the following startLoading sees a started loader
		// with no data and forces a fresh database read. If no loader exists yet, getLoader
		// returns null and the catch drops the update.
		if (state == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
			try {
				getLoaderManager().getLoader(LOADER_ID).reset();
				getLoaderManager().getLoader(LOADER_ID).startLoading();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onValidationUpdate(int code, String message) {
		if (rec == null)
			return;
		try {
			ValidationUtils.processActivityValidationRequest(getActivity(),
					code, message, rec);
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the list from uis; a null uis keeps the previous adapter and leaves the loading
	 * view visible.
	 */
	private void setUiList(Shortcuts uis) {
		try {
			mShortcuts = uis;
			if (uis != null) {
				int numOfIds = uis.getNumOfShortcuts();
				// With no stored preference the default "" applies, so no native entry is added.
				String userId = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "");
				// With the "plus_menu" preference a native ui entry is appended to the list
				if ("plus_menu".equals(userId) && uis.getShortcutById(-1) == null) {
					shortcutNames = new String[numOfIds + 1];
					shortcutIds   = new int[numOfIds + 1];
					shortcutNames[numOfIds] = rec.phrases.getPhrase("native_ui");
					shortcutIds[numOfIds] = -1;
					// The entry is added to the list that the adapter is backed by, so the next
					// loop reads it back at the last index.
					uis.getShortcuts().add(new Shortcut(-1, -1, shortcutNames[numOfIds], "", "", 0, "", 0, "", 0, "", ""));
					numOfIds++;
				} else {
					shortcutNames = new String[numOfIds];
					shortcutIds = new int[numOfIds];
				}
				for (int i = 0; i < numOfIds; i++) {
					Shortcut ui = uis.getShortcutByIndex(i);
					shortcutNames[i] = ui.getName();
					shortcutIds[i] = ui.getTemplateId();
				}

				// The adapter wraps mShortcuts.getShortcuts() directly rather than the name and id
				// arrays.
				setListAdapter(new ShortcutsAdapter(getActivity()));
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							// The list item id is the shortcut id, not the row position (see
							// getItemId), looked up in the list's own shortcuts, which hold the
							// appended native entry. Any lookup failure lands in the catch and the
							// click is dropped.
							int shortcutId = mShortcuts.getShortcutById((int) getListAdapter().getItemId(getListView().getCheckedItemPosition())).getTemplateId();
							if (Connector.hasInternetConnection(getActivity()) || FileUtils.doesShortcutFileExist(getRec(MultiUiSelectionFragment.this), shortcutId)) {
								Bundle extras = new Bundle();
								// opui_id is the shortcut id from getItemId, not the template id
								// checked just above.
								extras.putInt("opui_id", (int) getListAdapter().getItemId(getListView().getCheckedItemPosition()));
								EventBus.getDefault().post(new NextStepAfterFinishingEvent(7, extras));
							} else {
								openOfflineDialog(MultiUiSelectionFragment.this);
							}
						} catch (Exception e) {
						}
					}
				});
				getListView().getCheckedItemPosition();

				// The loading indicator is hidden only after a non-null list has been bound.
				View loadingView = (LinearLayout) getView().findViewById(R.id.loading);
				if (loadingView != null)
					loadingView.setVisibility(View.GONE);

			}
		} catch (Exception e) {
		}
	}

	private void handleItemClick() {
	}

    @Override
    public void onLoadFinished(Loader<Shortcuts> loader, Shortcuts data) {
        try {
            // With null data this loop throws and the catch drops the result, so setUiList is not
            // called.
            for (Shortcut uis : data.getShortcuts()) {
            }
               setUiList(data);
        } catch (Exception e) {
        }
    }

	@Override
	public void onLoaderReset(Loader<Shortcuts> loader) {
	}

	/**
	 * This is the ShortCuts Adapter
	 */
	public class ShortcutsAdapter extends ArrayAdapter<Shortcut> {
		Activity context;
		LayoutInflater inflater;

		public ShortcutsAdapter(Activity context) {
			super(context, R.layout.ui_row, R.id.label, mShortcuts.getShortcuts());
			this.context = context;
		}

		@Override
		public long getItemId(int pos) {
			// With nothing checked, getCheckedItemPosition returns ListView.INVALID_POSITION (-1),
			// so the id returned is -1 itself.
			if (mShortcuts != null && pos > -1){
				return mShortcuts.getShortcutByIndex(pos).getShortcutId();
			} else {
				return pos;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {

				final ShortcutHolder holder;
				// Rows are recycled; the ShortcutHolder in the row's tag keeps its views so
				// findViewById runs only once per inflated row.
				if (row == null) {
					inflater = context.getLayoutInflater();
					row = inflater.inflate(R.layout.ui_row, null);
					holder = new ShortcutHolder();
					holder.label = (TextView) row.findViewById(R.id.label);
					holder.description = (TextView) row.findViewById(R.id.description);
					holder.thumbnail = (ImageView) row.findViewById(R.id.thumb);
					holder.button = (RadioButton) row.findViewById(R.id.radio_button);
					row.setTag(holder);
				} else {
					holder = ((ShortcutHolder) row.getTag());
				}

				final Shortcut uis = mShortcuts.getShortcutByIndex(position);

                if (uis == null) {
                    return row;
                }

                String description;
                // Example: a 300-character description keeps its first 250 characters, is parsed
                // as HTML and gets "..." appended. Joining with a String turns the parsed text
                // into plain text, so no styling is kept.
                if (uis.getDescription().length() > 250) {
                    description = Html.fromHtml(uis.getDescription().substring(0, 250)) + "...";
                } else {
                    description = Html.fromHtml(uis.getDescription().substring(0, uis.getDescription().length())) + "";
                }
                holder.description.setText(description);

                // This path checks the row and posts the same event as a row click, without the
                // connection or local file check that the row click makes.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getListView().setItemChecked(position, holder.button.isChecked());
                        Bundle extras = new Bundle();
                        extras.putInt("opui_id", (int) getListAdapter().getItemId(getListView().getCheckedItemPosition()));
                        EventBus.getDefault().post(new NextStepAfterFinishingEvent(7, extras));
                    }
                });

				holder.label.setText(mShortcuts.getShortcutByIndex(position)
						.getName());

                // The old image is cleared and the tag is set to the expected file path so that
                // BitmapWorkerTask can tell whether a recycled row still shows this shortcut.
                holder.thumbnail.setImageDrawable(null);
                holder.thumbnail.setTag(Path.THUMBNAIL_DIRECTORY + "/ui" + uis.getShortcutId());
                // A thumbnail is loaded only when one is recorded; a local file is decoded at
                // once, otherwise it is downloaded first and decoded in the success callback.
                if (uis.getThumbnailSize() > 0) {
                    /*
                     * Retrieve thumbnail and assign to view
                     */
                    final int uisid = uis.getShortcutId();
                    final WeakReference<ImageView> ref = new WeakReference<>(holder.thumbnail);
                    final File thumn = new File(Path.THUMBNAIL_DIRECTORY + "/ui" + uisid);
                    if (thumn.isFile()) {
                        new BitmapWorkerTask(ref).execute(Path.THUMBNAIL_DIRECTORY + "/ui" + uisid);
                    } else {
                        final Runnable onSuccess = new Runnable() {
                            @Override
                            public void run() {
                                new BitmapWorkerTask(ref).execute(Path.THUMBNAIL_DIRECTORY + "/ui" + uisid);
                            }
                        };

                        Downloader.getUiThumbnail(rec, uis, onSuccess);

                    }
                }

                // The native entry, with template id -1, shows no thumbnail.
                if (uis.getTemplateId() == -1) {
                    holder.thumbnail.setVisibility(View.GONE);
                } else {
                    holder.thumbnail.setVisibility(View.VISIBLE);
                }
			} catch (Exception e) {
			}
			return (row);
		}
	}

    /**
     * Holds the views of one inflated row, kept in the row's tag for reuse.
     */
    public static class ShortcutHolder {
        public ImageView thumbnail;
        public TextView label;
        public TextView description;
        public RadioButton button;
        public int id;
        public int position;
    }

    /**
     * Caches the last result in mShortcuts so that a restart delivers it without a new query until
     * onReset clears it.
     */
    public static class MultiUiLoader extends AsyncTaskLoader<Shortcuts> {
        Shortcuts mShortcuts;
        ApplicationState rec;

        /**
         * Loads the user's shortcuts asynchronously
         */

        public MultiUiLoader(Context context, ApplicationState state) {
            super(context);
            this.rec = state;
        }

        @Override
        public void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            // Clearing the cache makes the next onStartLoading run forceLoad instead of delivering
            // stale data.
            mShortcuts = null;
        }

        @Override
        public void onStartLoading() {
            try {
                setLoader(this);
                // With no cache the load runs in the background; otherwise the cached value, which
                // may be null, is delivered at once.
                if (mShortcuts == null && isStarted()) {
                    forceLoad();
                } else {
                    deliverResult(mShortcuts);
                }
                super.onStartLoading();
            } catch (Exception e) {
            }
        }

        @Override
        public Shortcuts loadInBackground() {
            try {
                // When db is null, the previous mShortcuts value is returned (null after a reset);
                // an exception returns null, which onLoadFinished drops.
                if (rec.db != null)
                    mShortcuts = rec.db.getUserShortuts(PrefsUtils.getUserId(rec));
                return mShortcuts;
            } catch (Exception e) {
                return null;
            }
        }

    }

	/**
	 * Decodes a thumbnail file at reduced size off the main thread, then sets it only if the
	 * target view still exists and still expects that file.
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String sourceFileName = "";

		public BitmapWorkerTask(WeakReference<ImageView> imageViewRef) {
			imageViewReference = imageViewRef;
		}

		// Decode image in background.
		@Override
		public Bitmap doInBackground(String... path) {
			sourceFileName = path[0];

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into options, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFileName, options);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

            // Calculate inSampleSize
            decodeOptions.inSampleSize = FileUtils.calculateInSampleSize(options, 85,
                    85);

			// Decode bitmap with inSampleSize set
			return BitmapFactory.decodeFile(sourceFileName, decodeOptions);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				// A recycled row gets a new tag in getView, so a late result for an earlier
				// shortcut fails this check and is ignored.
				if (imageView != null && sourceFileName.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}



}
