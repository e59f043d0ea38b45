package com.garsavo.opmw.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class GameFragment extends OnPointFragment implements ApplicationEventListener, AssignmentDownloadProgressListener {
	private static final boolean DBG = false;
	private static final String LOG_TAG = "GameFragment";
	/**
	 * Application state, taken from the activity's Application in onActivityCreated or onResume;
	 * the i18n and menu methods read phrases from it, so they need it set first.
	 */
	private ApplicationState rec;
	private boolean mDualPane = false;
	private boolean started = false;
	private View view;
	private String gameUrl = "";
	private Animation animation;
	private WebView browser;
	/**
	 * Written by onPageStarted on the UI thread and read by shouldInterceptRequest, which WebView
	 * calls on a background thread; volatile makes the newest page URL visible there.
	 */
	private volatile String pageUrl;
	
	public static WebView getBrowser(GameFragment game){
		return game.browser;
	}
	public static ApplicationState getAppState(GameFragment game){
		return game.rec;
	}
	
	private boolean isGameOrigin(String url) {
		if (url == null || gameUrl == null) return false;
		Uri page = Uri.parse(url);
		Uri game = Uri.parse(gameUrl);
		return sameIgnoreCase(page.getScheme(), game.getScheme())
				&& sameIgnoreCase(page.getHost(), game.getHost())
				&& page.getPort() == game.getPort();
	}
	
	/**
	 * Two nulls count as equal, and a null never equals a non-null.
	 */
	private static boolean sameIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
		
	/**
	 * Shows the loading text and fills the splash labels from the current phrases; the version
	 * label's phrase is a format string that takes the version number.
	 */
	private void i18n() {
		TextView loadingText = (TextView) view.findViewById(R.id.loading_wait);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(rec.phrases.getPhrase("loading_wait"));
		((TextView) view.findViewById(R.id.app_version)).setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec)));
		((TextView) view.findViewById(R.id.powered)).setText(rec.phrases.getPhrase("app_powered_by_onpoint"));
	}
	/**
	 * @param args arguments for the new fragment; an empty Bundle is used when null
	 */
	public static GameFragment newInstance(Bundle args) {
		GameFragment f = new GameFragment();
		if (args != null){
			f.setArguments(args);
		} else {
			f.setArguments(new Bundle());
		}
		return f;
	}

	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Obtain Application Record
		if (rec == null) rec = ((ApplicationState) getActivity().getApplication());
		
		//check if there is game info available
    	Bundle bundle = getArguments();
    	// Without the game URL argument there is nothing to show, so the fragment toasts an error,
    	// pops itself and returns before the browser is set up, leaving browser null.
    	if (bundle != null && bundle.containsKey("com.garsavo.opmw.gameurl")){
    		gameUrl = bundle.getString("com.garsavo.opmw.gameurl");
    		if (gameUrl == null) gameUrl = "";
    	} else {
    		Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
    		getFragmentManager().popBackStack();
    		return;
    	}
    	
    	LinearLayout hide = (LinearLayout) view.findViewById(R.id.splash_layout);
    	hide.setVisibility(View.GONE);
    	
    	browser = (WebView) getView().findViewById(R.id.coursebrowser);
    	browser.setOnTouchListener(null);
    	browser.getSettings().setJavaScriptEnabled(true);
    	browser.getSettings().setDomStorageEnabled(true);
    	browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	browser.getSettings().setLoadsImagesAutomatically(true);
    	browser.getSettings().setAllowFileAccess(true);
    	browser.getSettings().setLoadWithOverviewMode(true);
    	browser.getSettings().setUseWideViewPort(true);
    	browser.getSettings().setUserAgentString(rec.connector.getUserAgent());
    	
    	// The task's onPostExecute is posted to the main thread, which is busy running this
    	// method, so the WebViewClient below is already installed when the URL is loaded.
    	new LoadShortcutTask().execute(gameUrl);
    	
    	browser.setWebViewClient(new WebViewClient(){
    		@Override
    		@TargetApi(11)
    		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    			Logger.log(LOG_TAG, "Intercepting: "+url);
    			// The sync endpoint is answered in-process with the sync object serialised as
    			// JSON, and only when the page that issued the request comes from the game's
    			// origin; any other request goes through the default path.
    			if (url.startsWith("cellcast://ajax/sync2") && isGameOrigin(pageUrl)){    				
    				ByteArrayInputStream stream = 
    						new ByteArrayInputStream(
    								SyncUtils.getSyncObject(getAppState(GameFragment.this), null, new ValueHolder<Integer>(0)).toString().getBytes());
    				return new WebResourceResponse("text/json", "utf-8", stream); 
    			} else {
    				return super.shouldInterceptRequest(view, url);
    			}
    		}
    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			pageUrl = url;
    			super.onPageStarted(view, url, favicon);
    			com.google.android.datatransport.runtime.SharedHelpers.logJoined("starting a new page: ", url, LOG_TAG);
    		}
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
    		@Override
    		public void onLoadResource(WebView view, String url) {}
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			super.onPageFinished(view, url);
    			getActivity().setTitle(view.getTitle());
    		}
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			Logger.log(LOG_TAG, "Url is "+url);
    			// App protocol links are handed to IntentUtils and never loaded by the WebView,
    			// since true is returned whatever the handler yields.
    			if (url.startsWith("cellcast://")){
    				ArrayList<String> results = IntentUtils.handleCellCastProtocolLinks(Uri.parse(url), rec, getActivity());
    				if (results.size() > 0){
    					String action = results.get(0);
    					if (action.contains("exitcourse")){
    						
    					}
    				}
    				return true;
    			} else {
    				String ext = FileUtils.getFileExtension(url, false);
    				String type = TypeUtils.getMimeType(ext);
    				if (!type.equals("")){ //if the file extension is found for this link, open media in app
    					int lastIndex = url.lastIndexOf(Path.CONTENT_DIRECTORY);    				
    					if (lastIndex < 0) return false;
    					Intent open = new Intent(Intent.ACTION_VIEW);
    					open.setDataAndType(Uri.parse("file://"+url.substring(lastIndex)), type);	
    					try {
    						startActivity(open);
    					} catch (ActivityNotFoundException e){    						
    					}
    					// Returned even when no activity can view the file, so the WebView does
    					// not navigate to it.
    					return true;
    				} else {
    					return false;
    				}    					    				
    			}    			
    		}
    	});
    	
    	this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		try {
			// browser is still null when onActivityCreated returned early for a missing game URL.
			if (browser != null) browser.destroy();
		} catch (Exception ignore) {}
		super.onDestroy();
	}
	
	@Override
	public void onAssignmentFileDownloadPrioritized(AssignmentDownload download) {}
	@Override
	public synchronized void onAssignmentFileDownloadProgress(int progress, String assignmentType, int assignmentId, int state) {}
	@Override
	public void onAssignmentFileDownloadRemoved(AssignmentDownload download) {}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu);
		menu.findItem(R.id.preferences).setTitle(rec.phrases.getPhrase("preferences"));
		menu.findItem(R.id.login).setTitle(rec.phrases.getPhrase("login"));
		menu.findItem(R.id.syncnow).setTitle(rec.phrases.getPhrase("sync"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.shortcut_screen,null);
		started = false;
		
		return view;
	}	

	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) return;		
		try {
			i18n();
		} catch (Exception e){}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		if (item.getItemId() == R.id.preferences) {
			Intent i = new Intent(getActivity(), Preferences.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
		} else if (item.getItemId() == R.id.syncnow) {
			SyncUtils.sync(rec, true);
		} else if (item.getItemId() == R.id.login) {
			Intent i = new Intent(getActivity(), LoginScreen.class);
			i.putExtra("com.garsavo.opmw.settings", true);
			startActivity(i);
		}
		// Every item counts as consumed, including ids not matched above.
		return true;
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();
		// show the left hand pane again
		View leftPane = getActivity().findViewById(R.id.leftpane);
		if (getFragmentManager().findFragmentById(R.id.leftpane) != null && leftPane != null){
			getFragmentManager().beginTransaction().show(getFragmentManager().findFragmentById(R.id.leftpane)).commit();
		}
		if (leftPane != null){
			leftPane.setVisibility(View.VISIBLE);
		}		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.preferences).setTitle(rec.phrases.getPhrase("preferences"));
		menu.findItem(R.id.login).setTitle(rec.phrases.getPhrase("login"));
		menu.findItem(R.id.syncnow).setTitle(rec.phrases.getPhrase("sync"));
		// Sync is disabled while a sync is running, so it cannot be started twice from the menu.
		if (SyncUtils.isSyncing()){
			menu.findItem(R.id.syncnow).setEnabled(false);
		} else { menu.findItem(R.id.syncnow).setEnabled(true); }
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		
		// Rebinds view to the current fragment view before i18n looks up its labels.
		view = getView();
		if (rec == null) rec = ((ApplicationState) getActivity().getApplication());
		
		//Make sure the left hand pane is gone in dual-pane mode (i.e. tablet UI)				
		View leftPane = getActivity().findViewById(R.id.leftpane);
		if (leftPane != null){
			if (getFragmentManager().findFragmentById(R.id.leftpane) != null){
				getFragmentManager().beginTransaction().hide(getFragmentManager().findFragmentById(R.id.leftpane)).commit();
			}
			// In dual-pane layouts the game takes the full width; the pane is shown again in
			// onPause.
			leftPane.setVisibility(View.GONE);
		}		
		
		mDualPane = leftPane != null && leftPane.getVisibility() == View.VISIBLE;		
		
		i18n();
		
		started = true;
	}
	
	@Override
	public synchronized void onStateUpdate(int state, Bundle args) {}
	
	@Override
	public synchronized void onValidationUpdate(int validation, String message) {
		if (rec == null) return;
		try {
				ValidationUtils.processActivityValidationRequest(getActivity(), validation, message, rec);
		} catch (Exception e){}
	}
				
	private class LoadShortcutTask extends AsyncTask<String, Integer, Uri>{
		@Override
		protected Uri doInBackground(String... params) {
			try {
				return Uri.parse(params[0] + "?uk=" + getAppState(GameFragment.this).getUK());
			} catch (Exception e){
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Uri uri) {
			try {
				getBrowser(GameFragment.this).loadUrl(uri.toString()); 
			} catch (Exception e){
				
			}
		}
	}
}
