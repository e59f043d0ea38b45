/*
 * Shows an EPUB assignment page by page in a WebView and lets the user highlight text, attach
 * notes and bookmark positions, all stored per user and assignment through the application
 * database. onActivityCreated reads the nugget id argument and restores the page index and anchor
 * from the TimeUtils bookmark. It then builds the WebView and the long-press popup, and parses the
 * book in ParseEPubTask, whose result triggers the first page load. Swipes, bookmarks and the
 * table of contents all lead to loadIndex or loadEPubUrl, which rebuild the page's highlight
 * JavaScript, copy the highlight script into the book folder and load the page; onPageFinished
 * injects that script and replays the highlights. Text copied from a selection reaches the
 * clipboard listener, which turns it into a highlight or a note depending on selectAction.
 * onResume and onPause record reading time and save the bookmark, and EventBus delivers the
 * content-timeout event, whose dialog closes the reader on its own after 15 seconds.
 */
package com.garsavo.opmw.ui.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.DownloadProgressEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Epub;
import com.garsavo.opmw.constants.EpubNote;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.MobileContentTimeoutEvent;
import com.garsavo.opmw.containers.SwipeListener;
import com.garsavo.opmw.containers.TocObject;
import com.garsavo.opmw.ui.CustomDialogFragment;
import com.garsavo.opmw.ui.OnPointFragment;
import com.garsavo.opmw.util.EpubUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is the swipe listener for previous, next, long press and touch up, and it receives
 * application events (validation, language, state) and assignment download callbacks; the download
 * callbacks are empty here.
 */
public class PlayEPubFragment extends OnPointFragment implements ApplicationEventListener, AssignmentDownloadProgressListener, SwipeListener {

	private static final String LOG_TAG = "PlayEPubFragment";
	private static final boolean DBG = false;

    private View view;

    /**
     * Application state cast from the activity's application; it is filled lazily in
     * onActivityCreated or onResume and registers this fragment as the active one. Every database,
     * phrase and connector access goes through it.
     */
    private ApplicationState rec;
    private int assignmentId;
    private String assignmentType;
    /**
     * Records reading time for this assignment and stores the position string built by
     * constructBookmark, read back in onActivityCreated.
     */
    private TimeUtils timeUtils;
    
    /**
     * Cleared when the view is inflated and set once onResume has finished.
     */
    private boolean started = false;

    private Epub epub;
    /**
     * pageIndex is the spine position of the page on screen and is shared by every highlight, note
     * and bookmark query. tocIndex is the table-of-contents key last chosen in the index dialog,
     * which is one-based, so the dialog preselects row tocIndex - 1.
     */
    private int pageIndex = 0, tocIndex = 0;
    /**
     * Either "highlight" or "note"; the clipboard listener and the touch-based path read it to
     * decide what to do with copied text.
     */
    private String selectAction = "highlight";

	private boolean mDualPane;

    private WebView browser;
    /**
     * Owns the WebView used as browser and performs copySelection, which puts the selected text on
     * the clipboard and so triggers the clipboard listener.
     */
    private SelectionWebView browserWrapper;

    /**
     * Holds the latest clipboard text until the listener consumes it; it is reset to "" after use
     * so that a later clipboard event does not store the same text again.
     */
    private String clipboardText = "";
    /**
     * JavaScript calls that reapply the stored highlights of the current page; rebuilt by
     * loadEPubUrl and run by onPageFinished.
     */
    private StringBuilder allHighlights = new StringBuilder();
    /**
     * Notes of the current page, refreshed by i18n; it stays null until i18n has run once, and the
     * notes menu item reads its size.
     */
    ArrayList<EpubNote> notes = null;

    /**
     * Parses the book for the assignment id passed to execute off the UI thread, then stores it
     * and loads the restored page on the UI thread.
     */
    private class ParseEPubTask extends AsyncTask<Integer, Integer, Epub> {

        @Override
        public Epub doInBackground(Integer... args){
            // Any parse exception is replaced by an empty Epub plus a toast, so onPostExecute
            // never receives null from here.
            Epub epub = null;
            try {
                int assignmentId = args[0];
                epub = EpubUtils.processEpub(rec, assignmentId);
            } catch(Exception ex){
                epub = new Epub();
                Messenger.displayToast("unforseen_error", -402, rec);
            }
            return epub;
        }

        @Override
        public void onPostExecute(Epub epub){
            PlayEPubFragment.this.epub = epub;
            try {
                // Opens the page and anchor restored from the bookmark; any exception from
                // loading, for instance with an empty book, is swallowed.
                loadIndexWithAnchor(pageIndex, bookmarkHashtag);
            } catch (Exception ex){}
        }
    }

    GestureDetector gestureDetector = null;

	/**
	 * Long-press popup whose items sit at positions 0 (highlight) and 1 (add note), matching the
	 * indexes checked in its click listener.
	 */
	QuickAction mQuickAction;

    /**
     * Anchor of the current position, kept with a leading "#" (for example "#ch2"), or "" when
     * there is none; it goes into the saved bookmark and the page URL.
     */
    private String bookmarkHashtag = "";
    /**
     * Display title of the current anchor, saved as the third part of the bookmark string.
     */
    private String bookmarkHashtagTitle = "";

