/*
 * Displays HTML or other text passed in through intent extras inside a WebView with JavaScript
 * enabled, and can offer a menu item that opens a link extra in another app. onCreate requires
 * both the text and mime extras; without them it shows an error toast and finishes. The back key
 * steps through the WebView history before leaving, and the up button closes the screen. Like the
 * status screen, it registers as the active activity and updates its title on language changes and
 * on later resumes.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.ValidationUtils;

/**
 * The DisplayHTMLScreen class displays HTML passed to it in the intent
 * in an embedded WebView.
 *
 */

public class DisplayHTMLScreen extends OnPointFragmentActivity implements ApplicationEventListener{
	
	/**
	 * Restored in onResume if null; the listener callbacks return early while it is null.
	 */
	private ApplicationState rec; // container for miscellaneous information 
	
	private WebView browser; // displays the HTML to the user
	
	
	private static final String LOG_TAG = DisplayHTMLScreen.class.getSimpleName();	

	private static final boolean DBG=false;
	
	private boolean started = false;
	
	private void i18n(){
		setTitle(rec.phrases.getPhrase("view_content"));
	}	
	
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retrieve instance variables
		rec = (ApplicationState)getApplication();
		rec.setActiveActivity(this);
		
		// retrieve intent
		Intent intent = getIntent();
		// Both extras must be present; the layout and WebView are set up only in this branch, so
		// browser stays null when the activity finishes below.
		if(intent.hasExtra("com.garsavo.opmw.text") && intent.hasExtra("com.garsavo.opmw.mime")){
			String text = intent.getStringExtra("com.garsavo.opmw.text");
			String mimetype = intent.getStringExtra("com.garsavo.opmw.mime");			
			// set content view
			setContentView(R.layout.playcourse);
			browser = (WebView)findViewById(R.id.coursebrowser);
			// enable jScript
			browser.getSettings().setJavaScriptEnabled(true);

			// load up HTML!
			try{
				// A null base URL is passed, and an empty mime type falls back to text/html; any
				// exception while loading is ignored, which leaves the view blank.
				browser.loadDataWithBaseURL(null, text, mimetype.length()==0?"text/html":mimetype, "UTF-8", null);
			} catch (Exception e){
			}
			// show home-as-up and title
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			// set titles
			i18n();
		}else{
			//something went wrong.  Close activity
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);				
			finish();
		}					
	}	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu exists only when the intent carries a link extra; returning false shows no menu
		// at all.
		if(getIntent().hasExtra("com.garsavo.opmw.link")){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.html_menu, menu); //xml file containing menu stuff
			MenuItem item = menu.findItem(R.id.view);
			item.setTitle(rec.phrases.getPhrase("view_link"));
			return true;
		}else{
			return false;
		}			
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes to the previous page while the WebView has history; otherwise the default back
	    // handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
	    	browser.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see com.garsavo.opmw.connection.ApplicationEventListener#onLanguageUpdate()
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		//check null in case app is closing
		if(rec == null)
			return;
		try{
			i18n();
		}catch(Exception ee){}
	}

	/* (non-Javadoc)
	 * @see com.garsavo.opmw.connection.ApplicationEventListener#onStateUpdate(int, android.os.Bundle)
	 */
	@Override
	public void onStateUpdate(int what, Bundle data) {
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The link extra is parsed as a URI and opened with ACTION_VIEW, so the system chooses the
		// app that handles it.
		if (id == R.id.view && getIntent().hasExtra("com.garsavo.opmw.link")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getIntent().getStringExtra("com.garsavo.opmw.link")));
			startActivity(intent);
		}else if (id == android.R.id.home) {
			this.finish();
		}
		return true;
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();
		// The active activity is cleared only when the screen is finishing.
		if(isFinishing()){
			rec.resetActiveActivity(this);
		}		
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// check null in case process was killed
		if(rec == null)
			rec = (ApplicationState)getApplication();
		rec.setActiveActivity(this);
		// The first resume is skipped because onCreate has already set the title.
		if(started){
			i18n();
		}		
		started = true;
	}
	
	@Override
	public synchronized void onValidationUpdate(int arg, String arg1) {
		if(rec == null)
			return;
		try{
			// Validation requests are handed to ValidationUtils, and any exception is dropped.
			ValidationUtils.processActivityValidationRequest(this, arg, arg1, rec);
		}catch(Exception ee){}
	}

	public void onThumbnailDownload(String localFile, int type) {
	}

}
