/*
 * Takes one media file handed in through intent extras (path, type and source), lets the user
 * preview it and enter a title, description, share flag and category, then copies it into
 * Path.RECORD_DIRECTORY, writes a record through rec.db and offers to queue it in rec.filePool for
 * upload. Files from "list" are existing records, so their metadata is loaded and shown read-only
 * and Save is hidden. The savedOnce and savedChanges flags decide whether back or home asks before
 * closing. requestedToLaunch gates which EventBus upload events and progress callbacks drive the
 * upload progress dialog. Categories arrive through a LoaderManager loader that fills the spinner
 * adapter. When started with the isActivity extra, onCreate saves at once and saveFile returns a
 * result and finishes.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.ApplicationUploadEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.MediaCategory;
import com.garsavo.opmw.containers.MediaCategoryBaseAdapter;
import com.garsavo.opmw.containers.RecordedMediaItem;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/********************************************************************
 * This class is launched for both new uploads that contain no metadata and
 * saves the new item into the database, and also for existing records. In the
 * case of existing records, it shows all the metadata if present and
 * removes the option to save (not able to modify it in the DB), but does
 * give the ability to re-upload the media.
 */

public class UploadFileScreen 
	extends OnPointFragmentActivity 
	implements
		ApplicationEventListener,
		FileTransferProgressListener,
		LoaderManager.LoaderCallbacks<ArrayList<MediaCategory>>
{
	/**
	 * Upload progress dialog built in onCreateDialog(UPLOAD_PROGRESS). The upload event and
	 * progress handlers read it to set the maximum and progress and to check isShowing.
	 */
	private ProgressDialog 		mProgress;
	/**
	 * Path of the incoming file. For a recorded video onCreate replaces the content URI string
	 * with the resolved filesystem path.
	 */
	private String 				sourceFileName;
	private String				sourceFileType;
	/**
	 * Bare file name, without directory, inside Path.RECORD_DIRECTORY. It is set after a
	 * successful copy, or taken from the source name for recordings and list items, and it names
	 * both the database record and the file handed to the upload pool.
	 */
	private String 				destinationFileName;
	/**
	 * Holds the "from" extra, which is compared against "browser", "recording" and "list" to pick
	 * the new-file or existing-record layout.
	 */
	private String				callingActivity;
	/**
	 * True only while this screen has queued, or is watching, its own upload. The event and
	 * progress handlers ignore everything while it is false. The No answer, the progress dialog's
	 * buttons and any dismissal of that dialog clear it.
	 */
	private boolean				requestedToLaunch = false;
	private EditText 			title;
	private TextView				titleText;
	private EditText 			description;
	private TextView				descriptionText;
	private CheckBox 			share;
	private TextView				shareText;
	private Spinner				category;
	private Button 				previewButton;
	private Button 				saveButton;
	private Button 				uploadButton;
	private TextView				finalFileName;
	private boolean				savedOnce = false;  // File is copied across and saved to DB
	/**
	 * Every title or description edit and every share toggle clears this. goHome and the back key
	 * read both flags to choose which prompt, if any, to show.
	 */
	private boolean				savedChanges = false; // We've edited detail, but not necessarily saved DB data
	/**
	 * Null until a save creates it or a list lookup finds it. A non-null value enables the upload
	 * paths and event handling. A server ID of -1 is what the code treats as not yet uploaded.
	 */
	private RecordedMediaItem 	recordedMediaItem = null;
	private Activity 			activity = null;
	private final String			SOURCE_BROWSER = "browser";
	private final String			SOURCE_RECORDING = "recording";
	private final String			SOURCE_LIST = "list";
	private static final String LOG_TAG = "UploadFileScreen";
	private static final boolean DBG  = false;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. The values must stay
	 * distinct, or one id would return another dialog.
	 */
	private static final int UPLOAD_FILE = 1; 
	private static final int UPLOAD_PROGRESS  = 4;
	private static final int SAVING_PROGRESS = 5;
	private static final int HAVE_NOT_SAVED_YET = 2;
	private static final int HAVE_NOT_SAVED_CHANGES = 3;
	
	/**
	 * Application object that supplies db, phrases and filePool. onCreate sets it, and onResume
	 * fetches it again if it is null.
	 */
	private ApplicationState		rec;
	
	/**
	 * Keeps the upload question dialog once it has been built.
	 */
	private AlertDialog mAlert;

	/**
	 * Caches the category list in categories. onStartLoading forces a background load only when
	 * nothing is cached and the loader is started; otherwise it redelivers the cache. onReset
	 * stops loading and drops the cache, so the next start queries the database again.
	 */
	public static class MediaCategoryLoader
	 extends AsyncTaskLoader<ArrayList<MediaCategory>> {
		 ApplicationState rec;
		 ArrayList<MediaCategory> categories;
		
	    public MediaCategoryLoader(Context context, ApplicationState rec) {
	        super(context);
	    	this.rec = rec;
	    }

	    @Override
	    public void onReset() {
	        super.onReset();
	        onStopLoading();
	        categories = null;
	    }
	    
	    @Override
	    public void onStartLoading() {
	        // Stores this loader in the static mLoader field each time loading starts.
	        mLoader = this;
	    	 // If the list is already cached, or the loader is not started, the cached value,
	    	 // possibly null, is delivered instead of a new query.
	    	 if (categories == null && isStarted()) {
	             forceLoad();
	    	} else {
	            deliverResult(categories);
	    	}
	    	 super.onStartLoading();
	    }
	    @Override
	    public ArrayList<MediaCategory> loadInBackground() {
	    	// Runs on the loader's background thread. The result is also kept in categories so a
	    	// later start can redeliver it without a query.
	    	categories = rec.db.getMediaCategories();
	    	return categories;
	    }
	}     
/**
 * Id under which initLoader registers the loader. LoaderManager reconnects to an existing loader
 * with the same id when the activity is recreated.
 */
private static final int LOADER_ID = 1;
private LoaderManager.LoaderCallbacks<ArrayList<MediaCategory>> mCallbacks;
private static MediaCategoryLoader mLoader;
private static final int MEDIA_CATEGORIES = 1;
/**
 * Spinner adapter. It starts with no categories and onLoadFinished fills it.
 */
private MediaCategoryBaseAdapter mAdapter;

	
	
	/**
	 * A recorded video may arrive as a content:// URI; this resolves it
	 * to a file path that can be used with File.
	 *
	 * @param contentUri
	 * @return
	 */
	private String getRealPathFromURI(Uri contentUri) {
	    // Queries only the DATA column, which holds the file's path.
	    String[] proj = { MediaStore.Images.Media.DATA };
	    CursorLoader loader = new CursorLoader(rec, contentUri, proj, null, null, null);
	    // Calls loadInBackground directly, so the query runs on the calling thread, which is the
	    // main thread when onCreate calls it.
	    Cursor cursor = loader.loadInBackground();
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	    // Only the first row of the result is read.
	    cursor.moveToFirst();
	    String path = cursor.getString(column_index);
	    // The path string is read before the cursor is closed, so it stays valid after close.
	    cursor.close();
	    return path;
	}
	
	/**
	 * Replaces the title, button labels and field labels with phrase lookups. It uses
	 * findViewById, so it must run after setContentView; onCreate calls it near the end.
	 */
	private void i18n()
	{
		setTitle(rec.phrases.getPhrase("save_and_upload"));
				
		Button button1 =  (Button) findViewById(R.id.preview_button);
		button1.setText(rec.phrases.getPhrase("preview"));
		
		Button button2 =  (Button) findViewById(R.id.save_button);
		button2.setText(rec.phrases.getPhrase("save"));
		
		Button button3 =  (Button) findViewById(R.id.upload_button);
		button3.setText(rec.phrases.getPhrase("upload"));
		
		TextView textView1 = (TextView) findViewById(R.id.title);
		textView1.setText(rec.phrases.getPhrase("title"));
		
		TextView textView2 = (TextView) findViewById(R.id.filename);
		textView2.setText(rec.phrases.getPhrase("filename"));
		
		TextView textView3 = (TextView) findViewById(R.id.description);
		textView3.setText(rec.phrases.getPhrase("description"));
		
		TextView textView4 = (TextView) findViewById(R.id.share);
		textView4.setText(rec.phrases.getPhrase("share"));
			
	}
	
	/**
	 * Call this when Save button is clicked or has been clicked
	 */
	
	private void saveFile()
	{
		try
		{
			// Length of the source file, stored with the record. The copy in the record directory
			// has the same contents.
			int length = FileUtils.getFileLength(sourceFileName);
			
			// An item already in memory only has its record written again. Otherwise an in-memory
			// RecordedMediaItem is built first, then the same fields are written. The category is
			// stored as text: a selected item id of 7 becomes "7".
			if ( recordedMediaItem != null )
			{
				rec.db.saveUserMedia(PrefsUtils.getUserId(rec), 
		                destinationFileName, 
		                title.getText().toString(), 
		                description.getText().toString(), 
		                share.isChecked(), 
		                length, 
		                "",
		                sourceFileType,
		                category.getSelectedItemId() + "");
			}
			else
			{
				 // A server ID of -1 marks the new item as not uploaded, which later lets the
				 // non-activity branch ask whether to upload.
				 recordedMediaItem = new RecordedMediaItem(
				 			destinationFileName,
				 			title != null && title.getText() != null ? title.getText().toString() : "",
				 			description!= null && description.getText() != null ? description.getText().toString() : "",
				 			share.isChecked(), 
				 			length,
				 			"",
				 			sourceFileType,
				 			-1,
				 			category.getSelectedItemId() + ""
				 	);	
				 
			     rec.db.saveUserMedia(PrefsUtils.getUserId(rec),
					    destinationFileName,
					    title != null && title.getText() != null ? title.getText().toString() : "",
					    description != null && description.getText() != null ? description.getText().toString() : "",
					    share.isChecked(), 
					    length,
					    "",
					    sourceFileType,
					    category.getSelectedItemId() + "");
			}

			// Caller mode: the stored file name, the source path and the original type are
			// returned to the requesting activity, then the screen closes. The saved flags are not
			// set on this path.
			if (getIntent().getBooleanExtra("isActivity",false)) 
			{
				// If came in as an activity, return the file location and finish
				Intent i = new Intent();
				i.putExtra("forwardFileBackToRequester", true);
				i.putExtra("com.garsavo.opmw.mediaFilename", recordedMediaItem.getFileName());
				i.putExtra("com.garsavo.opmw.file", sourceFileName);
				i.putExtra("com.garsavo.opmw.type", getIntent().getStringExtra("com.garsavo.opmw.type"));
				i.putExtra("isActivity", true);
				setResult(Activity.RESULT_OK, i);
				this.finish();
			}
			else
			{
				// With both flags set, back or home closes the screen without a prompt.
				savedOnce = true;
				savedChanges = true;
				saveButton.setEnabled(false); // If we've clicked, then we can't necessarily click again
				// Offers the upload question only for items still marked with server ID -1.
				if (recordedMediaItem != null && recordedMediaItem.getServerID() == -1
						&& !getIntent().getBooleanExtra("isActivity",false)) 
				{		
					// We only want to ask them to upload if it's NOT been uploaded already
					showDialog(UPLOAD_FILE);	
				}				
			}
		}
		catch(Exception ex)
		{
			// An exception before the flags are set leaves them false, so the screen still treats
			// the file as unsaved.
			return;
		}
	}
	
	/**
	 * This function checks if any of the metadata is entered and sets the button
	 * state according to whether or not it is filled in (both title and description are required)
	 * @param title
	 * @param description
	 */
	public void checkSaveButton(CharSequence title, CharSequence description)
	{
		// A null argument means read the current text of that field, because each watcher passes
		// only the text that changed. Example: a title of "  " trims to "" and disables Save even
		// when a description is present.
		String actualTitle = title == null ? this.title.getText().toString() : title.toString();
		String desc = description == null ? this.description.getText().toString() : description.toString();
		boolean shouldBeDisabled = actualTitle.trim().equals("") || desc.trim().equals("");
			
		if ( saveButton != null ) 
		{
			// An item that already has a server ID keeps Save disabled whatever the fields hold.
			if  ( recordedMediaItem != null && recordedMediaItem.getServerID() != -1 )
			{
				saveButton.setEnabled(false);
			}
			else
			{
				saveButton.setEnabled(!shouldBeDisabled);
			}
		}	
	}
	
	/**
	 * Same decision as the back key: prompt if never saved, prompt if edits are unsaved, otherwise
	 * close. Unlike the back key, it leaves the flags as they are when it closes.
	 */
	public void goHome()
	{
		if ( !savedOnce  ) 
		{
			showDialog(HAVE_NOT_SAVED_YET);
		} 
		else if ( !savedChanges )
		{
			showDialog(HAVE_NOT_SAVED_CHANGES);
		}
		else
		{
			finish(); // Goes back, closes now
		}
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Kept so the preview listener can pass this activity to FileProvider.
        activity = this;
    	try
    	{
	        rec = (ApplicationState)getApplication();
	        // Registers as the application's active activity. onPause clears this only when the
	        // screen is finishing.
	        rec.setActiveActivity(this);
	       
	        setContentView(R.layout.uploadscreen);
	        
	        Intent i = this.getIntent();
	        
	        // We must have at least a file, its type and the caller
	        if ( !( i.hasExtra("com.garsavo.opmw.file") 
	        		&& i.hasExtra("com.garsavo.opmw.type")
	        		&& i.hasExtra("com.garsavo.opmw.from")))
	        {
	        	// Missing extras: a toast is shown and the screen finishes, and none of the setup
	        	// below runs.
	        	Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
	        	finish();
	        }
	        else
	        {
	        	sourceFileName = getIntent().getStringExtra("com.garsavo.opmw.file");
	        	sourceFileType = getIntent().getStringExtra("com.garsavo.opmw.type");
	        	
	        	// A recorded video arrives as a content URI string. It is resolved to a real path
	        	// so File, copying and thumbnails can work on it.
	        	if ( sourceFileType.equals("video") &&
	        			getIntent().getStringExtra("com.garsavo.opmw.from").equals("recording") )
	        	{
	        		sourceFileName = new File(getRealPathFromURI(Uri.parse(sourceFileName))).getAbsolutePath();
	        	}
	        	
	        	callingActivity = getIntent().getStringExtra("com.garsavo.opmw.from");
	        	
	        	previewButton = (Button) findViewById(R.id.preview_button);
		        previewButton.setOnClickListener(new OnClickListener() 
		        {
					public void onClick(View v) 
					{
						// New files from the browser or a recording can always be previewed. A
						// list item can be previewed only if its file still exists; otherwise a
						// "file not found" toast is shown.
						if ( callingActivity.equals("browser") || 
							 callingActivity.equals("recording") ||  
							( callingActivity.equals("list")  && FileUtils.fileExists(sourceFileName) )
						)
						{
							// The extension is mapped to a MIME type, which only the image branch
							// uses.
							String defaultExtension = FileUtils.getFileExtension(sourceFileName, false);
		        	    	String defaultMimeType = TypeUtils.getMimeType(defaultExtension);
		        	    	
							Intent intent = null;			
							
							// Video and audio open in PlayMediaScreen with nugget id -1. Images
							// open in an external viewer through a FileProvider URI. Any other
							// type leaves intent null, so the tap does nothing.
							if ( sourceFileType.equals("video") )
							{
								intent = new Intent(UploadFileScreen.this, PlayMediaScreen.class);
								intent.putExtra("com.garsavo.opmw.filename",  sourceFileName);
								intent.putExtra("com.garsavo.opmw.nuggetid", -1);
								intent.putExtra("com.garsavo.opmw.nuggettype", "video");
								
							}
							else if ( sourceFileType.equals("audio") )
							{
								intent = new Intent(UploadFileScreen.this, PlayMediaScreen.class);
								intent.putExtra("com.garsavo.opmw.filename",  sourceFileName);
								intent.putExtra("com.garsavo.opmw.nuggetid", -1);
								intent.putExtra("com.garsavo.opmw.nuggettype", "audio");
							}
							else if ( sourceFileType.equals("image") )
							{
								intent = new Intent(android.content.Intent.ACTION_VIEW);
								// FileProvider.getUriForFile throws IllegalArgumentException if
								// the authority does not match a provider the app declares, or if
								// the path lies outside its configured roots.
								Uri uri = FileProvider.getUriForFile(UploadFileScreen.this.activity, 
										"com.garsavo.cellcast.metropcs.fileprovider", new File(sourceFileName));
								intent.setDataAndType(uri, defaultMimeType);
							}
			        		if ( intent != null ) 
			        		{
			        			try
			        			{
		        					startActivity(intent);
			        			}
			        			catch (ActivityNotFoundException ex)
			        			{
			                    	// If no app can handle the intent, nothing is shown.
			                    	return;
			        			}
			        		}
						}
						else
						{
                    		Messenger.displayToastString(rec.phrases.getPhrase("file_not_found"), rec);
						}
					}	
		        });
		        
		        saveButton = (Button) findViewById(R.id.save_button);
		        saveButton.setOnClickListener(new OnClickListener() 
		        {
					public void onClick(View v) 
					{
						// The first Save copies the file into the record directory under a new
						// name. Later Saves only rewrite the database record through saveFile.
						if ( !savedOnce )
						{					
							final Calendar cal = Calendar.getInstance();
							final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");	
							String extension = FileUtils.getFileExtension(sourceFileName, true);
							// The name is the user id, a hyphen, the time as yyyy-MM-dd-HH-mm-ss,
							// then the extension from getFileExtension with true. For user id 42
							// it starts "42-" and ends with that extension.
							final String name = PrefsUtils.getUserId(rec) + "-" + sdf.format(cal.getTime()) + extension;
					    	final String finalFilenameString = Path.RECORD_DIRECTORY + "/" + name;
					       
					    	// The spinner dialog cannot be cancelled, so the user cannot act on
					    	// the screen while the copy runs. It is dismissed on the UI thread
					    	// after the copy.
					    	showDialog(SAVING_PROGRESS);
					        
					        // The copy runs on a plain background thread so large files do not
					        // block the main thread.
					        Runnable r = new Runnable()
					        {								
								public void run() {
									// Copy the source into the record directory; errors are ignored
									try
									{
										FileUtils.ensureDirectory(Path.RECORD_DIRECTORY);
										
										final boolean success = FileUtils.copyFile(sourceFileName, finalFilenameString);
										
										// On failure an error toast is shown and any partial copy
										// is deleted.
										if ( !success )
										{
											Messenger.displayToast("upload_screen_error_could_not_save", 
											                       ErrorCode.FILE_COULD_NOT_BE_COPIED, rec);
											FileUtils.deleteFile(finalFilenameString);
										}
										
										// View updates and the dialog dismissal must run on the
										// main thread. destinationFileName changes only on
										// success, so a failed copy leaves it as it was.
										runOnUiThread(new Runnable()
										{
											public void run() 
											{
									    		if ( success ) 
									    		{
									    			destinationFileName = name;
									    			finalFileName.setText(name);
									    			finalFileName.setTextColor(Color.BLACK);
									    			finalFileName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
									    		}		
									    		dismissDialog(SAVING_PROGRESS);
									    		
									    		// saveFile runs only after a successful copy and
									    		// after the spinner is gone, because it may open the
									    		// upload question dialog.
									    		if ( success ) saveFile();
											}
										});
									}
									catch (Exception ex)
									{
										return;
									}
								} 
					        };
					        
					    	new Thread(r).start();
					    }
					    else
					    {
					    	saveFile();
					    }
				    }
		        });
		        
		        uploadButton = (Button) findViewById(R.id.upload_button);
		        uploadButton.setOnClickListener(new OnClickListener()
				{
			        public void onClick(View v) 
			        {
			        	// Only have an upload button for manually saved data
				        if ( recordedMediaItem != null ) 
				        {	
				        	// Uploads always read the copy in the record directory, not the
				        	// original source path.
				        	final File file = new File(Path.RECORD_DIRECTORY + "/" + destinationFileName);
										        
				    		// The UploadFile is built so the pool can be asked whether this file
				    		// is already uploading.
				    		final UploadFile uploadFile = new UploadFile(true, 
				    		                                       file,
				    		                                       destinationFileName, 
				                                                   title.getText().toString(),
				                                                   description.getText().toString(), 
				                                                   file.length(), 
				                                                   share.isChecked(),
				                                                   "forum_attachment",
				                                                   0);
				    		
				    		uploadFile.setCategory(category.getSelectedItemId() + "");

				    		// If the pool is already sending this file, the screen only watches it
				    		// through the progress dialog. Otherwise saveFile rewrites the record
				    		// and, for an item not yet uploaded, opens the upload question.
				    		if ( rec.filePool != null && rec.filePool.isUploading(uploadFile) )
				    		{
				    			requestedToLaunch = true;
				    			showDialog(UPLOAD_PROGRESS);
				    		}
				    		else // Doesn't exist in pool, so save it up
				    		{
				    			saveFile();
				    		}
				        }
				    }
				});
		        
		        titleText = (TextView) findViewById(R.id.title_text_value);
		        title = (EditText) findViewById(R.id.title_value);
		        // Every edit marks changes as unsaved and rechecks whether Save may be enabled.
		        title.addTextChangedListener(new TextWatcher(){
					public void afterTextChanged(Editable s) {
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start, int before, int count) {	
						savedChanges = false;
						checkSaveButton(s, null);
			        }
		        }); 
		        
		        descriptionText = (TextView) findViewById(R.id.description_text_value);
		        description = (EditText) findViewById(R.id.description_value);
		        description.addTextChangedListener(new TextWatcher(){
					public void afterTextChanged(Editable s) {
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start, int before, int count) {	
						savedChanges = false;
						checkSaveButton(null, s);
			        }
		        });
		        
		        // The same spinner view is fetched again below to attach the adapter.
		        category = (Spinner) findViewById(R.id.category_value);
		        
				// The adapter starts with no categories. onLoadFinished fills it when the loader
				// delivers.
				mAdapter = new MediaCategoryBaseAdapter(rec, null);						
				Spinner spinner = (Spinner) findViewById(R.id.category_value);
				spinner.setAdapter(mAdapter);

		        mCallbacks = this;
				// initLoader calls onCreateLoader when no loader with this id exists. It reuses
				// the existing one after recreation, and the result arrives in onLoadFinished.
				getSupportLoaderManager().initLoader(LOADER_ID, null, mCallbacks);
 
		        
		        shareText = (TextView) findViewById(R.id.share_text_value);
		        share = (CheckBox) findViewById(R.id.share_check_box);
		        // A toggle counts as an unsaved change. Both null arguments make checkSaveButton
		        // read the current text of both fields.
		        share.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		        {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						savedChanges = false;
						checkSaveButton(null, null);
					}
		        });
		        
		        // From the browser or a recording it's a new file; from the list it's an
		        // existing record, so its metadata is shown read-only and saving is disabled
		        if ( !callingActivity.equals("browser") )
		        {
		        	if ( callingActivity.equals("recording") ) 
			        {
		        		// A recording keeps its own file name but savedOnce stays false, so the
		        		// first Save still copies it into the record directory under a new name.
		        		destinationFileName = (new File(sourceFileName)).getName();
		        	} 
		        	else 
		        	{
		    			destinationFileName = (new File(sourceFileName)).getName();
		    			// Looks up the stored record by user and file name. If none is found, the
		    			// read-only fields stay blank and the upload button is not made visible.
		    			recordedMediaItem = rec.db.getUserMedia(PrefsUtils.getUserId(rec), destinationFileName);

		    			// Editors are hidden and the read-only text views are shown, so an
		    			// existing record cannot be edited here.
		    			saveButton.setVisibility(View.GONE);
		    			title.setVisibility(View.GONE);
		    			description.setVisibility(View.GONE);
		    			share.setVisibility(View.GONE);
		    			
		    			titleText.setVisibility(View.VISIBLE);
		    			descriptionText.setVisibility(View.VISIBLE);
		    			shareText.setVisibility(View.VISIBLE);	

		    			category.setEnabled(false);
		    			
		    			if ( recordedMediaItem != null )
		    			{
		    		        title.setText(recordedMediaItem.getTitle());
		    				titleText.setText(recordedMediaItem.getTitle());
		    		        description.setText(recordedMediaItem.getDescription());
		    				descriptionText.setText(recordedMediaItem.getDescription());
		    		        share.setChecked(recordedMediaItem.isShared());
		    		        shareText.setText(recordedMediaItem.isShared() ? rec.phrases.getPhrase("yes") : rec.phrases.getPhrase("no"));
		    		        // The upload button becomes visible only for a record not yet
		    		        // uploaded. Otherwise it keeps whatever visibility the layout gives
		    		        // it.
		    		        if ( recordedMediaItem.getServerID() == -1) 
		    		        {
		    		        	uploadButton.setVisibility(View.VISIBLE);
		    		        }
		    			}
		    			
		    			// These are set after the setText calls above, whose watchers clear
		    			// savedChanges, so the flags end up true for an existing record.
		    			savedOnce = true;
		    			savedChanges = true;
		        	}
		        }
		        
		        finalFileName = (TextView) findViewById(R.id.filename_value);
		        
		        // Image thumbnails are decoded in a background task. Any failure is ignored and
		        // the thumbnail just stays empty.
		        if ( sourceFileType.equals("image") )
				{
					try
					{
						ImageView imageView = (ImageView) findViewById(R.id.thumbnail);
						imageView.setVisibility(View.VISIBLE);
						BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				    	task.execute(new String[]{sourceFileName});
					}
					catch (Exception ex)
					{
					}
				}
		        
		        // Unsaved files show a grey italic placeholder until the copy succeeds and the
		        // save handler writes the real name in black.
		        if ( !savedOnce )
		        {
					finalFileName.setText(rec.phrases.getPhrase("upload_screen_file_not_saved"));
				    finalFileName.setTextColor(Color.GRAY);
				    finalFileName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		        }
		        else
		        {
		        	finalFileName.setText(destinationFileName);
		        }
		        
		        // Home-as-up and show-title
		        getSupportActionBar().setDisplayOptions(12, 12);
		        
		        i18n();
		        
		       // Caller mode saves straight away with whatever the fields hold, and saveFile then
		       // returns a result and finishes.
		       if (getIntent() != null && getIntent().getBooleanExtra("isActivity", false))
		        {
	
		        	saveFile();
		        	return;
		        } 
	        }
    	}
    	catch (Exception ex) { finish(); }
    }
    
    /**
     * Inner task that decodes the thumbnail at reduced size in two passes. The WeakReference lets
     * the ImageView be collected if the screen goes away before decoding ends.
     */
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data = "";

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        public Bitmap doInBackground(String... params) {
            // The path argument is only kept in data. Both decodes read the outer sourceFileName.
            data = params[0];
            
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFileName, options);

            // Calculate inSampleSize
            options.inSampleSize = FileUtils.calculateInSampleSize(options, 150, 150);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The second pass allocates pixels, using the sample size derived from the bounds for
            // a 150 by 150 target.
            return BitmapFactory.decodeFile(sourceFileName, options);
            
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The view may already be gone, and the decode may have returned null.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    
     
    /**
     * With the managed dialog API, the Activity calls this once per id and reuses the dialog until
     * removeDialog is called. Fields such as mProgress are therefore assigned only when a dialog
     * is first built.
     */
    @Override
    public Dialog onCreateDialog(int id) 
    {
    	if ( id == UPLOAD_FILE )
		{
    		mAlert = new AlertDialog.Builder(this)
        	.setTitle(rec.phrases.getPhrase("upload_media_dialog_title"))
            .setMessage(rec.phrases.getPhrase("upload_media_dialog_text"))
            .setPositiveButton(rec.phrases.getPhrase("yes"), 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) 
            	{
            	    // Yes builds the same UploadFile as the upload button, sets requestedToLaunch
            	    // so the upload events drive the progress dialog, and hands pool.addUpload to
            	    // rec.useTransferService.
            	    if ( recordedMediaItem != null )
            	    {	
            	    	final File file = new File(Path.RECORD_DIRECTORY + "/" + destinationFileName);
            	    	
			    		final UploadFile uploadFile = new UploadFile(true,
			    		                                             file,
			    		                                             destinationFileName, 
			                                                         title.getText().toString(),
			                                                         description.getText().toString(), 
			                                                         file.length(), 
			                                                         share.isChecked(),
			                                                         "forum_attachment",
			                                                         0);
			    		
			    		uploadFile.setCategory(category.getSelectedItemId() + "");

			    		requestedToLaunch = true; // Says we asked for this, so we know to show a dialog on success
				    	
				    	Runnable r = new Runnable()
				        {								
							public void run() 
							{
								rec.filePool.addUpload(uploadFile);
							}
				        };

				        rec.useTransferService(r);
            	    }	
            		return;	
            	}
            })
            .setNegativeButton(rec.phrases.getPhrase("no"), 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) 
            	{	
            		// No clears the flag, so later events for this file are ignored.
            		requestedToLaunch = false;
            		return;
            	} 
            })
            .create(); 
    		return mAlert;
		}
    	else if ( id == HAVE_NOT_SAVED_YET )
    	{	
    		// Yes resets both flags and closes the screen, discarding unsaved input. No keeps the
    		// screen open.
    		return new AlertDialog.Builder(this)
            .setTitle(rec.phrases.getPhrase("upload_screen_content_not_saved_dialog_title"))
            .setMessage(rec.phrases.getPhrase("upload_screen_content_not_saved_dialog_text"))
            .setPositiveButton(rec.phrases.getPhrase("yes"), 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) 
            	{
            		savedOnce = false; 
            		savedChanges = false;
            		finish();
            		return;
            	} 
            })
            .setNegativeButton(rec.phrases.getPhrase("no"), 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) 
            	{
            		return;
            	} 
            })
            .create();
    	}
    	else if ( id == HAVE_NOT_SAVED_CHANGES )
    	{	
    		// Same choice as the not-saved dialog, but shown when a saved file has later edits.
    		return new AlertDialog.Builder(this)
            .setTitle(rec.phrases.getPhrase("upload_screen_changes_not_saved_dialog_title"))
            .setMessage(rec.phrases.getPhrase("upload_screen_changes_not_saved_dialog_text"))
            .setPositiveButton(rec.phrases.getPhrase("yes"), 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) 
            	{
            		savedOnce = false; 
            		savedChanges = false;
            		finish();
            		return;
            	} 
            })
            .setNegativeButton(rec.phrases.getPhrase("no"), 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) 
            	{
            		return;
            	} 
            })
            .create();
    	}
    	else if ( id == UPLOAD_PROGRESS )
    	{
    		// This local shadows the field until it is copied into it below. The start event sets
    		// the maximum from the file size.
    		ProgressDialog mProgress = new ProgressDialog(this);
    		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	  	    mProgress.setMessage(rec.phrases.getPhrase("upload_screen_uploading_file"));
	  	    mProgress.setIndeterminate(false);
	  	    mProgress.setCancelable(true);
	  	    // Any dismissal clears requestedToLaunch, so later progress callbacks return early
	  	    // instead of reopening the dialog.
	  	    mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() 
	  	    {
	  	        public void onDismiss(DialogInterface dialog) 
	  	        {
	  	        	requestedToLaunch = false; // Dismiss the popup, stop doing this
	  	        }
	  	    });
	  	    // The positive button cancels the pool's current upload. The negative button only
	  	    // hides the dialog, so the upload continues.
	  	    mProgress.setButton(Dialog.BUTTON_POSITIVE, rec.phrases.getPhrase("cancel_upload"), 
	  	    		new DialogInterface.OnClickListener() {
	  	        public void onClick(DialogInterface dialog, int whichButton) 
	  	        {
	  	        	requestedToLaunch = false;
	  	        	
	  	        	if ( rec.filePool != null ) rec.filePool.cancelCurrentUpload();
	  	        	return;
	  	        } 
	  	    });	    
	  	   mProgress.setButton(Dialog.BUTTON_NEGATIVE, rec.phrases.getPhrase("hide_upload"), 
	  	    		new DialogInterface.OnClickListener() {
	  	        public void onClick(DialogInterface dialog, int whichButton) 
	  	        {
	  	        	requestedToLaunch = false; 
	  	        	// Just kill the screen, keep uploading
	  	        	removeDialog(UPLOAD_PROGRESS);
	  	        	return;
	  	        } 
	  	    });
	  	    
	  	   this.mProgress = mProgress; // Global
	  	   
	  	   return mProgress;
    	}
    	else if ( id == SAVING_PROGRESS)
    	{
    		// This dialog cannot be cancelled, and the worker thread dismisses it after the copy.
    		ProgressDialog mProgress = new ProgressDialog(this);
    		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  	    mProgress.setMessage(rec.phrases.getPhrase("upload_screen_saving_file"));
	  	    mProgress.setIndeterminate(true);
	  	    mProgress.setCancelable(false);
	  	   
	  	   return mProgress;
    	}
    	
    	// Unknown ids get no dialog.
    	return null;
    }
              
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// rec is fetched again here in case it is null when the screen resumes.
    	if ( rec == null ) rec = (ApplicationState)getApplication();
    	rec.setActiveActivity(this);
    	
		// Register with EventBus
		if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);    
    }
    
    @Override
    public synchronized void onPause() 
    {
        super.onPause();
        // Each pause unregisters and each resume registers again, so events arrive only while the
        // screen is in the foreground.
        EventBus.getDefault().unregister(this);
    	
        if ( this.isFinishing() )
        {
            // The active activity is cleared only when the screen is really closing, not on a
            // temporary pause.
            rec.resetActiveActivity(this);	
        }	
    }

    
    /**
     * EventBus Handler - used to receive events when file uploads fail or succeed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFileUploadHandler(ApplicationUploadEvent event)
    {
    	// Nothing can match before an item exists, and rec is null before setup.
    	if ( rec == null || recordedMediaItem == null)
    		return; // We asked to be killed, nothing to do
    	
    	try
    	{
	    	final int action = event.getAction();
	    	final UploadFile uploadFile = event.getUploadFile();

	    	// Only events for this screen's own file name, and only while an upload was requested
	    	// here, are handled.
	    	if ( !requestedToLaunch || !uploadFile.getName().equals(recordedMediaItem.getFileName())) 
	    		return;
	    	
			if (action == 0) 
			{
				// showDialog builds the dialog on first use and assigns mProgress, so the calls
				// below have a dialog to update. Progress restarts at 0 with the file size as the
				// maximum.
				showDialog(UPLOAD_PROGRESS);
				mProgress.setMax((int)uploadFile.getSize());
				mProgress.setProgress(0);
			} 
			else if (action == 3) 
			{
				// This branch hides the upload button, closes the progress dialog if it is showing
				// and shows a success toast.
				uploadButton.setVisibility(View.GONE);
				
				if ( mProgress != null && mProgress.isShowing() ) dismissDialog(UPLOAD_PROGRESS);
				if ( requestedToLaunch )
                	Messenger.displayToastString("File upload was successful", rec);
			}
			else if ( action == 5 )
			{		
				if ( mProgress != null && mProgress.isShowing() ) dismissDialog(UPLOAD_PROGRESS);
			}
			else if ( action == 2 )
			{
				// This branch shows a failure toast and leaves the progress dialog and upload
				// button as they are.
				Messenger.displayToast("file_upload_failed", rec);
			}
			else if ( action == 4 )
			{				
				// This branch hides the upload button, closes any progress dialog and reports a
				// permanent failure.
				uploadButton.setVisibility(View.GONE);
				if ( mProgress != null && mProgress.isShowing() ) dismissDialog(UPLOAD_PROGRESS);
				Messenger.displayToast("file_upload_permanently_failed", rec);
			}
    	} 
    	catch(Exception ex)
    	{
    		return;
    	}
    }
    
    /**
     * Updates the upload progress dialog for this screen's upload
     */
    public synchronized void onFileUploadProgress(int bytesTransferred, int filesTransferred, UploadFile uploadFile)
    {
    	if ( rec == null || recordedMediaItem == null)
    		return; // We asked to be killed, nothing to do
    	
    	try
    	{
    		if ( !requestedToLaunch || !uploadFile.getName().equals(recordedMediaItem.getFileName())) 
	    		return;
    		
	    	// Builds or shows the dialog if progress arrives before the start event opened it.
	    	if ( mProgress == null || !mProgress.isShowing() ) showDialog(UPLOAD_PROGRESS);
	    	
	    	mProgress.setMax((int)uploadFile.getSize());
	    	mProgress.setProgress(bytesTransferred);	    	
	    			
	    	// When filesTransferred is 2, the dialog message changes to the "file_uploading"
	    	// phrase.
	    	if ( filesTransferred == 2 )
	    	{
	    		mProgress.setMessage(rec.phrases.getPhrase("file_uploading"));	
	    	}
    	}
    	catch(Exception ex)
    	{
    		return;
    	}
    } 
    
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = false;
    	
        // The back key is always consumed here, because returning true stops the default finish.
        // The last branch resets both flags before closing. Other keys return false.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
			if ( !savedOnce ) 
			{
				ret = true;
				showDialog(HAVE_NOT_SAVED_YET);
			} 
			else if ( !savedChanges )
			{
				ret = true;
				showDialog(HAVE_NOT_SAVED_CHANGES);
			}
			else
			{
				ret = true;
				savedOnce = false;
				savedChanges = false;
				finish(); // Goes back, closes now
			}
        }
        return ret;
    }

	/**
	 * Neither state nor language updates change this screen.
	 */
	@Override
	public void onStateUpdate(int updateType, Bundle loginHash) {}

	@Override
	public synchronized void onLanguageUpdate() {}

	@Override
	public synchronized void onValidationUpdate(int action, String errorMsg) 
	{
		// Validation results are passed to ValidationUtils once the application object is set; any
		// exception is swallowed.
		if ( rec == null ) return;
		
    	try
    	{
    		ValidationUtils.processActivityValidationRequest(this, action, errorMsg, rec);
    	}
    	catch(Exception ex)
    	{
    		return;
    	}
	}
    
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean ret = false;
    	
        if (item.getItemId() == android.R.id.home )
        {
        	// The home button runs goHome, except when the intent names "ShortcutFragment". In
        	// that case the press is consumed and nothing happens.
        	if ( getIntent() == null ||
        			!getIntent().hasExtra("fragment") ||
        			!getIntent().getStringExtra("fragment").equals("ShortcutFragment") ) 
        	{
        		goHome();
        	}
        	
            ret = true;
        }
        else
        {
        	ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }


    //  onSaveInstanceState & onRestoreInstanceState
    //============================================================
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Only these values survive recreation; everything else is rebuilt by onCreate from
        // the intent.
        outState.putBoolean("saveButtonEnabled", saveButton.isEnabled());
        outState.putCharSequence("finalFilenameText", finalFileName.getText());
        outState.putBoolean("savedChanges", savedChanges);
        outState.putBoolean("savedOnce", savedOnce);
        // The destination name is kept so onRestoreInstanceState can reload the database record.
        outState.putString("destinationFileName", destinationFileName);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // This runs after onCreate, so the saved values replace those that onCreate derived from
        // the intent.
        super.onRestoreInstanceState(savedInstanceState);
        
        if ( savedInstanceState != null )
        {
	        saveButton.setEnabled(savedInstanceState.getBoolean("saveButtonEnabled"));
	        finalFileName.setText(savedInstanceState.getCharSequence("finalFilenameText"));     
	        savedChanges = savedInstanceState.getBoolean("savedChanges");
	        // If the key is missing, the value onCreate set is kept.
	        savedOnce = savedInstanceState.getBoolean("savedOnce", savedOnce);
	        if ( savedInstanceState.getString("destinationFileName") != null )
	        	destinationFileName = savedInstanceState.getString("destinationFileName");
	        // A saved new file whose item existed only in memory is reloaded from the database by
	        // its name.
	        if ( savedOnce && recordedMediaItem == null && destinationFileName != null )
	        	recordedMediaItem = rec.db.getUserMedia(PrefsUtils.getUserId(rec), destinationFileName);
        }
    }

	@Override
	public Loader<ArrayList<MediaCategory>> onCreateLoader(int id, Bundle args) {
		// The loader reads categories through rec.db, so rec must be set before initLoader runs.
		return new MediaCategoryLoader(this, rec);
	}


	@Override
	public void onLoadFinished(Loader<ArrayList<MediaCategory>> loader,
			ArrayList<MediaCategory> data) {
        // A non-empty list is copied before the blank entry with id -1 is inserted first, so the
        // loader's cached list is not changed. For example, three categories become four spinner
        // entries with the blank one at position 0. An empty list hides both the category label
        // and the spinner.
        if ( data.size() > 0 ) 
        {
        	data = new ArrayList<MediaCategory>(data);
        	data.add(0, new MediaCategory(-1, "", "", ""));
        	
    		if (findViewById(R.id.category) != null )
    		{
    			findViewById(R.id.category).setVisibility(View.VISIBLE);
    		}
    		
    		if (category != null )
    		{
    			category.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
    		if (findViewById(R.id.category) != null )
    		{
    			findViewById(R.id.category).setVisibility(View.GONE);
    		}
    		
    		if (category != null )
    		{
    			category.setVisibility(View.GONE);
        	}
        }
		
        mAdapter.setCategories(data);
        mAdapter.notifyDataSetChanged();
        
        // Selects the stored category. The stored id string is parsed and compared with each
        // entry. Example: a stored "7" matching the entry at index 2, just after the blank,
        // selects position 2. An empty stored category skips this step.
        if ( recordedMediaItem != null && recordedMediaItem.getCategory().length() > 0 )
        {
	        for( MediaCategory cat : data )
	        {
	        	if ( cat.getId() == Integer.parseInt(recordedMediaItem.getCategory()) )
	        	{
	        		category.setSelection(data.indexOf(cat));
	        	}
	        }
        }
	}


	/**
	 * The adapter keeps the last list it was given.
	 */
	@Override
	public void onLoaderReset(Loader<ArrayList<MediaCategory>> loader) {
	}
}