	/**
	 * Sets up the reader after the activity exists: it checks the arguments, restores the
	 * position, builds and configures the WebView and the popup, and starts the book parse last so
	 * that the page load it triggers finds the browser ready.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {

    	super.onActivityCreated(savedInstanceState);
    	
    	//rec must be non null....
        if (rec == null){
            rec = (ApplicationState)(getActivity().getApplication());
            rec.setActiveFragment(this);
        }

    	//ensure we've been opened with required arguments
    	Bundle arguments = getArguments();
    	
    	// Without the nugget id the fragment shows an error and leaves by popping the back stack,
    	// and none of the setup below runs.
    	if (!arguments.containsKey("com.garsavo.opmw.nuggetid")){
    		Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
    		getFragmentManager().popBackStack();
    	} else {
    		//get all of the info we need
    		assignmentId = arguments.getInt("com.garsavo.opmw.nuggetid", -1);
    		assignmentType = "nugget";
            // Copying a selection, whether from the popup, the action mode or touch up, changes
            // the primary clip, and this listener acts on it according to selectAction.
            final android.content.ClipboardManager cm = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.addPrimaryClipChangedListener(new android.content.ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // Re-allows swipe navigation that onLongPress blocked while text was being
                    // selected.
                    enableNavigationRequest();
                    if (cm != null && cm.hasText())
                    {
                        setClipboardText(cm.getText().toString());
                    }
                    try {
                        // Stores the copied text as a highlight of the current page, then reloads
                        // the page so loadEPubUrl rebuilds allHighlights with the new entry.
                        if (getSelectAction().equals("highlight")) {
                            if (!getClipboardText().equals("")) {
                                rec.db.addUserEPubHighlight(PrefsUtils.getUserId(rec), assignmentId, pageIndex, getClipboardText());
                                setClipboardText("");
                                loadIndexAt(pageIndex);
                            }
                        } else if (getSelectAction().equals("note")) {
                            // Opens the note editor with the copied text prefilled; an empty
                            // clipboard gives an empty prefill.
                            Bundle bundle = new Bundle();
                            bundle.putString("title", rec.phrases.getPhrase("epub_add_note"));
                            bundle.putBoolean("new", true);
                            if (!getClipboardText().equals("")) {
                                bundle.putString("clipboard", getClipboardText());
                                setClipboardText("");
                            } else {
                                bundle.putString("clipboard", "");
                            }

                            CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_EPUB_EDIT_NOTE, bundle);
                            dialogFragment.subscribeToDialogEvents(new DialogEventListener(){
                                @Override
                                public void onButtonClicked(int selectedButton, Bundle extras) {
                                    // Button 0 saves the note for the current page and i18n
                                    // refreshes the note count in the menu; any other button
                                    // reuses the returned extras to ask for delete confirmation,
                                    // and the confirmation removes the note by its "note_id".
                                    if (selectedButton == 0) {
                                        rec.db.addUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, pageIndex, extras.getString("title"), extras.getString("note"));
                                        i18n();
                                    } else {
                                        extras.putString("title", rec.phrases.getPhrase("delete"));

                                        extras.putString("message", rec.phrases.getPhrase("confirm_delete"));
                                        extras.putSerializable("yes", rec.phrases.getPhrase("yes"));
                                        extras.putSerializable("no", rec.phrases.getPhrase("no"));
                                        CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, extras);
                                        dialogFragment.subscribeToDialogEvents(new DialogEventListener() {
                                            @Override
                                            public void onButtonClicked(int selectedButton, Bundle extras) {
                                                if (selectedButton == 0) {
                                                    rec.db.removeUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, extras.getInt("note_id"));
                                                }
                                            }
                                        });
                                        // Shown under the tag "dialog34", which is also the tag
                                        // onMobileContentTimeout checks, so a timeout event is
                                        // ignored while this confirmation is resumed.
                                        dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog34");
                                    }
                                }
                            });

                            //display
                            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog32");
                        }
                    } catch (Exception ex){
                    }
                }
            });
    		// The stored bookmark has the form "page#anchor#title"; for example "3#ch2#Intro"
    		// gives pageIndex 3 and bookmarkHashtag "#ch2". A page part that is not a number makes
    		// parseInt throw.
    		timeUtils = new TimeUtils(rec, assignmentId, "nugget");
    		String bookmark = timeUtils.getStringBookmark();
    		//set the initial locus of the browser
    		String[] args = bookmark.split("#");
    		pageIndex = Integer.parseInt(args[0]);
            if (pageIndex == 0) {
                pageIndex = 0;
            }
    		// Only the anchor is restored here; a third title part is not read back.
    		if (args.length > 1) {
                bookmarkHashtag = "#" + args[1];
            }

            // The layout item webView1 is a LinearLayout that acts as the container into which the
            // WebView is added.
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.webView1);

            browserWrapper = new SelectionWebView(getActivity());
            browser = browserWrapper.webView;

            // The WebView fills the container; JavaScript must be on, because highlights are
            // applied by injected scripts.
            browser.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(browser);

            // enable JavaScript
            browser.getSettings().setJavaScriptEnabled(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.getSettings().setSupportZoom(true);
            browser.getSettings().setBuiltInZoomControls(true);
            browser.getSettings().setLoadsImagesAutomatically(true);
            browser.getSettings().setAllowFileAccess(true);
            browser.getSettings().setAllowUniversalAccessFromFileURLs(false);
            // Appends the connector's user agent to a fixed WebKit-style prefix, so content
            // servers see the app's agent string.
            browser.getSettings().setUserAgentString("Mozilla/5.0 - mobile android webkit compatible - " + rec.connector.getUserAgent());
            
            browser.setWebViewClient(new WebViewClient(){
                @Override
                public void onLoadResource( WebView view, String url) {
                    super.onLoadResource(view, url);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Adds a script element that loads dohighlight.js from the book folder, where
                    // loadEPubUrl has just written it, and a style rule that gives the "highlight"
                    // class a yellow background.
                    browser.loadUrl(
                            "javascript:(function(){" +
                                    "highlight_script=document.createElement('SCRIPT');" +
                                    "highlight_script.type='text/javascript';" +
                                    "highlight_script.src='"
                                    + Path.CONTENT_PROVIDER_PREFIX + "/" + getEpub().path
                                    + "/dohighlight.js';" +
                                    "document.getElementsByTagName('head')[0].appendChild(highlight_script);" +
                                    "highlight_style = document.createElement('style');" +
                                    "highlight_style.setAttribute('type','text/css');" +
                                    "highlight_style.appendChild(document.createTextNode('.highlight {background-color:yellow;color:inherit;text-decoration:inherit;}'));" +
                                    "document.getElementsByTagName('head')[0].appendChild(highlight_style);" +
                                    "})()");
                    // Runs the collected doHighlight calls 100 ms later, so the script element
                    // added just above has time to define doHighlight; with two stored highlights
                    // the wrapped body holds two doHighlight(...) statements.
                    String hilite = "javascript:(function() {setTimeout(\"(function() {" + getAllHighlights().toString() + "})()\",100);})()";
                    browser.loadUrl(hilite);
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    // A mailto URL that failed to load is turned into a plain-text send intent
                    // with its recipient, subject and body, and the current page is then reloaded
                    // in place of the error page.
                    if (failingUrl.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(failingUrl.replaceAll("%3D", "--%3E"));
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        getActivity().startActivity(i);
                        loadIndexAt(pageIndex);
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.log(LOG_TAG, "Url is " + url);

                    // Mailto links open a send intent instead of navigating; returning true keeps
                    // the WebView on the current page.
                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        getActivity().startActivity(i);
                        return true;
                    }

                    // App-protocol links go to IntentUtils. When its result list contains
                    // "epub-bookmark", element 1 becomes the anchor and element 2, if present, the
                    // title, and i18n updates the bookmark menu title for the new position.
                    if (url.startsWith("cellcast://")) {
                        ArrayList<String> m = IntentUtils.handleCellCastProtocolLinks(Uri.parse(url), rec, getActivity());
                        if (m.contains("epub-bookmark")) {
                            setBookmarkHashtag("#" + m.get(1));
                            if (m.size() > 2) {
                                setBookmarkHashtagTitle(m.get(2));
                            }
                            i18n();
                        }
                        return true;
                    }

                    // All other URLs use the default WebViewClient handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }

            });
            
            // Console messages are passed to the default implementation unchanged.
            browser.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage cmsg) {
                    return super.onConsoleMessage(cmsg);
                }

                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    super.onConsoleMessage(message, lineNumber, sourceID);
                }

            });

	        //set the preferred timer requested by the activity...
	        timeUtils = new TimeUtils(rec, assignmentId, assignmentType);

		//create the quick action callbacks...
            ActionItem highlight = new ActionItem();
            highlight.setTitle(rec.phrases.getPhrase("epub_highlight"));
            highlight.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_add));
            ActionItem add_note = new ActionItem();
            add_note.setTitle(rec.phrases.getPhrase("epub_add_note"));
            add_note.setIcon(getResources().getDrawable(net.londatiga.android.R.drawable.ic_accept));

            mQuickAction = new QuickAction(getActivity());

            //add action items into QuickAction
            mQuickAction.addActionItem(highlight);
            mQuickAction.addActionItem(add_note);

            //Set listener for action item clicked
            mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    // Each item only sets the action and starts selection; the later copy to the
                    // clipboard carries out the highlight or note.
                    if (pos == 0) { //Add item selected
                        setSelectAction("highlight");
                        startTextSelection();
                    } else if (pos == 1) { //Accept item selected
                        setSelectAction("note");
                        startTextSelection();
                    }
                }
            });

            //set listnener for on dismiss event. This listener will be called only
            //if QuickAction dialog was dismissed by clicking the area outside the dialog.
            mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });

            // Parsing starts after the WebView and its clients exist, because onPostExecute
            // immediately loads a page into the browser.
            new ParseEPubTask().execute(assignmentId);
            
            setHasOptionsMenu(true);
    	}
	}

    /**
     * Starts text selection in the WebView by calling selectText through reflection; if that
     * throws, it tries emulateShiftHeld, and if that also throws, it dispatches a left-shift
     * key-down event to the browser.
     */
    public void startTextSelection() {
        try {
            Method selectMethod = WebView.class.getMethod("selectText");
            selectMethod.invoke(browser);
        } catch (Exception e1) {
            try {
                Method selectMethod = WebView.class.getMethod("emulateShiftHeld");
                selectMethod.invoke(browser);
            } catch (Exception e2) {
                KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
                shiftPressEvent.dispatch(browser);
            }
        }
    }

