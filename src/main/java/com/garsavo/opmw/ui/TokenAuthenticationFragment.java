/*
 * Runs the token sign-in step against the gateway. It builds the authentication URL from the
 * fragment arguments and stored customer preferences. If that URL carries "?external=y" it opens
 * in a Chrome custom tab; otherwise it loads in an embedded WebView, which catches the result
 * redirect from a known host. processSSOResponse reads the result parameters, stores the token,
 * user and gateway version, then hands off to completeSsoResponse on a background thread. The same
 * response can also arrive as an AuthenticateEvent on the EventBus. The flags pageStarted,
 * pageLoaded and stop are shared between the WebView callbacks, the cancel button and the response
 * handling.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.AuthenticateEvent;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.KeyDownListener;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment used to load the openid authentication data when logging in to the gateway.
 * 
 */
public class TokenAuthenticationFragment extends OnPointFragment implements KeyDownListener{
	
	/**
	 * Application state holding db, connector and phrases. Whichever of onCreateView or
	 * onActivityCreated runs first assigns it, and that call also registers this fragment as the
	 * active one.
	 */
	private ApplicationState  rec;
	/**
	 * Assigned only on the WebView path, so it stays null when a custom tab is used; onKeyDown
	 * checks for that.
	 */
	private WebView browser;
	private static final boolean DBG = false;
	
	public static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Together with pageLoaded this tracks one load cycle: onPageStarted sets started and clears
	 * loaded, and onPageFinished does the reverse. While both are false, no page has started yet.
	 */
	private boolean pageStarted = false;
	private boolean pageLoaded = false;
	/**
	 * Set once by the cancel button. After that, nonce URLs no longer set a result and result
	 * redirects are consumed without being processed.
	 */
	private boolean stop = false;
	/**
	 * Shared-device SSO URL read in onActivityCreated. When non-empty it replaces the
	 * authentication URL, and processSSOResponse then requires the returned user to belong to the
	 * current group.
	 */
	private String mobileSharedSSO;
	/**
	 * Latest dialog handed back by a CustomDialogFragment through its data listener.
	 */
	private Dialog mDialog = null;
	private static final String LOG_TAG = "TokenAuthenticationFragment";
	private Button openidCancelBtn;
	
		/**
		 * Lists decoded parameter names in first-seen order, without duplicates. For example,
		 * "result=OK&token=a%3Db&flag" gives result (cut at '=' 6), token, and flag (no '=', so
		 * the whole segment is the name). A query of "" still runs the loop once and yields a
		 * single empty name.
		 */
		private Set<String> getQueryParameterNames(Uri uri) {
			    // Opaque URIs have no query structure. When called from processSSOResponse, this
			    // exception ends in the sso_failed toast.
			    if (uri.isOpaque()) {
				      throw new UnsupportedOperationException(
				          "This isn't a hierarchical URI.");
				    }

				    String query = uri.getEncodedQuery();
				    if (query == null) {
				      return Collections.<String>emptySet();
				    }

				    Set<String> names = new LinkedHashSet<String>();
				    int start = 0;
				    do {
				      int next = query.indexOf('&', start);
				      int end = (next == -1) ? query.length() : next;

				      int separator = query.indexOf('=', start);
				      // An '=' found past the next '&' belongs to a later parameter, so the name
				      // ends at this segment's end.
				      if (separator > end || separator == -1) {
				        separator = end;
				      }

				      String name = query.substring(start, separator);
				      names.add(Uri.decode(name));

				      // Move start past this parameter.
				      start = end + 1;
				    } while (start < query.length());

				    return Collections.unmodifiableSet(names);
			}
		

