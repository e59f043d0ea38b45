/*
 * Lets the user record a new video with the device's camera app or pick an existing one, then
 * sends that file's path to UploadFileScreen and passes the upload result back to the hosting
 * activity. The shoot and select buttons set up in onActivityCreated start outside activities
 * under the request codes VIDEO_RECORDED and VIDEO_SELECTED, and onActivityResult routes each
 * result by its code. A recording's location travels through the static playPath: createImageFile
 * sets it before capture, and onActivityResult reads it afterwards. Labels come from
 * ApplicationState phrases through i18n, which runs again on language updates and on later
 * resumes.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements ApplicationEventListener; onActivityCreated and onResume pass this fragment to
 * ApplicationState.setActiveFragment.
 */
public class MyVideosFragment extends OnPointFragment implements
		ApplicationEventListener {

	private static final boolean DBG = false;
	private static final String LOG_TAG = "MyVideosFragment";
    /**
     * Sent as the "com.garsavo.opmw.from" extra on the capture and pick intents; the click
     * listeners read it through getCallingActivity.
     */
    private String callingActivity = "MyVideosScreen";
	/**
	 * The application object, cast from getActivity().getApplication() on the first
	 * onActivityCreated or onResume; it supplies the localized phrases and the context for toasts,
	 * and onLanguageUpdate and onValidationUpdate return early while it is null.
	 */
	private ApplicationState rec;
	private boolean mDualPane;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the capture, upload and
	 * gallery results apart by them.
	 */
	private static final int VIDEO_RECORDED = 0;
	private static final int UPLOAD_FILE = 1;
	private static final int VIDEO_SELECTED = 2;
	/**
	 * Static, so every instance shares it: it starts as play.mp4 in the record directory, and each
	 * createImageFile call replaces it with the new temp file's absolute path.
	 */
	private static String playPath = Path.RECORD_DIRECTORY + "/play.mp4";
	/**
	 * Reset to false by each onCreateView and set to true by onResume.
	 */
	private boolean started = false;
    /**
     * These static accessors let the anonymous click listeners reach the fragment's fields through
     * MyVideosFragment.this.
     */
    public static String getCallingActivity(MyVideosFragment myVideosFragment) {
        return myVideosFragment.callingActivity;
    }
    public static ApplicationState getRec(MyVideosFragment myVideosFragment) {
        return myVideosFragment.rec;
    }

    /**
     * File.createTempFile puts a generated string between the "play_" plus timestamp prefix and
     * the .mp4 suffix, so two captures in the same second still get different names in the app's
     * external Pictures directory. The path is stored in playPath before returning, so the capture
     * result can be found there later.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "play_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,".mp4",storageDir);
        playPath = image.getAbsolutePath();
        return image;
    }

    public static File newImageFile(MyVideosFragment myVideosFragment) throws IOException {
        return myVideosFragment.createImageFile();
    }

    public static String getPlayPath() {
        return playPath;
    }

    private void i18n() {
		getActivity().setTitle(rec.phrases.getPhrase("my_videos"));

		// For the main label
		TextView description = (TextView) getView().findViewById(
				R.id.my_videos_description);
		description.setText(rec.phrases.getPhrase("my_videos_description"));

		TextView shootVideo = (TextView) getView().findViewById(
				R.id.shoot_video);
		shootVideo.setText(rec.phrases.getPhrase("shoot_video"));

		TextView selectVideo = (TextView) getView().findViewById(
				R.id.select_video);
		selectVideo.setText(rec.phrases.getPhrase("select_video"));

	}

	/**
	 * Arguments are attached only when given; onActivityResult reads the optional "isActivity"
	 * boolean from them and uses false when there are none.
	 */
	public static MyVideosFragment newInstance(Bundle args) {
		MyVideosFragment f = new MyVideosFragment();

		if (args != null) {
			f.setArguments(args);
		}
		return f;
	}

	/**
	 * Offers to upload the recording at playPath: button 0 opens UploadFileScreen for it under
	 * UPLOAD_FILE, button 1 deletes the file if it exists, and any other index does nothing.
	 */
	private void showUploadFileDialog() {
		Logger.log(LOG_TAG, "showUploadFileDialog() called");

		Bundle args = new Bundle();
		args.putString("title",
				rec.phrases.getPhrase("save_video_dialog_title"));
		args.putString("message",
				rec.phrases.getPhrase("save_video_dialog_text"));
		args.putSerializable("yes", rec.phrases.getPhrase("yes"));
		args.putSerializable("no", rec.phrases.getPhrase("no"));
		CustomDialogFragment cdf = CustomDialogFragment.newInstance(
				34, args);

		cdf.subscribeToDialogEvents(new DialogEventListener() {

			@Override
			public void onButtonClicked(int index, Bundle dialogArguments) {

				if (index == 0) {
					// upload the file
					Intent in = new Intent(getActivity(),
							UploadFileScreen.class);
					in.putExtra("com.garsavo.opmw.type", "video");
					in.putExtra("com.garsavo.opmw.from", "recording");
					in.putExtra("com.garsavo.opmw.file", playPath);
					startActivityForResult(in, UPLOAD_FILE);
				} else if (index == 1) {
					if (FileUtils.fileExists(playPath)) {
						FileUtils.deleteFile(playPath);
					}

				}
			}
		});

		cdf.show(getFragmentManager(), "dialog34");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// rec is set once, here or in onResume, whichever runs first.
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(this);
			}

            Button shootVideo = (Button) getView().findViewById(R.id.shoot_video);
            shootVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Devices flagged by SessionUtils get a no-camera message instead of a capture
                    // attempt.
                    if (SessionUtils.isKindleFire()) {
                        Bundle args = new Bundle();
                        args.putString("message", getRec(MyVideosFragment.this).phrases.getPhrase("no_camera"));
                        args.putString("ok", getRec(MyVideosFragment.this).phrases.getPhrase("ok"));
                        CustomDialogFragment startedDialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);
                        startedDialog.show(getFragmentManager(), "dialog28");
                    } else {
                        FileUtils.ensureDirectory(Path.RECORD_DIRECTORY);

                        // start the video capture app
                        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // An EXTRA_VIDEO_QUALITY of 0 asks the camera app for low quality.
                        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        try {
                            // The authority must match a FileProvider declared for this app. If
                            // file creation throws, capture is not started.
                            i.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(getContext(),
                                            "com.garsavo.cellcast.metropcs.fileprovider",newImageFile(MyVideosFragment.this)));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Messenger.displayToast("upload_screen_error_could_not_save",
                                    getRec(MyVideosFragment.this));
                            return;
                        }
                        i.putExtra("com.garsavo.opmw.from", getCallingActivity(MyVideosFragment.this));

                        // resolveActivity returns null when no installed app handles video
                        // capture; checking first avoids an ActivityNotFoundException from
                        // startActivityForResult and shows a missing-dependency message instead.
                        if (i.resolveActivity(getActivity().getPackageManager()) != null ) {
                            startActivityForResult(i, VIDEO_RECORDED);
                        } else {
                            Bundle args = new Bundle();
                            args.putString("message", getRec(MyVideosFragment.this).phrases.getPhrase("failed_to_get_dependency"));
                            args.putString("ok", getRec(MyVideosFragment.this).phrases.getPhrase("ok"));
                            CustomDialogFragment startedDialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);
                            startedDialog.show(getFragmentManager(), "dialog28");
                        }
                    }
                }
            });


			Button selectVideo = (Button) getView().findViewById(
					R.id.select_video);
			selectVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent i = new Intent(Intent.ACTION_PICK);
					i.putExtra("com.garsavo.opmw.from", getCallingActivity(MyVideosFragment.this));
					i.setType("video/*");
					startActivityForResult(i, VIDEO_SELECTED);
				}
			});

			i18n();

		} catch (Exception e) {
		}
	}

	/**
	 * Routes results by request code. A successful capture goes to UploadFileScreen with playPath,
	 * and a gallery pick goes there with the path read from MediaStore. A successful upload
	 * becomes the hosting activity's result before this fragment is popped.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == VIDEO_RECORDED && resultCode == Activity.RESULT_OK) {
			// Checks for the file the camera app wrote through the FileProvider Uri; if it is
			// missing, shows the error toast and then a toast with the raw path.
			if (FileUtils.fileExists(MyVideosFragment.playPath)) {
				// The upload screen is launched 500 ms later through a Handler on the current
				// thread's looper, not directly inside this callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							Intent in = new Intent(getActivity(),
									UploadFileScreen.class);
							in.putExtra("com.garsavo.opmw.type", "image");
							in.putExtra("com.garsavo.opmw.from",
									"recording");
							// isActivity is copied from the fragment arguments and is false when
							// there are none.
							in.putExtra(
									"isActivity",
									(getArguments() != null) ? getArguments()
											.getBoolean("isActivity", false)
											: false);
							in.putExtra("com.garsavo.opmw.file",
									getPlayPath());

							startActivityForResult(in, UPLOAD_FILE);

						} catch (Exception e) {
						}
					}
				}, 500);
			} else {
				Messenger.displayToast("upload_screen_error_could_not_save",
						rec);
				Messenger.displayToastString("File: "
						+ MyVideosFragment.playPath, rec);
			}
		} else if (requestCode == VIDEO_SELECTED && resultCode == Activity.RESULT_OK) {
			// assume is a file, get the file path and file name
			Uri videoUri = data.getData();
			// Reads the MediaStore DATA column to turn the picked content Uri into a file path;
			// videoPath stays null if the cursor is empty or lacks that column, and that case ends
			// in an error toast.
			String[] filePathColumn = { MediaStore.Video.Media.DATA };
			String videoPath = null;
			Cursor c = getActivity().getContentResolver().query(videoUri,
					filePathColumn, null, null, null);
			try {
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(filePathColumn[0]);
					if (columnIndex >= 0) {
						videoPath = c.getString(columnIndex);
					}
				}
			} finally {
				// Closed in finally so the cursor is released even if reading it throws.
				c.close();
			}
			if (videoPath == null) {
				Messenger.displayToast("upload_screen_error_could_not_save",
						rec);
				return;
			}

			// Pass this into the upload screen
			Intent in = new Intent(getActivity(), UploadFileScreen.class);
			in.putExtra("com.garsavo.opmw.type", "image");
			in.putExtra("com.garsavo.opmw.from", "recording");
			in.putExtra(
					"isActivity",
					(getArguments() != null) ? getArguments().getBoolean(
							"isActivity", false) : false);
			in.putExtra("com.garsavo.opmw.file", videoPath);

			startActivityForResult(in, UPLOAD_FILE);
		} else if ((requestCode == VIDEO_RECORDED && resultCode == Activity.RESULT_CANCELED)
				|| (requestCode == UPLOAD_FILE)) {
			// Only a successful upload is forwarded; a canceled capture or an upload that did not
			// return RESULT_OK falls through with no action.
			if (requestCode == UPLOAD_FILE && resultCode == Activity.RESULT_OK) {
				// Create a new Intent and set the resultIntent
				Intent rIntent = new Intent();

				// Set the result intent parameters
				rIntent.putExtra("com.garsavo.opmw.type", "image");
				// Copies the uploaded media's filename from UploadFileScreen's result; the hosting
				// activity must implement ResultsInterface, or the cast below throws
				// ClassCastException.
				rIntent.putExtra("com.garsavo.opmw.mediaFilename",
						data.getStringExtra("com.garsavo.opmw.mediaFilename"));

				((ResultsInterface) getActivity()).setResultIntent(rIntent);
				// The intent is both stored through ResultsInterface and set as the activity
				// result, and then the fragment is popped off the back stack.
				getActivity().setResult(Activity.RESULT_CANCELED, rIntent);
				getFragmentManager().popBackStack();

			}
		} else if ((requestCode == UPLOAD_FILE)
				&& FileUtils.fileExists(playPath)) {
			FileUtils.deleteFile(playPath);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.myvideos, container, false);

		// When the fragment sits in the container with id details, the scroll root gets a white
		// background.
		if (getId() == R.id.details) {
			ScrollView rootScroll = (ScrollView) root.findViewById(R.id.parent);
			rootScroll.setBackgroundResource(R.drawable.onpoint_white);
		}
		started = false;
		return root;
	}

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

	@Override
	public void onStateUpdate(int status, Bundle optionalData) {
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
		// Example: opening the screen runs onCreateView (started false), then onActivityCreated
		// with i18n, then onResume, which only sets started; coming back from the camera runs
		// onResume with started true, so the labels are refreshed.
		if (started) {
			i18n();
		}
		started = true;
	}

	/**
	 * Forwards validation codes and messages to ValidationUtils along with the hosting activity,
	 * and does nothing until rec is set.
	 */
	@Override
	public synchronized void onValidationUpdate(int code,
			String message) {
		if (rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(),
					code, message, rec);
		} catch (Exception e) {
		}
	}

}