    /**
     * Removes a dialog shown under the tag "dialog" followed by its id; nothing happens when the
     * fragment has no manager or no such dialog is showing.
     */
    private void removeDialog(int dialogId) {
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("dialog" + dialogId);
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Cleared by onLongPress so that swipes during a selection do not turn the page; set again on
     * touch up or after a clipboard change.
     */
    private boolean fulfillNavigationRequest = true;

    private void enableNavigationRequest() {
        fulfillNavigationRequest = true;
    }

	/**
	 * Moves one page back; loadIndex ignores indexes below 0, so a swipe on the first page does
	 * nothing.
	 */
	@Override
	public void previous(MotionEvent e1, MotionEvent e2) {
        if (fulfillNavigationRequest) {
            loadIndex(pageIndex - 1);
        }
	}

	@Override
	public void next(MotionEvent e1, MotionEvent e2) {
        // Moves one page forward; loadIndex ignores indexes past the last spine entry.
        if (fulfillNavigationRequest) {
            loadIndex(pageIndex + 1);
        }
	}
	
	/**
	 * Handles the content timeout. It returns early when the event carries "reset", when the
	 * "dialog34" dialog is resumed or when the timeout dialog is already up, and a reset of true
	 * also cancels the pending auto-close. Otherwise it shows a non-cancelable notice and
	 * schedules the runnable that closes the reader after 15000 ms.
	 */
	@Subscribe
	public void onMobileContentTimeout(MobileContentTimeoutEvent event) {
		
		Fragment dialogFragment = getFragmentManager().findFragmentByTag("dialog34");
		
		if((event.getParams() != null && event.getParams().containsKey("reset")) || (dialogFragment != null && dialogFragment.isResumed()) || autoCloseDialogShowing) {
			
			//Timer was reset remove any callbacks.
			if(event.getParams() != null && event.getParams().getBoolean("reset", false)) {
				autoCloseTimerHandler.removeCallbacks(autoCloseTimerRunnable);
			}
			
			return;
		}
		// Start a timer to auto close in case the user does not interact with dialog
		
        Bundle bundle = new Bundle();
        bundle.putString("title", rec.phrases.getPhrase("mobile_content_timeout"));
        bundle.putString("message", rec.phrases.getPhrase("timeout_msg"));
        bundle.putBoolean("cancelable", false);
        bundle.putString("yes",  rec.phrases.getPhrase("dismiss"));
        
        
        dialogFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, bundle);
        CustomDialogFragment dialog = (CustomDialogFragment) dialogFragment;
        dialog.subscribeToDialogEvents(new DialogEventListener() {
			
			@Override
			public void onButtonClicked(int selectedButton, Bundle extras) {
				// Dismiss removes the notice and posts a reset event; this fragment's subscriber
				// receives it and cancels the auto-close timer, then the showing flag is cleared
				// so a later timeout can show the notice again.
				if (selectedButton == 0) {
					//Reset timer and close dialog
									
					PlayEPubFragment.this.removeDialog(DialogID.DIALOG_GENERIC_CONFIRM);
					
	            	Bundle params = new Bundle();
	            	params.putBoolean("reset", true);
	            	
	            	EventBus.getDefault().post(new MobileContentTimeoutEvent(params));
	            	
						clearAutoCloseDialogShowing();
				}
			}
		});
                
                dialog.show(getFragmentManager(), "dialog34");
                autoCloseDialogShowing = true;

                autoCloseTimerHandler.postDelayed(autoCloseTimerRunnable, 15000); //If no action is done by the user, perform the cancel
    }
	