		/**
		 * Runs on the thread started by processSSOResponse. It sends the sync-initialize request,
		 * ignoring any failure, then continues on the active activity's UI thread. If there is no
		 * active activity, nothing after the request happens.
		 */
		private void completeSsoResponse(Bundle results)
		{
			try
			{
				// This blocking network call stays off the UI thread because the whole method runs
				// on a separate thread.
				rec.connector.sendRequest(Request.getSyncInitializeURL(rec), 0);
			}
			catch (Exception exc)
			{
				
			}
			try
			{
				if(rec.getActiveActivity() != null){
					rec.getActiveActivity().runOnUiThread(new Runnable() {
						public void run()
						{
							try
							{
								// The stored password is cleared only when token use was not
								// already switched on for this customer.
								if(!rec.db.getBooleanCustomerPreference(
										PrefsUtils.getCustId(rec),
										"cust_pref_use_tokens", false)){
									PrefsUtils.setPassword(rec, "");
								}
								rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), 
										"cust_pref_use_tokens", true);
								// Passes on the results bundle built by processSSOResponse,
								// holding custId, langId, result, token and any copied flags.
								EventBus.getDefault().post(new NextStepAfterFinishingEvent(10, results));
							}
							catch (Exception e) 
							{		
								Messenger.displayToast("sso_failed", rec);
							}
						}
					});
			
				}
			}
			catch (Exception exc)
			{
				
			}
		}
		   
		/**
		 * Returns false for a null or empty host. Otherwise the match ignores case, so a host
		 * differing from authHost only in letter case is accepted.
		 */
		private static boolean isKnownHost(String host, String authHost, String serverHost) {
			if (host == null || host.length() == 0)
				return false;
			return host.equalsIgnoreCase(authHost) || host.equalsIgnoreCase(serverHost);
		}
		
		private void handleSharedDialogResult (int which, Bundle b){
			// Only the first button (0) continues to the user list; a cast or navigation failure
			// is swallowed.
			if(which == 0){
				try{
					((StartActivity)getActivity()).continueToUserList();	
				}
				catch (Exception e) {
				}
			}
		}
		
		private void storeDialog (Dialog dialog){
			mDialog = dialog;
		}
		
		/**
		 * The dialog and button arguments are not used; the check for a connection runs again, and
		 * the dialog reappears if there is still none.
		 */
		private void retryLoadAuthUrl (String url, DialogInterface dialog, int which){
			tryToLoadAuthUrl(url);
		}
		
		/**
		 * Always sets a Bundle as arguments, so later getArguments() reads need no null check.
		 */
		public static TokenAuthenticationFragment newInstance(Bundle extras){
			TokenAuthenticationFragment openIdAuth = new TokenAuthenticationFragment();
			if(extras != null)
				openIdAuth.setArguments(extras);
			else 
				openIdAuth.setArguments(new Bundle());
			return openIdAuth;
		}
		
		/**
		 * Missing parameters fall back to defaults: result "", lid "1", cid "", uid "", token "",
		 * gwv "4.0.4". It always returns true, so the WebView treats the result URL as handled.
		 * Any exception, such as an opaque URI, shows the sso_failed toast.
		 */
		private boolean processSSOResponse (Uri uri){
			// request call to complete login
			try
			{
				Set<String> queryParams = getQueryParameterNames(uri);
				String x = "";
				if (queryParams.contains("result"))
						x = uri.getQueryParameter("result");
				String lid = "1";
				if ( queryParams.contains("lid"))
					lid = uri.getQueryParameter("lid");
				
				String cid = "";
				if (queryParams.contains("cid"))
					cid = uri.getQueryParameter("cid");
				
				String uid = "";
				if(queryParams.contains("uid"))
					uid = uri.getQueryParameter("uid");
				
				String tok = "";
				if (queryParams.contains("token"))
					tok = uri.getQueryParameter("token");
				
 
				String gwyVersion = "4.0.4"; // set it to default version 
				if (queryParams.contains("gwv"))
					gwyVersion = uri.getQueryParameter("gwv");
				
				// store gateway version in database
				if (gwyVersion != null) 
					rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gateway_version", gwyVersion);
				
				
				Bundle results = new Bundle();
				results.putString ("custId", cid);
				results.putString ("langId", lid);
				results.putString ("result", x);
				results.putString ("token", tok);
				// Copies the isRegistration and eraseandresync flags only when the arguments
				// contain them, so absent flags stay absent.
				if (getArguments().containsKey ("isRegistration"))
					results.putBoolean ("isRegistration", getArguments().getBoolean ("isRegistration"));
				if (getArguments().containsKey ("eraseandresync"))
					results.putBoolean ("eraseandresync", getArguments().getBoolean ("eraseandresync"));
				
				//the callback
				if ("OK".equals(x)){
					try{
						if (!uid.equals("")){
							// A non-numeric uid throws NumberFormatException. That skips the group
							// check and the user-id update, but the token is still stored below.
							Integer usrId = Integer.valueOf(uid);							
							if(!mobileSharedSSO.equals("")){
								boolean found = false;
								// Walks the users of the group stored in
								// cust_pref_current_group_id (default -1) looking for the returned
								// id. If none matches, the dialog is shown and the method returns
								// before any token is saved.
								for(Iterator u = rec.db.getGroupUsers(PrefsUtils.getCustId(rec), 
										rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", -1)).iterator(); u.hasNext();){
									if(((User) u.next()).getUserID() == usrId){
										found = true;										
										break;
									}
										
								}
								if(!found){
									showSharedNotAuthorizedDialog();
									return true;
								}
							}
							if(!uid.equals(""))
								PrefsUtils.setUserId(rec, usrId);
							
						}
					} 
					catch (NumberFormatException e) {
					}
					
					// The token is written against PrefsUtils.getUserId. That is the id set just
					// above when uid was numeric, otherwise whatever id was stored before.
					PrefsUtils.setToken(tok, rec);
					rec.db.updateUserToken(PrefsUtils.getUserId(rec), tok);
					
					// Completion runs on its own thread because completeSsoResponse makes a
					// network request.
					new Thread ( () -> completeSsoResponse(results)).start();
				}
				else if ("NOTINGROUP".equals(x))
				{
					showSharedNotAuthorizedDialog();
				}
				else if ("CLOSE".equals(x))
				{
					ValidationUtils.processActivityValidationRequest (getActivity(), 3, "", rec);
				}
				else if ("WIPE".equals(x))
				{
					ValidationUtils.processActivityValidationRequest (getActivity(), 6, "", rec);
				}
				else
					startOver();
			}
			catch (Exception e) 
			{
				Messenger.displayToast("sso_failed", rec);
			}
			return true;
		}
		
		/**
		 * Asks for confirmation and calls startOver only on button 0. The dialog it creates is
		 * recorded in mDialog.
		 */
		private void showConfirmStartOver(){
			Bundle extras = new Bundle();
			extras.putString("title", rec.phrases.getPhrase("unregister_device"));
			String sMsg = rec.phrases.getPhrase("unregister_confirm");
			extras.putString("message", sMsg);
		    extras.putString("yes", rec.phrases.getPhrase("unregister_button"));
		    extras.putString("no", rec.phrases.getPhrase("general_cancel"));
		    
		    CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, 
		    				extras, new DialogEventListener(){

						public void onButtonClicked(int which, Bundle args) {
							if(which == 0) // if OK was clicked
								try{
									startOver();
								}
								catch(Exception e){}						
						}								    	
		    });
		    dialog.subscribeToDataEvents(new DialogDataListener(){

				public void onReceiveDialog(Dialog d) {
					mDialog = d;					
				}		    	
		    });
			dialog.show(getFragmentManager(), "dialog34");
		}
		
		/**
		 * Its button result goes to handleSharedDialogResult, and the created dialog is captured
		 * through storeDialog.
		 */
		private void showSharedNotAuthorizedDialog()
		{
			Bundle extras = new Bundle();
			extras.putString("title", rec.phrases.getPhrase("register"));
			extras.putString("message", rec.phrases.getPhrase ("shared_not_authorized"));
			extras.putString("ok", rec.phrases.getPhrase("ok"));
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, 
					extras, (which, b) -> handleSharedDialogResult(which, b));
			dialog.subscribeToDataEvents(d -> storeDialog(d));
			dialog.show(getParentFragmentManager(), "dialog34");
		}
		
		/**
		 * Opens LoginScreen with the wipe and useraction extras, using CLEAR_TOP, then finishes
		 * the host activity.
		 */
		private void startOver()
		{
			Intent settingsIntent = new Intent(rec.getActiveActivity(), LoginScreen.class);
			settingsIntent.putExtra ("com.garsavo.opmw.wipe", true);
			settingsIntent.putExtra ("com.garsavo.opmw.useraction", true);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    
			startActivity(settingsIntent);
			getActivity().finish();
		}
		
		private void tryToLoadAuthUrl (final String url){
			// Loads only when a connection exists. Otherwise Retry runs this method again and
			// Cancel finishes the host activity.
			if(Connector.hasInternetConnection(getActivity()))
				browser.loadUrl(url);
			else{
				new AlertDialog.Builder (getActivity())
					.setTitle(rec.phrases.getPhrase("error"))
					.setMessage(rec.phrases.getPhrase("no_internet"))
					.setNeutralButton(rec.phrases.getPhrase("general_retry"), (dialog, which) -> retryLoadAuthUrl(url, dialog, which))
					.setNegativeButton(rec.phrases.getPhrase("cancel"), new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog,
								int which) {
							getActivity().finish();
						}
						
					})					
					.show();				
			}
		}
	
		/**
		 * Needs the arguments to hold the openid URL key and rec.db; without them it goes straight
		 * to startOver. An empty URL falls back to the server's /opops/ address, and a shared SSO
		 * URL overrides both.
		 */
		public void onActivityCreated(Bundle savedInstanceState) 
		{			
			super.onActivityCreated(savedInstanceState);
			if(rec == null){
				rec = (ApplicationState)getActivity().getApplication();
				rec.setActiveFragment(this);
			}
			getActivity().setTitle(rec.phrases.getPhrase("logging_in"));
			// The cancel button in the view also gets its label here, matching what onCreateView
			// set.
			openidCancelBtn = (Button)getView().findViewById(R.id.openid_cancel);
			openidCancelBtn.setText(rec.phrases.getPhrase("cancel"));
			openidCancelBtn.setOnClickListener(new View.OnClickListener(){

				// Marks the flow as stopped, returns RESULT_OK with stop=true plus the original
				// arguments, and finishes.
				public void onClick(View arg0) {
					stop = true;
					Intent result = new Intent();
					result.putExtra("stop", true);
					result.putExtras(getArguments());
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();
				}				
			});
			
			Bundle extras = getArguments();
			if (extras.containsKey ("com.garsavo.opmw.openid.url") && rec != null && rec.db != null)
			{
				String escUrl = extras.getString("com.garsavo.opmw.openid.url");
				if("".equals(escUrl))
			        escUrl = new StringBuilder("http").append("s").append("://").append(Converter.INSTANCE.appendServerUrl(rec, "/opops/")).toString();
				mobileSharedSSO = rec.db.getEncryptedStringCustomerPreference (
						PrefsUtils.getCustId(rec), 
						"cust_pref_mobile_shared_sso_url", "", rec);
				if(!mobileSharedSSO.equals(""))
					escUrl = Converter.INSTANCE.removeProtocol(mobileSharedSSO);
				// sharedGroup defaults to 0 and isRegistration to false when the arguments lack
				// them.
				final String url = new StringBuilder("http").append("s").append("://").append(Request.getTokenAuthURL(rec,
						escUrl, extras.containsKey ("sharedGroup") ? extras.getInt("sharedGroup") : 0, 
								extras.containsKey ("isRegistration") ? extras.getBoolean ("isRegistration") : false)).toString();
						
				// Only the exact substring "?external=y" selects the custom tab, and it is removed
				// before launch.
				if(url.contains("?external=y")) {					
					CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
			        intentBuilder.setToolbarColor(Color.DKGRAY);
					
			        CustomTabsIntent customTabsIntent = intentBuilder.build();
			        customTabsIntent.intent.setPackage("com.android.chrome");
					try{
						Bundle headers = new Bundle();
						headers.putString("User-Agent", rec.connector.getUserAgent());
						// Header extra for the browser; a failure while reading the user agent is
						// ignored, and the tab is still launched.
						customTabsIntent.intent.putExtra("com.android.browser.headers", headers);
					}
					catch (Exception e) {
					}
					customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + rec.getPackageName())); 
					customTabsIntent.launchUrl(rec.getActiveActivity(), 
							Uri.parse(url.replace("?external=y", "")));
					
				} else {
								
					browser = (WebView)getView().findViewById(R.id.webview);
					// authHost comes from the built URL and serverHost from the configured server.
					// A result redirect is accepted only from one of these two hosts.
					final String authHost = Uri.parse(url).getHost();
					final String serverHost = Uri.parse(new StringBuilder("http").append("s").append("://")
							.append(Converter.INSTANCE.appendServerUrl(rec, "/opops/")).toString()).getHost();
					if (browser != null){
						browser.getSettings().setJavaScriptEnabled(true);
						browser.getSettings().setDomStorageEnabled(true);
						browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						browser.getSettings().setSupportZoom(true);
						browser.getSettings().setBuiltInZoomControls(true);
						browser.getSettings().setLoadsImagesAutomatically(true);
						browser.getSettings().setAllowFileAccess(true);
						browser.getSettings().setUserAgentString(rec.connector.getUserAgent());
						browser.setWebViewClient(new WebViewClient(){
							@Override
							public void onLoadResource(WebView view, String url) 
							{
								// clear the view while no page is loading or loaded
								if (!pageStarted && !pageLoaded && (url.endsWith(".html") || url.endsWith(".htm"))){
									view.clearView();
								}			
							}
							@Override
							public void onPageFinished(WebView view, String url) {
								try{
									super.onPageFinished(view, url);
									if (pageStarted){
										pageStarted = false;
										pageLoaded = true;
										requireView().findViewById(R.id.progress_container).setVisibility(View.GONE);
									}
								}
								catch (Exception e){
								}			
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								try{
									super.onPageStarted(view, url, favicon);
									// A nonce URL sets the activity result to that URL plus the
									// arguments, without finishing, so the caller receives it when
									// the activity ends. After cancel it is skipped.
									if(url.contains("/opmgw/nonce/") && !stop){
										Intent result = new Intent();
										result.putExtra("url", url);
										result.putExtras(getArguments());
										getActivity().setResult(Activity.RESULT_OK, result);
									}
									
									((TextView)requireView().findViewById(R.id.wait_text)).setText(rec.phrases.getPhrase("logging_in"));
									requireView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
									// Resets the flags only at the start of a new cycle, either
									// the first load or after a finish. A redirect in the middle
									// of a load leaves them as they are.
									if (!pageStarted || pageLoaded){
										pageStarted = true;
										pageLoaded = false;
									}
								}
								catch (Exception e){
									//do nothing
								}
							}

							@Override
							public void onReceivedError(WebView view,
									int errorCode, String description, String failingUrl) {
								Logger.log(LOG_TAG, errorCode + ": " + description);
							}

							@Override
							public void onReceivedSslError(WebView view,
									SslErrorHandler handler, SslError error) {
								// Default handling cancels the load
								super.onReceivedSslError(view, handler, error);
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// log without the query, which may carry the token
								int queryStart = url.indexOf('?');
								// Logs only the part before '?', so the token in the query never
								// reaches the log.
								Logger.log(LOG_TAG, "Url is " + (queryStart == -1 ? url : url.substring(0, queryStart)));
								
								Uri uri = Uri.parse(url);
								String path = uri.getPath();
								// Consumes the result URL (returns true) even after cancel, so it
								// never loads in the view. All other URLs return false and load
								// normally.
								if (path != null && path.contains("/opops/opopsresult")
										&& isKnownHost(uri.getHost(), authHost, serverHost)) {/*successful sso url has been called, */
									if (!stop)
									{
										return processSSOResponse (uri);
									}
									return true;
								}
								return false;
							}
						});
						try{
							tryToLoadAuthUrl(url);
						}
						catch (Exception exc)
						{
						}
					} 
				}
				// The options menu is enabled only on the path where the URL was present.
				setHasOptionsMenu(true);
			} else startOver();			
		}

		
		/**
		 * Purpose:	Handles an authentication event carrying the redirect url.
		 */
		@Subscribe
		public void onAuthenticate (AuthenticateEvent e){
			// An event without a "url" parameter is ignored. This path does not check the stop
			// flag or the host.
			if(e.getParams().containsKey("url")){
				processSSOResponse (Uri.parse(e.getParams().getString("url")));
			}
		}		
		
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater mi){
			// The login item is always shown in the action bar; unregister appears there only if
			// space allows.
			menu.add(0, R.id.login, 0, rec.phrases.getPhrase("login"));
			menu.findItem(R.id.login).setIcon(android.R.drawable.ic_menu_manage);
			menu.findItem(R.id.login).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
					MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
	    	menu.add(0, R.id.menu_unregister, 0, rec.phrases.getPhrase("device_unregister"));
			menu.findItem(R.id.menu_unregister).setIcon(R.drawable.ic_menu_blocked_user);
			menu.findItem(R.id.menu_unregister).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);	
			super.onCreateOptionsMenu(menu, mi);
		}
		
		
	   ///////////////////////////////////////////
	    //
	    //     Lifecycle Methods
	    //
	    //////////////////////////////////////////		
	    /**
		 * Purpose:	Inflates the authentication view and registers for events.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Inflating through this themed wrapper applies StyledIndicators to the layout.
			ContextThemeWrapper theme = new ContextThemeWrapper (getActivity(), R.style.StyledIndicators);
			LayoutInflater localInflater = (LayoutInflater) (theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = localInflater.inflate(R.layout.authwebview, container, false);
			
			// This can be the first lifecycle call to need rec, since onCreateView runs before
			// onActivityCreated.
			if(rec == null){
				rec = (ApplicationState)getActivity().getApplication();
				rec.setActiveFragment(this);
			}
			
			((TextView)view.findViewById(R.id.wait_text)).setText(rec.phrases.getPhrase("logging_in"));
			((TextView)view.findViewById(R.id.openid_cancel)).setText(rec.phrases.getPhrase("cancel"));
			ActionBar actionBar = ((OnPointFragmentActivity)getActivity()).getSupportActionBar();
			if(actionBar != null)
				actionBar.show();
			// The check avoids registering twice when the view is recreated. Unregistration
			// happens only in onDestroy.
			if(!EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);
			
			return view;
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy ();
			EventBus.getDefault().unregister(this);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// check if the back button was pressed
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back walks the WebView history first and consumes the key.
				if (browser != null && browser.canGoBack()) {
					browser.goBack();
					return true;
				}
			}
			// For any key not consumed above, it records a stop result with the arguments and
			// returns false, leaving the default handling to the caller.
			Intent result = new Intent();
			result.putExtra("stop", true);
			result.putExtras(getArguments());
			getActivity().setResult(Activity.RESULT_OK, result);
			return false;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
			switch(item.getItemId()){
				// Refresh does nothing here. Every branch returns false, so the activity also sees
				// the selection.
				case R.id.refresh:
					break;
				case R.id.login:
					// Opens LoginScreen in settings mode, leaving this fragment in place.
					Intent intent = new Intent(getActivity(), LoginScreen.class);
						intent.putExtra("com.garsavo.opmw.settings", true);
					startActivity(intent);
					break;
				case R.id.menu_unregister:
					// The unregister confirmation is handled by SessionUtils.
					SessionUtils.showFragmentDialogConfirmUnregister(getActivity());
					break;					
				
			}
			return false;		
		}
				
		@Override
	    public void onPause() 
		{
	        // Only defers to the base class; no pause-specific state is kept.
	        super.onPause();
	    }
   
	        
	 	@Override
	    public void onResume() 
	 	{
	 		// Only defers to the base class; the page state persists in the flags.
	 		super.onResume();
	    }

	 	
	}
