/*
 * Lets the user take a photo with the camera app or pick one from the gallery. The image then goes
 * to UploadFileScreen for upload or, in the "forumAvatar" flow, either goes back to the host or is
 * uploaded directly as the avatar. Button handlers set up in onActivityCreated start the external
 * activities, and onActivityResult routes each returning request code; onResume can also replay a
 * result the host stored through ResultsInterface. Between onResume and onPause, EventBus upload
 * events drive the shared mProgress dialog. BitmapWorkerTask decodes a small avatar thumbnail off
 * the main thread.
 */
package com.garsavo.opmw.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.ApplicationUploadEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.UploadFileProgressEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The rec field is filled lazily by whichever of onActivityCreated or onResume runs first, and
 * that call also registers this fragment as the application's active fragment.
 */
public class MyPicturesFragment extends OnPointFragment implements
	ApplicationEventListener, FileTransferProgressListener
{

	private static final String LOG_TAG = "MyPicturesFragment";

	private static final boolean DBG = false;

	private boolean mDualPane;

	private ApplicationState rec;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; UPLOAD_FILE
	 * is the result coming back from UploadFileScreen.
	 */
	private static final int IMAGE_CAPTURED = 0;
	private static final int UPLOAD_FILE = 1;
	private static final int IMAGE_SELECTED = 2;
	
	/**
	 * Selects the onActivityResult path, where the value "forumAvatar" picks the avatar flow. It
	 * can be replaced by the "from" argument, and any returning intent that carries the same extra
	 * overwrites it again.
	 */
	private String callingActivity = "MyPicturesScreen";

	/**
	 * Absolute path of the last file made by createImageFile. The camera writes into it, and the
	 * capture, upload and cleanup paths all read it, so each new capture replaces the previous
	 * value.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Reset to false in onCreateView, so the first onResume skips i18n, which onActivityCreated
	 * has just run.
	 */
	private boolean started = false;

    /**
     * Makes an empty JPEG in the app's external pictures directory for the camera to fill.
     * createTempFile adds a unique part after the "record_" plus timestamp prefix, so two captures
     * in the same second still get distinct files. The path is stored before returning so
     * onActivityResult can find the picture, and an IOException makes the click handler return
     * without launching the camera.
     */
    private File createImageFile() throws IOException 
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "record_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

	/**
	 * The upload progress dialog, set only when CustomDialogFragment delivers its Dialog through
	 * onReceiveDialog; the event handlers update it inside try blocks with empty catches.
	 */
	private ProgressDialog mProgress = null;

	/**
	 * Finds the loading dialog by the same "dialog" plus id tag that showDialogUploadUserAvatar
	 * shows it under, and does nothing if it is not shown.
	 */
	private void dismissDialogLoadingFile()
	{
		Fragment prev = getFragmentManager().findFragmentByTag("dialog" + DIALOG_LOADING_FILE);
		if (prev != null)
		{
			getFragmentManager().beginTransaction().remove(prev).commit();
		}
	}

	/**
	 * Takes the title and description from the "title" and "description" arguments when present,
	 * otherwise from the phrase table, then sets both button labels. It needs the view and rec,
	 * and any failure such as a missing view is swallowed, so a language update cannot crash the
	 * screen.
	 */
	private void i18n()
	{
		try {
			if (getArguments() == null || !getArguments().containsKey("title"))
				getActivity().setTitle(rec.phrases.getPhrase("my_pictures"));
			else
				getActivity().setTitle(getArguments().getString("title"));

			if (getArguments() == null || !getArguments().containsKey("description"))
				((TextView) getView().findViewById(R.id.my_pictures_description)).setText(rec.phrases.getPhrase("my_pictures_description"));
			else
				((TextView) getView().findViewById(R.id.my_pictures_description)).setText(getArguments().getString("description"));

			((TextView) getView().findViewById(R.id.take_picture)).setText(rec.phrases.getPhrase("take_picture"));
			((TextView) getView().findViewById(R.id.select_picture)).setText(rec.phrases.getPhrase("select_picture"));

		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try {

			// rec may already have been set by onResume, and whichever of the two runs first
			// registers this fragment as active.
			if (rec == null) {
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(this);
			}

            if( getArguments() != null && getArguments().containsKey("com.garsavo.opmw.from") )
                callingActivity = getArguments().getString("com.garsavo.opmw.from");
			
			Button takePicture = (Button) getView().findViewById(R.id.take_picture);
			takePicture.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
                    // When this SessionUtils device check is true, a no-camera message dialog is
                    // shown and capture is not attempted.
                    if( SessionUtils.isKindleFire() )
                    {
                        Bundle args = new Bundle();
                        args.putString("message", rec.phrases.getPhrase("no_camera"));
                        args.putString("ok", rec.phrases.getPhrase("ok"));

                        CustomDialogFragment d = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);
                        d.show(getFragmentManager(), "dialog" + 28);
                        return;
                    }

                    File photoFile = null;
                    try {
                        // The target file is created before the intent is built, so its path is
                        // known when the result comes back.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        return;
                    }

					FileUtils.ensureDirectory(Path.RECORD_DIRECTORY);

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera gets a FileProvider content URI rather than a raw file path. The
                    // authority string has to match a provider the app declares, or getUriForFile
                    // throws.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.garsavo.cellcast.metropcs.fileprovider", photoFile));
                    // The caller name travels with the intent so that onActivityResult can restore
                    // callingActivity if the returned intent still carries it.
                    takePictureIntent.putExtra("com.garsavo.opmw.from", MyPicturesFragment.this.callingActivity);

					// Ensure that there is a camera activity to handle the intent
					if (takePictureIntent.resolveActivity(MyPicturesFragment.this.getActivity().getPackageManager()) != null)
					{
                        // Ensure that permissions are available for using the camera
                        if(ContextCompat.checkSelfPermission(MyPicturesFragment.this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        {
                            // Without camera permission the request is made and the click ends
                            // here; the user has to tap again after granting it.
                            ActivityCompat.requestPermissions(MyPicturesFragment.this.getActivity(), new String[]{Manifest.permission.CAMERA}, 3);
                            return;
                        }
                        // Otherwise, start the camera
						startActivityForResult(takePictureIntent, IMAGE_CAPTURED);
					}
					else
					{
						// No installed app resolves the capture intent, so a generic message
						// dialog is shown instead.
						Bundle args = new Bundle();
						args.putString("message", rec.phrases.getPhrase("failed_to_get_dependency"));
						args.putString("ok", rec.phrases.getPhrase("ok"));

						CustomDialogFragment d = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);
						d.show(getFragmentManager(), "dialog" + 28);
					}
				}
			});

			Button selectPicture = (Button) getView().findViewById(R.id.select_picture);
			selectPicture.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the system picker limited to image types; its result arrives as
					// IMAGE_SELECTED.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.putExtra("com.garsavo.opmw.from", MyPicturesFragment.this.callingActivity);
                    intent.setType("image/*");
					startActivityForResult(intent, IMAGE_SELECTED);
				}
			});
			
			// Ensure that permissions are available
			if( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )
			{
				// Asks for camera permission as soon as the screen opens, with the same request
				// code the click handler uses.
				ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 3);
			}

			i18n();
		} catch (Exception e) {
		}
	}

	/**
	 * The avatar flow is taken whenever callingActivity is "forumAvatar", whatever the request
	 * code. Otherwise the branches handle capture OK, pick OK, and then a cancelled capture or any
	 * upload result. onResume also calls this with a result the host stored, and everything sits
	 * in one try with an empty catch, so a failing step ends handling silently.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);

		try {
            if (data != null && data.hasExtra("com.garsavo.opmw.from")) {
                callingActivity = data.getStringExtra("com.garsavo.opmw.from");
            }

            // Avatar flow: delete the cached avatar thumbnail so a fresh one is used, work out the
            // chosen file's path, then return it to the host or upload it.
            if (callingActivity.equals("forumAvatar")) {
                String filename = "";

                try {
                    // The cached avatar thumbnail lives in the thumbnail directory, named
                    // "gravatar" followed by the user id.
                    File file = new File(Path.THUMBNAIL_DIRECTORY + "/gravatar" + PrefsUtils.getUserId(rec));
                    file.delete();
                } catch (Exception e) {
                }

                if (requestCode == IMAGE_SELECTED && resultCode == Activity.RESULT_OK) 
                {
                    Uri fileUri = data.getData();
                    // Reads the file-system path of the picked item from the media DATA column;
                    // the cursor is closed in finally even if reading fails.
                    String[] projection = { MediaStore.Files.FileColumns.DATA };

                    Cursor c = getActivity().getContentResolver().query(fileUri, projection, null, null, null);
                    try {
                        c.moveToFirst();

                        int columnIndex = c.getColumnIndex(projection[0]);
                        filename = c.getString(columnIndex);
                    } finally {
                        c.close();
                    }
                } 
                else if (requestCode == IMAGE_CAPTURED && resultCode != Activity.RESULT_CANCELED) 
                {
                    // Any capture result other than cancel counts here, and the path is the file
                    // made before the camera was launched.
                    filename = mCurrentPhotoPath;
                } 
                else if (data != null && data.hasExtra("com.garsavo.opmw.file")) 
                {
                    // Otherwise a file extra on the intent supplies the path; if none of the three
                    // cases match, filename stays empty.
                    filename = data.getStringExtra("com.garsavo.opmw.file");
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("com.garsavo.opmw.file", filename);

                // With "selfcontained" set to true this fragment uploads the file as the avatar
                // itself; otherwise the path goes back to the host.
                if(getArguments() != null && getArguments().containsKey("selfcontained") && getArguments().getBoolean("selfcontained", false))
                {
                    avatar_file = filename;
                    // Passing -1 for both arguments makes onReceiveDialog skip presetting the
                    // bar's max and progress.
                    showDialogUploadUserAvatar(-1, -1);
                }
                else
                {
                    // The hand-back runs 220 ms later on the main thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            ((ResultsInterface)getActivity()).setResultIntent(resultIntent);
                            // The intent holding the chosen path under the file extra is stored on
                            // the host through ResultsInterface and also set as the activity
                            // result.
                            getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);

                            // A full-screen host that opened the picker as its own screen is
                            // finished as a whole; a picker pushed onto a back stack is popped.
                            if (getActivity() instanceof FullScreenFragmentActivity && getFragmentManager().getBackStackEntryCount() == 0) 
                            {
                                getActivity().finish(); 
                                return;
                            }

                            getFragmentManager().popBackStack();
                        }
                    }, 220);
                }
            } 
            else if (requestCode == IMAGE_CAPTURED && resultCode == Activity.RESULT_OK) 
            {	
                // A file extra on the returned intent overrides the path that was made before
                // capture.
                if(data != null && data.hasExtra("com.garsavo.opmw.file")) 
                {
                    mCurrentPhotoPath = data.getStringExtra("com.garsavo.opmw.file");
                }
                
                // After 500 ms the upload screen opens with the photo path and the "isActivity"
                // argument, and its outcome comes back as UPLOAD_FILE.
                new Handler().postDelayed(new Runnable() 
                {
                // Short delay before opening the upload screen
                    public void run() 
                    {

                        try {
                            Intent intent = new Intent(getActivity(), UploadFileScreen.class);
                            intent.putExtra("com.garsavo.opmw.type", "image");
                            intent.putExtra("com.garsavo.opmw.from", "recording");
                            intent.putExtra("com.garsavo.opmw.file", mCurrentPhotoPath);
                            intent.putExtra("isActivity", getArguments().getBoolean("isActivity", false));
                            startActivityForResult(intent, UPLOAD_FILE);
                        } catch(Exception e) {}	
                    }
                }, 500);	
            } 
            else if(requestCode == IMAGE_SELECTED && resultCode == Activity.RESULT_OK) 
            {
                // Uses the same DATA-column lookup as the avatar flow, but the path goes straight
                // to UploadFileScreen and is not stored in mCurrentPhotoPath.
                Uri fileUri = data.getData();
                String[] projection = { MediaStore.Files.FileColumns.DATA };

                Cursor c = getActivity().getContentResolver().query(fileUri, projection, null, null, null);
                String mediaPath;
                try {
                    c.moveToFirst();

                    int columnIndex = c.getColumnIndex(projection[0]);
                    mediaPath = c.getString(columnIndex);
                } finally {
                    c.close();
                }

                Intent intent = new Intent(getActivity(), UploadFileScreen.class);
                
                intent.putExtra("com.garsavo.opmw.type", "image");
                intent.putExtra("com.garsavo.opmw.from", "recording");
                intent.putExtra("isActivity", getArguments().getBoolean("isActivity", false));
                intent.putExtra("com.garsavo.opmw.file", mediaPath);
                
                startActivityForResult(intent, UPLOAD_FILE);
            }
            else if((requestCode == IMAGE_CAPTURED && resultCode == Activity.RESULT_CANCELED) || (requestCode == UPLOAD_FILE)) 
            {
                // A successful upload passes the type, the media filename UploadFileScreen
                // reported and mCurrentPhotoPath back to the host, then pops this fragment.
                if(requestCode == UPLOAD_FILE && resultCode == Activity.RESULT_OK) 
                {
                    Intent resultIntent = new Intent();

                    resultIntent.putExtra("com.garsavo.opmw.type", "image");
                    resultIntent.putExtra("com.garsavo.opmw.mediaFilename", data.getStringExtra("com.garsavo.opmw.mediaFilename"));
                    resultIntent.putExtra("com.garsavo.opmw.file", mCurrentPhotoPath);

                    ((ResultsInterface)getActivity()).setResultIntent(resultIntent);
                    getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
                    
                    getFragmentManager().popBackStack();
                } 
                else if (FileUtils.fileExists(mCurrentPhotoPath)) 
                {
                    // A cancelled capture, or an upload that did not return OK, deletes the
                    // captured file if it still exists, so abandoned photos are not left in the
                    // pictures directory.
                    FileUtils.deleteFile(mCurrentPhotoPath);
                }
            }
        } catch (Exception e) {}
	}
	
	/**
	 * Inflates the layout and, when hosted in the details container, gives the scroll view a white
	 * background. It resets started so the next onResume does not repeat the i18n call made by
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;

		view = inflater.inflate(R.layout.mypictures, container, false);

		if (this.getId() == R.id.details) {
			ScrollView sv = (ScrollView) view.findViewById(R.id.parent);
			sv.setBackgroundResource(R.drawable.onpoint_white);

		}

		started = false;
		return view;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent event)
	{
		int action = event.getAction();
		DownloadFile file = event.getDownloadFile();

		// Only downloads of type "picfile" refresh the thumbnail, using the downloaded file's
		// absolute path.
		if(file.getType().equals("picfile")) {
			loadAvatarThumbnail(file.getFile().getAbsolutePath());}
	}

	/**
	 * Path chosen in the avatar flow. showDialogUploadUserAvatar reads it to build the upload, and
	 * the progress handler reads it to show the thumbnail when the upload completes.
	 */
	private String avatar_file = "";

	/**
	 * The avatar upload queued last, kept in a field so the Runnable passed to useTransferService
	 * can add it to the pool.
	 */
	UploadFile uploadFile = null;

	/**
	 * For action 3 the dialog's positive button becomes OK and dismisses the dialog. For action 4
	 * the message first becomes the could-not-upload phrase, and the button then behaves the same.
	 * Other actions change nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileUploadHandler(ApplicationUploadEvent event)
	{
		int action = event.getAction();
		UploadFile file = event.getUploadFile();

		try {
			if (action == 3) {
				Button loadButton = mProgress.getButton(DialogInterface.BUTTON_POSITIVE);
				loadButton.setText(rec.phrases.getPhrase("ok"));

				loadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismissDialogLoadingFile();
					}
				});

			} else if (action == 4) {
				mProgress.setMessage(rec.phrases.getPhrase("upload_screen_error_could_not_upload"));

				Button loadButton = mProgress.getButton(DialogInterface.BUTTON_POSITIVE);
				loadButton.setText(rec.phrases.getPhrase("ok"));

				loadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismissDialogLoadingFile();
					}
				});
			}
		} catch(Exception e) {}
	}

	@Override
	public void onStateUpdate(int state, Bundle extras)
	{
	}

	/**
	 * Re-applies all texts after a language change; does nothing until rec is set.
	 */
	@Override
	public synchronized void onLanguageUpdate()
	{
		if ( rec == null ) return;

		try {
			i18n();
		} catch (Exception e) {}
	}
	
	/**
	 * Hands validation messages to ValidationUtils with the host activity; ignored until rec is
	 * set.
	 */
	@Override
	public synchronized void onValidationUpdate(int type, String msg)
	{
		if ( rec == null ) return;
		try {
			ValidationUtils.processActivityValidationRequest(this.getActivity(), type, msg, rec);
		} catch (Exception e) {}
	}

	/**
	 * Sets the bar's max from the attached file's size when there is one and picks the message for
	 * states 2 and 5. The progress value is set on every event. State 5 also reloads the thumbnail
	 * from avatar_file, so the new avatar shows without a download.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileUploadProgressHandler(UploadFileProgressEvent progress_info)
	{
		int fileSize = progress_info.getProgress();
		int state = progress_info.getState();
		UploadFile file = progress_info.getUploadFile();

		try {
			if (file != null) {
				mProgress.setMax((int)file.getSize());
			}

			if (state == 2) {
				mProgress.setMessage(rec.phrases.getPhrase("avatar_message_uploading"));
			} else if (state == 5) {
				mProgress.setMessage(rec.phrases.getPhrase("upload_completed"));
				loadAvatarThumbnail(avatar_file);
			}

			mProgress.setProgress(fileSize);
		}catch(Exception e) {}
	}

	/**
	 * Dialog id used to create the loading dialog and, with the "dialog" prefix, as its fragment
	 * tag.
	 */
	private final static int DIALOG_LOADING_FILE = 15;

	/**
	 * Shows the upload progress dialog and queues avatar_file as a "forum_avatar" upload. It
	 * returns at once if a dialog with that tag is already shown, so a repeat call neither stacks
	 * dialogs nor queues a second upload.
	 */
	private void showDialogUploadUserAvatar(int fileSize, int progress)
	{
		Fragment prev = getFragmentManager().findFragmentByTag("dialog" + DIALOG_LOADING_FILE);
		if (prev != null) {
			return;
		}

		Bundle args = new Bundle();
		args.putString("type", "upload");

		CustomDialogFragment d = CustomDialogFragment.newInstance(DIALOG_LOADING_FILE, args,
		  new DialogEventListener()
		  {
			  @Override
			  public void onButtonClicked(int which, Bundle b)
			  {

				  // Button 0 cancels the running upload in the file pool; either button then
				  // removes the dialog.
				  if (which == 0) {
					  if (rec.filePool != null) {
						  rec.filePool.cancelCurrentUpload();
					  }
				  }

				  // OK or Cancel button clicked

				  dismissDialogLoadingFile();
			  }
		  });

		d.subscribeToDataEvents(new DialogDataListener()
		{
			@Override
			public void onReceiveDialog(Dialog dialog)
			{
				// Keeps the delivered Dialog for the event handlers; the bar is preset only when
				// both values are above -1.
				mProgress = (ProgressDialog) dialog;
				if( fileSize > -1 && progress > -1 ) {
					mProgress.setMax(fileSize);
					mProgress.setProgress(progress);
				}
			}
		});

		d.show(getFragmentManager(), "dialog" + DIALOG_LOADING_FILE);

		File file = new File(avatar_file);
		// The upload size is the file's length at this moment, and a file that does not exist
		// gives a length of 0.
		uploadFile = new UploadFile(false, file, file.getName(), "", "", file.length(), false, "forum_avatar", 0);
		// When the upload finishes, the cached avatar thumbnail is deleted so later loads do not
		// show the old image.
		uploadFile.setFinishedAction(new Runnable()
		{
			@Override
			public void run()
			{
				File file = new File(Path.THUMBNAIL_DIRECTORY + "/gravatar" + PrefsUtils.getUserId(rec));
				if (file.exists()) {
					file.delete();
				}
			}
		});

		// Adding the upload to rec.filePool happens inside a Runnable handed to useTransferService
		// rather than directly here.
		rec.useTransferService(new Runnable() 
		{
			@Override
			public void run() 
			{
				rec.filePool.addUpload(uploadFile);
			}
		});
	}

	private final static int DIALOG_SAVE_PICTURE = 34;

	/**
	 * Yes/no dialog about the captured photo: button 0 opens UploadFileScreen with
	 * mCurrentPhotoPath, and button 1 deletes that file if it exists.
	 */
	private void showUploadFileDialog()
	{
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("save_picture_dialog_title"));
		args.putString("message", rec.phrases.getPhrase("save_picture_dialog_text"));
		args.putSerializable("yes", rec.phrases.getPhrase("yes"));
		args.putSerializable("no", rec.phrases.getPhrase("no"));


		CustomDialogFragment d = CustomDialogFragment.newInstance(DIALOG_SAVE_PICTURE, args);

		d.subscribeToDialogEvents(new DialogEventListener()
		{
			@Override
			public void onButtonClicked(int which, Bundle b)
			{
				if (which == 0) {

					Intent intent = new Intent(getActivity(), UploadFileScreen.class);
					intent.putExtra("com.garsavo.opmw.type", "image");
					intent.putExtra("com.garsavo.opmw.from", "recording");
					intent.putExtra("com.garsavo.opmw.file", mCurrentPhotoPath);
					startActivityForResult(intent, UPLOAD_FILE);

				} else if (which == 1) {
					if (FileUtils.fileExists(mCurrentPhotoPath)) {
						FileUtils.deleteFile(mCurrentPhotoPath);
					}
				}
			}
		});

		d.show(getFragmentManager(), "dialog" + DIALOG_SAVE_PICTURE);

	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();

		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// EventBus throws on a second registration of the same subscriber, hence the check;
		// onPause unregisters again.
		if( !EventBus.getDefault().isRegistered(this) ) {
			EventBus.getDefault().register(this);
		}

		if (isVisible()) {
			final Bundle bundle = getArguments();

			// When the host stored a result for this fragment, it is replayed through
			// onActivityResult with the saved request code and the host's result code and intent.
			if (bundle != null && bundle.containsKey("requestCode")) {
				int requestCode = bundle.getInt("requestCode");
				int resultCode = ((ResultsInterface) getActivity()).getResultCode();
				Intent data = ((ResultsInterface) getActivity()).getResultIntent();
				onActivityResult(requestCode, resultCode, data);

				// The argument is removed and the activity's result code is zeroed after the stored
				// result has been handed on once.
				bundle.remove("requestCode");
				((ResultsInterface) getActivity()).setResultCode(0);
			}
		}

		// Reloads the current user's avatar thumbnail on every resume, from the path
		// FileUtils.getUserGravatar builds from the user's ids and avatar size.
		User user = rec.db.getUserById(PrefsUtils.getUserId(rec));

		loadAvatarThumbnail(FileUtils.getUserGravatar(rec, 0, user.getOplsID(), "avatar" + user.getUserID(), user.getAvatarSize(), false).getAbsolutePath());

		// i18n runs only on later resumes, picking up text changes made while the screen was away.
		if( started ) i18n();
		started = true;
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The fragment always gets an arguments Bundle, empty if none is passed, so later reads and
	 * onResume's removal of "requestCode" have a Bundle to work on.
	 */
	public static MyPicturesFragment newInstance(Bundle args)
	{
		MyPicturesFragment f = new MyPicturesFragment();

		if(args != null) {f.setArguments(args);}
		 else {f.setArguments(new Bundle());}

		return f;
	}

	/**
	 * Starts a background decode into the thumbnail view; if the view is gone, the lookup throws,
	 * the exception is caught, and nothing is loaded.
	 */
	private void loadAvatarThumbnail(String file_name) {
		try {
			BitmapWorkerTask worker = new BitmapWorkerTask((ImageView) getView().findViewById(R.id.thumbnail));
			worker.execute(file_name);
		} catch(Exception e) {}
    }

	/**
	 * Decodes an image file on a background thread to a bitmap sized for about 150 by 150 pixels,
	 * then sets it on the ImageView if that view still exists.
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> 
	{
		private String data = "";
		/**
		 * Held weakly so a pending task does not keep the view alive after the screen goes away.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) 
		{ // Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		public Bitmap doInBackground(String... params) 
		{
			data = params[0];
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image dimensions without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(data, options);

			int reqWidth = 150, reqHeight = 150;

			// Calculate inSampleSize
			options.inSampleSize = FileUtils.calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			// The second decode applies the sample size; decodeFile returns null for an unreadable
			// file, and onPostExecute then leaves the view unchanged.
			return BitmapFactory.decodeFile(data, options);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		public void onPostExecute(Bitmap bitmap) 
		{
			if (imageViewReference != null && bitmap != null) 
			{
				final ImageView imageView = imageViewReference.get();

				if (imageView != null) 
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

}
