/*
 * Shows a course in a WebView, loaded from a content-provider path given in the starting intent,
 * and records viewing time through TimeUtils between resume and pause. onCreate checks for three
 * required extras, configures the WebView, starts the load and installs a client. That client
 * tracks page progress in pageStarted, pageLoaded and pageUrl, and routes clicked links. Cellcast
 * links go to IntentUtils and may close the screen; links to files with a known MIME type inside
 * the content directory open in another app. Static accessors expose the instance fields to the
 * anonymous callbacks.
 */
package com.garsavo.opmw.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

public class PlayCourseScreen extends OnPointFragmentActivity implements ApplicationEventListener {

	private static final boolean DBG = false;
	private static final String LOG_TAG = "PlayCourseScreen";

	private WebView browser = null;
	private FragmentActivity activity;
	/**
	 * Set together by onPageStarted and cleared by onPageFinished, so a page counts as loaded only
	 * after it both started and finished.
	 */
	private boolean pageStarted = false;
	private boolean pageLoaded = false ;
	private String pageUrl = "";
	private ApplicationState rec;
	TimeUtils timeUtils;
	/**
	 * Stays false until the first onResume completes, so the first resume skips re-applying texts
	 * that onCreate already set up.
	 */
	private boolean started = false;



	private void i18n()
	{

		setTitle(rec.phrases.getPhrase("view_content"));

	}

	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		rec = ((ApplicationState)getApplication());
		rec.setActiveActivity(this);
		this.activity = this;
		Intent i = getIntent();
		// All three extras are required; without them the user gets a toast and the screen
		// finishes before any WebView or timer exists.
		if (i.hasExtra("com.garsavo.opmw.courseurl")  && i.hasExtra("com.garsavo.opmw.id")  &&  i.hasExtra("com.garsavo.opmw.type"))   {
           String coursePath = getIntent().getStringExtra("com.garsavo.opmw.courseurl");
           int nuggetId = getIntent().getIntExtra("com.garsavo.opmw.id", 0);
           String nuggetType = getIntent().getStringExtra("com.garsavo.opmw.type");


           // Without the "col" extra a custom title is requested, which must happen before
           // setContentView, and the title bar is filled in afterwards.
           if (!getIntent().hasExtra("col")) {
        	   
			if (!ActivityHelper.isHoneycomb()) {
            this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			} 
           }
           setContentView(R.layout.playcourse);
           
           if (!getIntent().hasExtra("col")) {
        	   
        	   SessionUtils.setupTitleBar(this, rec, true);
        	   
           }
           
          
           
			browser = (WebView) findViewById(R.id.coursebrowser);
			
			browser.getSettings().setJavaScriptEnabled(true);
	        browser.getSettings().setDomStorageEnabled(true);
	        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        browser.getSettings().setSupportZoom(true);
	        browser.getSettings().setBuiltInZoomControls(true);
			browser.getSettings().setLoadsImagesAutomatically(true);

			browser.getSettings().setAllowFileAccess(true);
			browser.getSettings().setLoadWithOverviewMode(true);
			browser.getSettings().setUseWideViewPort(true);
			browser.getSettings().setUserAgentString("Mozilla/5.0 - mobile android webkit compatible - "+rec.connector.getUserAgent());
			// Created only on the valid-extras path, yet onPause and onResume call it without a
			// null check.
			timeUtils = new TimeUtils(rec,nuggetId,nuggetType);
			try {
				browser.loadUrl(Path.CONTENT_PROVIDER_PREFIX + coursePath);
				Logger.log(LOG_TAG, "we need path " + (Path.CONTENT_PROVIDER_PREFIX + "/" + coursePath));
			} catch (Exception ex) {
			}
			browser.setWebViewClient(new WebViewClient() {
				public void onLoadResource(WebView view, String url){
					// Before any page has started or finished, loading an .html or .htm resource
					// clears whatever the view still shows.
					if(!pageStarted && !pageLoaded) {
						if (url.endsWith(".html") || url.endsWith(".htm")) {
							view.clearView();
						}
					}
				}

				public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Flags reset only when the finished URL equals the one that started; for
						// example, if A starts and a finish arrives for B, pageStarted stays true
						// until A finishes.
						if(pageStarted && url.equals(pageUrl)) {
	                		pageStarted = false;
	                		pageLoaded = true;
							pageUrl = "";
						}
					}

				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Logger.log(LOG_TAG, "starting a new page");
					pageStarted = true;
					pageLoaded = false;
					pageUrl = url;
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Logger.log(LOG_TAG, "Url is " + url);

					if (url.startsWith("cellcast://")) {
						// cellcast links are handled inside the app
						ArrayList<String> myArray;

						// The helper returns a list, and a first entry containing "exitcourse"
						// closes the screen. Returning true in every cellcast case keeps the
						// WebView from trying to load the custom scheme itself.
						myArray = IntentUtils.handleCellCastProtocolLinks(Uri.parse(url), getRec(PlayCourseScreen.this), getActivity(PlayCourseScreen.this));
						if (myArray.size() > 0 && myArray.get(0).contains("exitcourse")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});

						}
						return true;

					} else {
						// An empty MIME type means the WebView loads the URL normally; otherwise
						// the file is handed to an external viewer.
						String extension = FileUtils.getFileExtension(url,false);

						String mimeType = TypeUtils.getMimeType(extension);

						if (!mimeType.equals("")) {
							int i = url.lastIndexOf(Path.CONTENT_DIRECTORY);
							if (i < 0) {
								return false;
							}
							Intent videoIntent = new Intent(Intent.ACTION_VIEW);
							String tempPath = url.substring(i);
							videoIntent.setDataAndType(Uri.parse("file://" + tempPath), mimeType);
							try {
								// If no app can view the type, the exception is ignored and true
								// is still returned, so nothing is loaded.
								startActivity(videoIntent);
							} catch (ActivityNotFoundException ex) {

							}
							return true;
						}
						return false;
					}
				}


			});
					

				
			} else {
			   Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED,rec);
			   finish();
		   }
	
		}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.course_menu, menu);
	        menu.findItem(R.id.close_course).setTitle(rec.phrases.getPhrase("course_exit"));

	        return true;
	    }
	
	/**
	 * These static getters and setters let the anonymous listeners read and change this instance's
	 * fields.
	 */
	public static FragmentActivity getActivity(PlayCourseScreen instance) {
		return instance.activity;
	}

	public static WebView getBrowser(PlayCourseScreen instance) {
		return instance.browser;
	}
	public static boolean isPageLoaded(PlayCourseScreen instance) {
		return instance.pageLoaded;
	}

	public static boolean isPageStarted(PlayCourseScreen instance) {
		return instance.pageStarted;
	}

	public static String getPageUrl(PlayCourseScreen instance) {
		return instance.pageUrl;
	}
	public static ApplicationState getRec(PlayCourseScreen instance) {
		return instance.rec;
	}

	public static void setPageLoaded(PlayCourseScreen instance, boolean value) {
		instance.pageLoaded = value;
	}

	public static void setPageStarted(PlayCourseScreen instance, boolean value) {
		instance.pageStarted = value;
	}

	public static void setPageUrl(PlayCourseScreen instance, String url) {
		instance.pageUrl = url;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first navigates within the WebView's history and only falls through to the default
	    // key handling when there is no history.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (browser.canGoBack())) {
	    	String before = browser.getUrl();
	    	browser.goBack();
	    	// If the page is still the same shortly after going back, close the screen.
	    	new Handler().postDelayed(new Runnable() {

	    	    public void run() {
	    	    	// After 150 ms the URL is compared with the one before going back; if it has
	    	    	// not changed, the screen finishes.
	    	    	if (getBrowser(PlayCourseScreen.this).getUrl().equals(before)) {
	    	    		finish();
	    	    	}
	    	    }
	    	}, 150);
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId()) {
		// Any other item is ignored, but true is returned for every item, so selection is always
		// treated as handled.
		case R.id.close_course:
			finish();
		}
		return true;
	}

	@Override
	public void onStateUpdate(int messageType, Bundle data) {

	}

	@Override
	public synchronized void onValidationUpdate(int type, String message) {
		// Validation requests are passed to ValidationUtils, and any exception it throws is
		// discarded.
		if (rec==null) {
	        return;
		}

		try {

			ValidationUtils.processActivityValidationRequest(this,type,message,rec);



		} catch (Exception e) {

		}


	}

	public void setTitle(CharSequence title) {
		SessionUtils.setTitle(this, title);

	}

	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) {
			return;
		}
		try {
			// Failures while re-applying the title are swallowed so a language change cannot crash
			// the screen.
			i18n();
		} catch (Exception ex) {

		}
	}

	public void onThumbnailDownload(String filePath, int nuggetId) {

	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// Each pause ends a timing span that the matching onResume reopens.
		timeUtils.recordEndTime();

		// Only when the activity is really finishing is it unregistered as active and its WebView
		// destroyed; an ordinary pause keeps both.
		if (this.isFinishing()) {

			rec.resetActiveActivity(this);

			try {
				if (browser != null) {
					browser.destroy();
				}
			} catch (Exception ex) {

			}

		}

	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// rec is fetched again if it is missing, then this screen is registered as the active
		// activity again.
		if (rec == null) {
			rec=((ApplicationState)getApplication());
		}
		rec.setActiveActivity(this);
		timeUtils.recordStartTime();
		// refresh the texts only on resumes after the first one
		if (started) {
			i18n();

		}
		started = true;
	}
	

    			
}
