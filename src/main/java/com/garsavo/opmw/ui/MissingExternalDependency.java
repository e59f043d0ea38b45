/*
 * Shown when no installed app can open a file, it reads the file path and MIME type from the
 * launching intent on each resume and tries to recover. For a PDF it shows a launch button if the
 * type check finds a handler. Otherwise it opens a store page and, when that page returns, retries
 * viewing the file. Any other type shows a final-failure dialog and finishes. The request codes
 * link these asynchronous steps in onActivityResult, and the activity registers itself as active
 * on create and resume and unregisters only when finishing.
 */
package com.garsavo.opmw.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

/**
 * Displays a message indicating that an external app needed to open a file
 * is missing.
 */
public class MissingExternalDependency extends OnPointFragmentActivity implements ApplicationEventListener {
	 
	// CONSTANTS
	
	private static final String LOG_TAG = "MissingExternalDependency";
	private static final boolean DBG = false;
	
	// Request codes
	private static final int INSTALLED_REQUIRED_APP = 1;
	/**
	 * Returning from a viewer started with this code ends the activity, while code 1 marks the
	 * return from the store page.
	 */
	private static final int LAUNCH_FILE_SECOND_ATTEMPT = 2;
	
	// INSTANCE VARIABLES

	private ApplicationState rec;
	
	private Animation animation;
	
	/**
	 * Stays false until the first onResume, so the title is applied again only on later resumes.
	 */
	private boolean started = false;
	
	/**
	 * These defaults are used when the intent lacks either extra; with text/html, resume goes
	 * straight to the failure dialog.
	 */
	private String filepath = "";
	private String mime = "text/html";
	
    // API
	
	@Override
	public void onStateUpdate(int state, Bundle data) {
	}
	
	@Override
	public synchronized void onLanguageUpdate() {
		if (this.rec == null) {
			return;
		}

		try {
			i18n();
		} catch (Exception e) {}
	}
	
	@Override
	public synchronized void onValidationUpdate(int type, String message) {
		if (this.rec == null) {
			return;
		}
		try {
			ValidationUtils.processActivityValidationRequest(this, type, message, this.rec);
		} catch (Exception e) {}
	}
	
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.rec = (ApplicationState) getApplication();
		rec.setActiveActivity(this);
		setContentView(R.layout.missingapp);
		i18n();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
	    // Routes the one-argument form to the two-argument one, so both build the dialog through
	    // SessionUtils.
	    return onCreateDialog(id, null);
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		return SessionUtils.getSessionDialog(id, args, this.rec);
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();
		// Only a finishing activity gives up its active slot.
		if (isFinishing()) {
			rec.resetActiveActivity(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INSTALLED_REQUIRED_APP) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The retry uses application/pdf instead of the stored mime, because only the PDF
			// branch starts the install step, and it parses filepath as is, not in the
			// content-provider form used for the type check.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.setDataAndType(Uri.parse(filepath), "application/pdf");
	        try {
	            startActivityForResult(intent, LAUNCH_FILE_SECOND_ATTEMPT);
	        } catch (ActivityNotFoundException e) {
	    		showDialog(DialogID.FINAL_FAILURE_TO_LAUNCH_FILE);
	    		// RESULT_OK is set even on this final failure, before finishing.
	    		setResult(RESULT_OK);
	    		finish();
	        }
		} else if (requestCode == LAUNCH_FILE_SECOND_ATTEMPT) {
			finish();
		}
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		try {
			if (this.rec == null) {
				this.rec = (ApplicationState) getApplication();
			}
			rec.setActiveActivity(this);
			if (started == true) {
				i18n();
			}
			started = true;

			Intent intent = getIntent();
			// Both extras must be present; with only one of them, the earlier values stay in use.
			if (intent.hasExtra("com.garsavo.opmw.filename") && intent.hasExtra("com.garsavo.opmw.mime")) {
				filepath = getIntent().getStringExtra("com.garsavo.opmw.filename");
				mime = getIntent().getStringExtra("com.garsavo.opmw.mime");
			}
			
			if (mime.equals("application/pdf")) {
				// The handler check builds its Uri from the content-provider prefix plus filepath.
				if (TypeUtils.supportsType("application/pdf", Uri.parse(Path.CONTENT_PROVIDER_PREFIX + filepath), this.rec)) {
					findViewById(R.id.launch).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.launch)).setText(rec.phrases.getPhrase("button_start_resume"));
				} else {
			        String url = "https://play.google.com/store/apps/details?id=com.adobe.reader";
			        Intent install = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			        try {
			            // If no app can open the store link, the flow ends with the final-failure
			            // dialog.
			            startActivityForResult(install, INSTALLED_REQUIRED_APP);
			        } catch (ActivityNotFoundException e) {
			    		showDialog(DialogID.FINAL_FAILURE_TO_LAUNCH_FILE);
			    		setResult(RESULT_OK);
			    		finish();
			        }
				}
			} else {
	    		showDialog(DialogID.FINAL_FAILURE_TO_LAUNCH_FILE);
	    		finish();
			}
			((TextView) findViewById(R.id.mime)).setText(mime);
		} catch (Exception e) {}
	}
	
	// CONSTRUCTORS
	
	public MissingExternalDependency() {
		super();
	}
	
	// INSTANCE METHODS

	private void i18n() {
		setTitle(rec.phrases.getPhrase("failed_to_get_dependency_title"));
		((TextView) findViewById(R.id.title)).setText(rec.phrases.getPhrase("failed_to_get_dependency"));
	}
	
	/**
	 * Handles the launch button by retrying the file with the stored mime; the result returns as
	 * LAUNCH_FILE_SECOND_ATTEMPT, which finishes the activity.
	 */
	public void launchAgain(View view) {
		try {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.setDataAndType(Uri.parse(filepath), mime);
	        startActivityForResult(intent, LAUNCH_FILE_SECOND_ATTEMPT);
		} catch (Exception e) {}
	}
	
}