    /**
     * True while the timeout notice is up; it stops repeated timeout events from stacking notices.
     */
    private boolean autoCloseDialogShowing = false;
    
    /**
     * Bound to the looper of the thread that constructs the fragment; the auto-close runnable runs
     * there.
     */
    private Handler autoCloseTimerHandler = new Handler();
    /**
     * Closes the reader when the notice was left alone: it removes the notice, then pops two
     * back-stack entries if the stack has any entries, otherwise it finishes the activity.
     */
    private Runnable autoCloseTimerRunnable =  new Runnable() {

            @Override
            public void run() {
                    PlayEPubFragment.this.removeDialog(DialogID.DIALOG_GENERIC_CONFIRM);
                    if (PlayEPubFragment.this.getFragmentManager().getBackStackEntryCount() > 0) {
                        PlayEPubFragment.this.getFragmentManager().popBackStack();
                        PlayEPubFragment.this.getFragmentManager().popBackStack();
                    } else {
                        PlayEPubFragment.this.getActivity().finish();
                    }
            }
    };
    
    /**
     * Options menu saved by onCreateOptionsMenu; it stays null until then, which is why i18n
     * checks it before setting titles.
     */
    private Menu mMenu;

    
	/**
	 * Registers for EventBus only once, starts the reading timer and refreshes the notes and menu
	 * titles for the current page.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();

        view = getView();
        
        if (rec == null) {
            rec = (ApplicationState)(getActivity().getApplication());
            rec.setActiveFragment(this);
        }

        if (!EventBus.getDefault().isRegistered(this)) {
        	EventBus.getDefault().register(this);
        }

	    timeUtils.recordStartTime();

        //allows the check for the update
        i18n();

	    started = true;
	}


	/**
	 * Unregisters from EventBus, stops the timer and saves the current page, anchor and title so
	 * the next opening resumes at the same place.
	 */
	@Override
    public synchronized void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);

        timeUtils.recordEndTime();

        timeUtils.setBookmark(constructBookmark());
    }

    /**
     * Cleared when the contextual action mode ends.
     */
    private ActionMode mCurrentActionMode;

	/**
	 * Contextual action bar for a text selection: both items set the action, copy the selection to
	 * the clipboard (which starts the clipboard listener's work) and close the mode.
	 */
	private ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.setTitle(rec.phrases.getPhrase("epub_highlight"));
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.epub_action_menu, menu);
            menu.findItem(R.id.highlight).setTitle(rec.phrases.getPhrase("epub_highlight"));
            menu.findItem(R.id.add_note).setTitle(rec.phrases.getPhrase("epub_add_note"));
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu item ids decide the action; anything else is reported as not handled.
            if (item.getItemId() == R.id.highlight) {
                setSelectAction("highlight");
                browserWrapper.copySelection();
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.add_note) {
                setSelectAction("note");
                browserWrapper.copySelection();
                mode.finish();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the WebView's selected state and drops the reference to the finished mode.
            browser.setSelected(false);
            mCurrentActionMode = null;
        }


    };

    /**
     * Touch-based highlight and note path using the older text ClipboardManager. On each finger
     * lift it shows a wait dialog, and 1.5 s later removes it and acts on whatever text is on the
     * clipboard. Every branch returns false, so the WebView still handles the touch itself.
     */
    private void doPreHoneycombHighlightOrNote() {
        final android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view != null && event != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        final Bundle bundle = new Bundle();
                        bundle.putString("message", rec.phrases.getPhrase("please_wait"));

                        CustomDialogFragment newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_PLEASE_WAIT, bundle);
                        newFragment.show(getActivity().getSupportFragmentManager(), "dialog33");
                        if (getSelectAction().equals("highlight")) {
                            final Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes the wait dialog by its tag "dialog33" before acting
                                    // on the clipboard.
                                    Fragment prev = getFragmentManager().findFragmentByTag("dialog33");
                                    if (prev != null) {
                                        getFragmentManager().beginTransaction().remove(prev).commit();

                                    }
                                    // Only clipboard text is stored; the page reload then replays
                                    // the new highlight.
                                    if (cm != null && cm.hasText()) {
                                        rec.db.addUserEPubHighlight(PrefsUtils.getUserId(rec), assignmentId, pageIndex, cm.getText().toString());
                                        loadIndexAt(pageIndex);
                                    }
                                }
                            }, 1500);
                        } else if (getSelectAction().equals("note")) {
                            final Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment prev = getFragmentManager().findFragmentByTag("dialog33");
                                    if (prev != null) {
                                        getFragmentManager().beginTransaction().remove(prev).commit();
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", rec.phrases.getPhrase("epub_add_note"));
                                    bundle.putBoolean("new", true);
                                    // Prefills the note editor with the clipboard text, or with ""
                                    // when the clipboard holds none.
                                    if (cm != null && cm.hasText()) {
                                        bundle.putString("clipboard", cm.getText().toString());
                                    } else {
                                        bundle.putString("clipboard", "");
                                    }
                                    CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_EPUB_EDIT_NOTE, bundle);
                                    dialogFragment.subscribeToDialogEvents(new DialogEventListener(){
                                        @Override
                                        public void onButtonClicked(int selectedButton, Bundle extras) {
                                            // Button 0 saves a new note for the current page; any
                                            // other button opens the same delete confirmation used
                                            // by the clipboard listener.
                                            if (selectedButton == 0) {
                                                rec.db.addUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, pageIndex, extras.getString("title"), extras.getString("note"));
                                            } else {
                                                extras.putString("title", rec.phrases.getPhrase("delete"));
                                                extras.putString("message", rec.phrases.getPhrase("confirm_delete"));
                                                extras.putSerializable("yes", rec.phrases.getPhrase("yes"));
                                                extras.putSerializable("no", rec.phrases.getPhrase("no"));
                                                CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, extras);
                                                dialogFragment.subscribeToDialogEvents(new DialogEventListener() {
                                                    @Override
                                                    public void onButtonClicked(int selectedButton, Bundle extras) {
                                                        if (selectedButton == 0) {
                                                            rec.db.removeUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, extras.getInt("note_id"));
                                                        }
                                                    }
                                                });
                                                dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog34");
                                            }
                                        }
                                    });
                                    dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog32");
                                }
                            }, 1500);
                        }


                        return false;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public synchronized void onStateUpdate(int state, Bundle extras){
	}
	
	
    /**
     * Destroys the WebView before the fragment goes away; any failure is ignored so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {

            try{
                if(browser != null){
                    browser.destroy();
                }
            }catch(Exception e){

            }
            super.onDestroy();
    }

    /**
     * Reloads the current page's notes and, once the menu exists, sets its titles. The bookmark
     * title compares the exact string from constructBookmark, so the same page with another anchor
     * counts as a different bookmark, and the notes title shows the count, for example "(2)".
     */
    private void i18n() {
        notes = rec.db.getUserEPubNotes(PrefsUtils.getUserId(rec), assignmentId, pageIndex);
        if (mMenu != null) {
            MenuItem add_bookmark = mMenu.findItem(R.id.add_bookmark);
            if (rec.db.getUserEPubStringBookmarks(PrefsUtils.getUserId(rec), assignmentId).contains(constructBookmark())) {
                add_bookmark.setTitle(rec.phrases.getPhrase("epub_remove_bookmark"));
            } else {
                add_bookmark.setTitle(rec.phrases.getPhrase("epub_add_bookmark"));
            }
            mMenu.findItem(R.id.index).setTitle(rec.phrases.getPhrase("epub_index"));
            mMenu.findItem(R.id.bookmarks).setTitle(rec.phrases.getPhrase("epub_bookmarks"));
            mMenu.findItem(R.id.notes).setTitle(rec.phrases.getPhrase("epub_notes") + (notes != null ? (" (" + notes.size() + ")") : ""));
        }
    }

    /**
     * Builds "page#anchor#title" from the current position. With pageIndex 4, anchor "#ch2" and
     * title "Intro" it gives "4#ch2#Intro"; with an empty anchor and title it gives "4##", which
     * String.split("#") reads back as just "4" because trailing empty parts are dropped.
     */
    private String constructBookmark() {
            if (bookmarkHashtag == null || !bookmarkHashtag.contains("#")) {
                return pageIndex + "#" + bookmarkHashtag + "#" + bookmarkHashtagTitle;
            } else {
                return pageIndex + bookmarkHashtag + "#" + bookmarkHashtagTitle;
            }
    }
    
    /**
     * Inflates the reader layout without a parent; the WebView container inside it is filled later
     * in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.epub_screen, null);
    	
    	started = false;
        
    	return view;
    }
    
    /**
     * Inflates the reader menu, sets the bookmark item to add or remove by the exact bookmark
     * string and adds skill-profile items. The skill profile id comes from the arguments, or -1
     * when absent, and the menu is kept for later title updates.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.epub_menu, menu);

        MenuItem remove_highlight = menu.findItem(R.id.remove_highlight);
        MenuItem add_bookmark = menu.findItem(R.id.add_bookmark);

        remove_highlight.setTitle(rec.phrases.getPhrase("epub_remove_highlight"));
        if (rec.db.getUserEPubStringBookmarks(PrefsUtils.getUserId(rec), assignmentId).contains(constructBookmark())) {
            add_bookmark.setTitle(rec.phrases.getPhrase("epub_remove_bookmark"));
        } else {
            add_bookmark.setTitle(rec.phrases.getPhrase("epub_add_bookmark"));
        }

		Bundle arguments = getArguments();
        int skillProfileId = arguments.containsKey("com.garsavo.opmw.skillprofileid") ? arguments.getInt("com.garsavo.opmw.skillprofileid") : -1;
		
		//Display additional menu options for the Skill Profile items 
			MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId, assignmentId, assignmentType);

        mMenu = menu;
	}
    
	/**
     * Override method onOptionsItemSelected to handle events when clicking action bar items
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Highlight and add note both set the action, start WebView selection and show how to
		// select text; the copy that follows does the actual work.
		if (item.getItemId() == R.id.highlight) {
            setSelectAction("highlight");
		    startTextSelection();
            showInstructionDialog();
		} else if (item.getItemId() == R.id.remove_highlight) {
            // Deletes every highlight of the current page, then reloads it so no highlight calls
            // are replayed.
            rec.db.removeUserEPubHighlights(PrefsUtils.getUserId(rec), assignmentId, pageIndex);
            loadIndex(pageIndex);
		} else if (item.getItemId() == R.id.add_bookmark) {
            // Toggles the exact bookmark string for the current position; the item title is then
            // set from the page-level bookmark list, checked against pageIndex.
            if(rec.db.getUserEPubStringBookmarks(PrefsUtils.getUserId(rec), assignmentId).contains(constructBookmark())) {
                rec.db.removeUserEPubBookmark(PrefsUtils.getUserId(rec), assignmentId, constructBookmark());
            } else {
                rec.db.addUserEPubBookmark(PrefsUtils.getUserId(rec), assignmentId, constructBookmark());
            }

            MenuItem add_bookmark = mMenu.findItem(R.id.add_bookmark);
            if (rec.db.getUserEPubBookmarks(PrefsUtils.getUserId(rec), assignmentId).contains(pageIndex)) {
                add_bookmark.setTitle(rec.phrases.getPhrase("epub_remove_bookmark"));
            } else {
                add_bookmark.setTitle(rec.phrases.getPhrase("epub_add_bookmark"));
            }
		} else if (item.getItemId() == R.id.add_note) {
            setSelectAction("note");
		    startTextSelection();
            showInstructionDialog();
		} else if (item.getItemId() == R.id.bookmarks) {
            // Splits each stored bookmark into a page, an anchor without its "#" and a label (the
            // title, else the page number); "5#fig1#Figure" gives page 5, anchor "fig1" and label
            // "Figure". A bookmark whose page part is not a number is skipped without advancing
            // index, which leaves the last label slots null.
            ArrayList<String> bookmarks = rec.db.getUserEPubStringBookmarks(PrefsUtils.getUserId(rec), assignmentId);
            if (bookmarks.size() > 0) {
                String[] items = new String[bookmarks.size()];
                final int[] spineIds = new int[bookmarks.size()];
                final String[] elementIds = new String[bookmarks.size()];
                int index = 0;
                int selected = 0;
                for (String bookmark : bookmarks) {
                    try {
                        String[] args = bookmark.split("#");
                        spineIds[index] = Integer.parseInt(args[0]);
                        if (args.length > 1) {
                            elementIds[index] = args[1];
                        }
                        if (args.length > 2) {
                            items[index++] = args[2];
                        } else {
                            items[index++] = args[0];
                        }
                        // Preselects the entry whose anchor part equals the current
                        // bookmarkHashtag; otherwise the first row stays selected.
                        if (args.length > 1 && bookmarkHashtag.equals(args[1])) {
                            selected = index - 1;
                        }
                    } catch (Exception ex) {

                    }
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", rec.phrases.getPhrase("epub_bookmarks"));
                bundle.putInt("selected", selected);
                bundle.putInt("assign_id", assignmentId);
                bundle.putBoolean("bookmarks", true);
                bundle.putStringArray("items", items);
                CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_CLICKABLE_LIST, bundle);
                dialogFragment.subscribeToDialogEvents(new DialogEventListener(){
                    @Override
                    public void onButtonClicked(int selectedButton, Bundle extras) {
                        // Jumps to the chosen bookmark. loadIndex adds the missing "#" to the
                        // anchor, and the list dialog is then removed by its tag "dialog31".
                        int selectedIndex = extras.getInt("item");
                        setPageIndex(spineIds[selectedIndex]);
                        setBookmarkHashtag(elementIds[selectedIndex]);
                        loadIndexWithAnchor(pageIndex, getBookmarkHashtag());
                        rec.getActiveActivity().getSupportFragmentManager().beginTransaction().remove(rec.getActiveActivity().getSupportFragmentManager().findFragmentByTag("dialog31")).commit();

                    }
                });

                //display
                dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog31");
            } else {
                Messenger.displayToast("epub_no_bookmarks", rec);
            }
		} else if (item.getItemId() == R.id.notes) {
            // Uses the notes list from the last i18n, which belongs to the current page. Each row
            // is the note's title or, when the title is empty, the first 25 characters of the text
            // plus "..." when it is longer; a 40-character note shows 25 characters and "...".
            if (notes.size() > 0) {
                String[] items = new String[notes.size()];
                final int[] ids = new int[notes.size()];
                int index = 0;
                for (EpubNote note : notes) {
                    ids[index] = note.getNoteId();
                    System.out.println("id: " + note.getNoteId());
                    items[index++] = (note.getTitle().equals("") ? (note.getNote().substring(0, note.getNote().length() > 25 ? 25 : note.getNote().length()) + (note.getNote().length() > 25 ? "..." : "")) : note.getTitle());
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", rec.phrases.getPhrase("epub_notes"));
                bundle.putInt("assign_id", assignmentId);
                bundle.putBoolean("notes", true);
                bundle.putIntArray("ids", ids);
                bundle.putStringArray("items", items);
                CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_CLICKABLE_LIST, bundle);
                dialogFragment.subscribeToDialogEvents(new DialogEventListener(){
                    @Override
                    public void onButtonClicked(int selectedButton, Bundle extras) {
                        // Maps the chosen row to its note id through the parallel ids array,
                        // closes the list and opens the stored note for editing. Saving updates
                        // it, and the other button asks before deleting; both paths refresh the
                        // menu through i18n.
                        int selectedNote = ids[extras.getInt("item")];
                        rec.getActiveActivity().getSupportFragmentManager().beginTransaction().remove(rec.getActiveActivity().getSupportFragmentManager().findFragmentByTag("dialog31")).commit();
                        EpubNote note = rec.db.getUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, selectedNote);
                        if (note != null) {
		                    Bundle bundle = new Bundle();
		                    bundle.putString("title", note.getTitle());
		                    bundle.putInt("note_id", note.getNoteId());
		                    bundle.putBoolean("edit", true);
		                    bundle.putString("user_text", note.getNote());
            				CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_EPUB_EDIT_NOTE, bundle);
            				dialogFragment.subscribeToDialogEvents(new DialogEventListener(){
            					@Override
            					public void onButtonClicked(int selectedButton, Bundle extras) {
            						if (selectedButton == 0) {
            							rec.db.updateUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, extras.getInt("note_id"), extras.getString("title"), extras.getString("note"));
                                        i18n();
            						} else {
		                                extras.putString("title", rec.phrases.getPhrase("delete"));
		                                extras.putString("message", rec.phrases.getPhrase("confirm_delete"));
		                                extras.putSerializable("yes", rec.phrases.getPhrase("yes"));
		                                extras.putSerializable("no", rec.phrases.getPhrase("no"));
		        		                CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, extras);
		        		                dialogFragment.subscribeToDialogEvents(new DialogEventListener() {
		        		                    @Override
		        		                    public void onButtonClicked(int selectedButton, Bundle extras) {
		        		                        if (selectedButton == 0) {
		        		                            rec.db.removeUserEPubNote(PrefsUtils.getUserId(rec), assignmentId, extras.getInt("note_id"));
                                                    i18n();
		        		                        }
		        		                    }
		        		                });
		        		                dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog34");
            						}
            					}
            				});
                    	    dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog32");
                        } else {
                            Messenger.displayToast("epub_no_notes", rec);
                        }
                    }
                });

                //display
                dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog31");
            } else {
                Messenger.displayToast("epub_no_notes", rec);
            }
		} else if (item.getItemId() == R.id.index) {
            // Table-of-contents labels are taken in the map's iteration order and null entries are
            // skipped. The chosen row is mapped back to a TOC key by adding one, so row 0 reads
            // key 1.
            String[] items = new String[epub.toc.size()];
            int index = 0;
            for (Map.Entry<Integer, TocObject> entry : epub.toc.entrySet()) {
                TocObject obj = entry.getValue();
                if (obj != null) {
                    items[index] = obj.name;
                    index++;
                }
            }

			Bundle bundle = new Bundle();
			bundle.putString("title", rec.phrases.getPhrase("epub_index"));
			bundle.putInt("selected", tocIndex - 1);
			bundle.putStringArray("items", items);			
			CustomDialogFragment dialogFragment =  CustomDialogFragment.newInstance(DialogID.DIALOG_CLICKABLE_LIST, bundle); 
			dialogFragment.subscribeToDialogEvents(new DialogEventListener(){
				@Override
				public void onButtonClicked(int selectedButton, Bundle extras) {
					int selectedIndex = extras.getInt("item") + 1;
                    tocIndex = selectedIndex;
                    // Turns the TOC entry's file part into a manifest id and then a spine
                    // position. For "ch3.xhtml#s2" the page is the spine entry of "ch3.xhtml" and
                    // the anchor becomes "#s2"; without an anchor, the previous bookmarkHashtag is
                    // kept.
                    setPageIndex(getSpineOrderForId(getManifestIdFromSrc(epub.toc.get(selectedIndex).src.split("#")[0]), epub));
                    int idx = epub.toc.get(selectedIndex).src.lastIndexOf("#");
                    if (idx != -1) {
                        setBookmarkHashtag("#" + epub.toc.get(selectedIndex).src.substring(idx + 1));
                    }
                    // Loads the TOC target URL directly instead of through loadIndex, so the
                    // previous and next buttons are not updated here.
                    loadEPubUrl(Path.CONTENT_PROVIDER_PREFIX + "/" + epub.path + epub.toc.get(selectedIndex).src, epub.toc.get(selectedIndex));

					Fragment prev = getFragmentManager().findFragmentByTag("dialog31");
		            if (prev != null) {
		            	getFragmentManager().beginTransaction().remove(prev).commit();
		            }
				}
			});

			//display
			dialogFragment.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog31");
		} else {
			// Any other item goes to the skill-profile handler with the profile id from the
			// arguments, or -1.
			Bundle arguments = getArguments();
            int skillProfileId = arguments.containsKey("com.garsavo.opmw.skillprofileid") ? arguments.getInt("com.garsavo.opmw.skillprofileid") : -1;
            
            MenuUtils.handleSkillProfileMenuAction(rec, item, item.getItemId(), skillProfileId, assignmentId, assignmentType, this);
			return false;  
		}

		return false;
	}
    
    /**
     * Shows the text-selection instructions under the tag "dialog28", which does not block
     * selection already started.
     */
    private void showInstructionDialog() {
        //Show instruction dialog
        Bundle bundle = new Bundle();
        bundle.putString("message", rec.phrases.getPhrase("epub_select_text_instructions"));
        bundle.putString("ok", rec.phrases.getPhrase("ok"));
        CustomDialogFragment newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, bundle);
        newFragment.show(getActivity().getSupportFragmentManager(), "dialog28");
    }
    
    /**
     * Before each display, sets the bookmark item's icon and title from the page-level bookmark
     * list, checked against pageIndex.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) { 
    	
    	MenuItem add_bookmark = menu.findItem(R.id.add_bookmark);
        if(rec.db.getUserEPubBookmarks(PrefsUtils.getUserId(rec), assignmentId).contains(pageIndex)) {
        	add_bookmark.setIcon(android.R.drawable.ic_menu_delete);
            add_bookmark.setTitle(rec.phrases.getPhrase("epub_remove_bookmark"));
		} else {
        	add_bookmark.setIcon(android.R.drawable.ic_menu_add);
            add_bookmark.setTitle(rec.phrases.getPhrase("epub_add_bookmark"));
		}

        super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Passes validation results to the shared handler and swallows any exception it throws.
     */
    @Override
    public synchronized void onValidationUpdate(int validationCode, String requestId) {

	    if (rec != null){
	    	try {
				ValidationUtils.processActivityValidationRequest(getActivity(), validationCode, requestId, rec);
	    	} catch (Exception ex){
	    	}
	    }
	}

    /**
     * After a language change, re-reads the menu titles and the note count; failures are ignored.
     */
    @Override
    public synchronized void onLanguageUpdate() {

        if (rec == null){
            return;
        }
        
        try{
        	i18n();
        } catch (Exception ex){
        	
        }
    }

    @Override
    public synchronized void onAssignmentFileDownloadProgress(int progress, String itemType, int assignmentId, int assignmentState) {
    }
    
    @Override
    public void onAssignmentFileDownloadRemoved(AssignmentDownload assignment) {
    }

    @Override
    public void onAssignmentFileDownloadPrioritized(AssignmentDownload assignment) {
    }


	/**
	 * Download progress arrives through EventBus and is handed to the UI thread, where it goes to
	 * the download progress callback, which is empty in this fragment.
	 */
	@Subscribe
	public void handleAssignmentFileDownloadProgress(final DownloadProgressEvent progressEvent) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onAssignmentFileDownloadProgress(progressEvent.getProgress(), progressEvent.getItemType(), 
						progressEvent.getId(), progressEvent.getState());
			}
		});
	}
	
    /**
     * Called from the timeout notice's dismiss button so that the next timeout event can show the
     * notice again.
     */
    private void clearAutoCloseDialogShowing() {
    	   this.autoCloseDialogShowing = false;
	}
    
	/**
	 * Always sets a non-null argument bundle, so getArguments never returns null, but
	 * onActivityCreated still needs the nugget id key in it.
	 */
	public static PlayEPubFragment newInstance(Bundle arguments){
        // Create a new fragment instance.
        PlayEPubFragment fragment = new PlayEPubFragment();

        // add in the arguments passed in...
        if (arguments != null){
            fragment.setArguments(arguments);
        } else {
            fragment.setArguments(new Bundle());
        }

        return (fragment);
    }

    /**
     * Blocks swipe navigation while the user selects, and shows the highlight and note popup at
     * the touch point, anchored to the bookmarks menu view.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        fulfillNavigationRequest = false;
        mQuickAction.show((int) e.getX(), (int) e.getY(), 20, 50, (View) getActivity().findViewById(R.id.bookmarks));
        mQuickAction.setAnimStyle(3);
    }

    @Override
    public void onTouchUp(MotionEvent e) {
        // After a long press, copies the selection; the clipboard change then runs the highlight
        // or note step, and navigation is allowed again.
        if (!fulfillNavigationRequest) {
            browserWrapper.copySelection();
        }
        fulfillNavigationRequest = true;
    }

    private String getSelectAction() {
        return selectAction;
    }

    private void setSelectAction(String selectAction) {
        this.selectAction = selectAction;
    }

    private int getPageIndex() {
        return pageIndex;
    }

    private void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    private void setClipboardText(String clipboardText) {
        this.clipboardText = clipboardText;
    }

    private String getClipboardText() {
        return clipboardText;
    }

    private StringBuilder getAllHighlights() {
        return allHighlights;
    }

    private void loadIndexAt(int idx) {
        loadIndex(idx);
    }

    private void loadIndexWithAnchor(int idx, String anchor) {
        loadIndex(idx, anchor);
    }

    /**
     * An empty anchor becomes a bare "#" at the end of the page URL in loadIndex.
     */
    private void loadIndex(int idx) {
        loadIndex(idx, "");
    }

    private String getBookmarkHashtag() {
        return bookmarkHashtag;
    }

    private void setBookmarkHashtag(String bookmarkHashtag) {
        this.bookmarkHashtag = bookmarkHashtag;
    }

    private void setBookmarkHashtagTitle(String bookmarkHashtagTitle) {
        this.bookmarkHashtagTitle = bookmarkHashtagTitle;
    }

    private int getAssignmentId() {
        return assignmentId;
    }

    private Epub getEpub() {
        return epub;
    }

    private WebView getBrowser() {
        return browser;
    }

    /**
     * Loads spine page idx and ignores indexes outside 0 to size - 1. It disables previous on the
     * first page and next on the last; with three pages, idx 2 enables previous and disables next.
     * The anchor is used as given when it contains "#", otherwise "#" is prepended, so "ch2"
     * becomes "#ch2" and "" becomes "#". The URL is the content prefix, the book path and the
     * manifest file of the spine entry.
     */
    private void loadIndex(int idx, String anchor) {
        if (idx >= 0 && idx < epub.spine.size()) {
            setPageIndex(idx);

            if (epub.spine.size() == 1 || pageIndex == 0) {
                ((Button) getView().findViewById(R.id.previous)).setEnabled(false);
            } else {
                ((Button) getView().findViewById(R.id.previous)).setEnabled(true);
            }
            if (pageIndex == epub.spine.size() - 1 || epub.spine.size() == 1) {
                ((Button) getView().findViewById(R.id.next)).setEnabled(false);
            } else {
                ((Button) getView().findViewById(R.id.next)).setEnabled(true);
            }

            if (epub == null) {
                getFragmentManager().popBackStack();
            } else
                if (epub.spine.size() > 0 && epub.spine.size() > pageIndex) {
                    loadEPubUrl(Path.CONTENT_PROVIDER_PREFIX + "/" + epub.path + epub.manifest.get(epub.spine.get(pageIndex)) + (anchor != null && anchor.contains("#") ? anchor : "#" + anchor), getTocObjectForId(epub.spine.get(pageIndex), epub));
                }
        }
    }

    /**
     * Linear search of the manifest for an exact file path; returns the first matching id, or null
     * when none matches.
     */
    private String getManifestIdFromSrc(String src) {
        String manifestId = null;

            for (Map.Entry<String, String> entry : epub.manifest.entrySet()) {
                if (entry.getValue().equals(src)) {
                    return entry.getKey();
                }
            }

        return manifestId;
    }

    /**
     * Returns the spine position whose manifest id equals id, or null when the id is not in the
     * spine.
     */
    private Integer getSpineOrderForId(String id, Epub eBook) {
        for (Map.Entry<Integer, String> entry : eBook.spine.entrySet()) {
            if (entry.getValue().equals(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Finds the TOC entry whose src exactly equals the manifest file of id, so an entry whose src
     * carries an anchor does not match; returns null when none does, and the page title is then
     * left unchanged.
     */
    private TocObject getTocObjectForId(String id, Epub eBook) {
        TocObject tocObject = null;

        String src  = eBook.manifest.get(id);
        for (TocObject obj : eBook.toc.values()) {
            if (obj.src.equals(src)) {
                return obj;
            }
        }
        return tocObject;
    }

    /**
     * Rebuilds allHighlights for the current page. Each stored text becomes a case-insensitive
     * regular expression in which parentheses, *, ^, +, ?, backslash and the two-character
     * sequences [' and '] are replaced by ".", and newlines by spaces. For example "f(x)+1"
     * becomes /f.x..1/ig.
     */
    private void loadEPubUrl(String path, TocObject ref) {
    	    //add javascript to this to tell us when it's ok to highlight
    	    allHighlights = new StringBuilder();

            for (String s : rec.db.getUserEPubPageHighlights(PrefsUtils.getUserId(rec), getAssignmentId(), getPageIndex())) {
                allHighlights.append("doHighlight(document.body,'highlight',/" + s.replaceAll("'", "\\'").replaceAll("\"", "\\\"").replaceAll("\\(", ".").replaceAll("\\)", ".").replaceAll("\n", " ").replaceAll("\\*", ".").replaceAll("\\^", ".").replaceAll("\\+", ".").replaceAll("\\?", ".").replaceAll("\\['", "..").replaceAll("'\\]", "..").replaceAll("\\\\", ".") + "/ig);");
            }

        InputStream in = null;
        BufferedReader buffreader = null;
        try {
            in = getActivity().getResources().openRawResource(R.raw.dohighlight);
            buffreader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            String line;
            // Copies the raw dohighlight resource to dohighlight.js in the book folder on every
            // load, the file onPageFinished points its script element at; read or write errors are
            // ignored and the page still loads.
            File cacheFile = new File(getEpub().path + "/dohighlight.js");
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(cacheFile));
            while ((line = buffreader.readLine()) != null) {
                writer.append(line);
                writer.append(System.getProperty("line.separator"));
            }
            writer.close();
        } catch (UnsupportedEncodingException exception) {
        } catch (IOException exception) {
        } finally {
            try {
                buffreader.close();
                in.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

            // Loads the page, uses the matching TOC name as the activity title when one exists,
            // and refreshes notes and menu titles for the new page.
            getBrowser().loadUrl(path);

            if (ref != null) {
                getActivity().setTitle(ref.name);
            }

    	    Logger.log(LOG_TAG, "we need path " + path);
        i18n();
    }
}
