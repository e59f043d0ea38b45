package com.garsavo.opmw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

/**
 * Screen for viewing an announcement
 * 
 */
public class ViewAnnouncementScreen extends OnPointFragmentActivity implements ApplicationEventListener {

	private static final String LOG_TAG = "ViewAnnouncementScreen";
	private static final boolean DBG = false;

	private Announcement announcement;
	private boolean started = false;
	private ApplicationState rec;


	/**
	 * Localizes the strings on this activity
	 * 
	 */
	private void i18n() {
		setTitle(rec.phrases.getPhrase("announcement_header"));

		((TextView) findViewById(R.id.id))
				.setText(rec.phrases.getPhrase("id"));
		((TextView) findViewById(R.id.title))
				.setText(rec.phrases.getPhrase("title"));
		((TextView) findViewById(R.id.message))
				.setText(rec.phrases.getPhrase("message"));
		((TextView) findViewById(R.id.author))
				.setText(rec.phrases.getPhrase("author"));
	}

	/**
	 * Initializes an announcement object
	 * 
	 * @param id
	 *            Id of the announcement
	 */
	private synchronized void initializeAnnouncement(int id) {
		
		// The announcement is looked up by the current user's id together with the requested id.
		announcement = rec.db.getUserAnnouncement(PrefsUtils.getUserId(rec), id);

		// finish() does not return from onCreate, so the caller must check for null itself.
		if (announcement == null) {
			
			Messenger.displayToast("generic_error_item_not_retrieved",
					-3, rec);
			finish();
		}
	}

	/**
	 * Initializes the UI components
	 * 
	 */
	private synchronized void initializeUIComponents() {
		
		((TextView) findViewById(R.id.announcementid_value))
				.setText("" + announcement.getId());
		((TextView) findViewById(R.id.announcementtitle_value))
				.setText(announcement.getName());
		((TextView) findViewById(R.id.announcementbody_value)).setText(Html
				.fromHtml(announcement.getText()));
		((TextView) findViewById(R.id.announcementauthor_value))
				.setText(announcement.getAuthor());
	}
	
	/**
	 * Marks this announcement as not viewed, if it is currently viewed
	 * 
	 */
	private void setAnnouncementNotViewed(){
		// Updater is called only when the flag really changes, so repeated menu taps send nothing.
		if(announcement.isViewed()){
			announcement.setViewed(false);
			Updater.updateAnnouncementViewedStatus(announcement.getId(), false, rec);
		}
	}
	
	/**
	 * Marks this announcement as viewed, if it is not viewed yet
	 * 
	 */
	private void setAnnouncementViewed(){
		if(!announcement.isViewed()){
			announcement.setViewed(true);
			Updater.updateAnnouncementViewedStatus(announcement.getId(), true, rec);
		}
	}

	/**
	 * Initializes the activity
	 * 
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		rec = ((ApplicationState) getApplication());
		
		rec.setActiveActivity(this);

		setContentView(R.layout.viewannouncement);

		Intent intent = getIntent();

		// The default of -1 is never used because hasExtra has already been checked.
		if (intent.hasExtra("com.garsavo.opmw.announcementid")) {
			initializeAnnouncement(intent.getIntExtra(
					"com.garsavo.opmw.announcementid", -1));
			// The activity is already finishing when the announcement was not found
			if (announcement == null)
				return;
			initializeUIComponents();
			// Opening the announcement marks it as read.
			setAnnouncementViewed();
			i18n();
		} else {
			Messenger.displayToast("generic_error_item_not_retrieved",
					-3, rec);
			finish();
		}

	}

	/**
	 * Builds the application menu
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.announcement_menu, menu);
		menu.findItem(R.id.mark_as_unread).setTitle(rec.phrases.getPhrase("message_mark_as_unread"));
		menu.findItem(R.id.mark_as_read).setTitle(rec.phrases.getPhrase("message_mark_as_read"));
		
		return true;
	}
	
	/**
	 * Updates the language associated with the activity
	 * 
	 */
	@Override
	public synchronized void onLanguageUpdate() {
	
		if(rec == null)
			return;
		
		try
		{
			i18n();	
		}
		catch(Exception e)
		{
			// Nothing to do in this case
		}

	}
	
	/**
	 * Handles selection of items from the menu
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.mark_as_read){
			setAnnouncementViewed();
		}else if(item.getItemId() == R.id.mark_as_unread){
			setAnnouncementNotViewed();
		}
			
		// Every menu item counts as handled, including ids other than the two checked.
		return true;
	}

	/**
	 * Updated the activity state when it is paused
	 * 
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		// The active activity is cleared on every pause, not only when finishing.
		rec.resetActiveActivity(this);
	}

	/**
	 * Updates the activity state when it it resumed
	 * 
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		
		if(rec== null)
			rec = ((ApplicationState) getApplication());
		
		rec.setActiveActivity(this);

		// The first onResume follows onCreate, which has already filled the views. Later resumes
		// refresh them and the phrases.
		if (started) {
			initializeUIComponents();
			i18n();
		}

		started = true;
	}
	
	@Override
	public synchronized void onStateUpdate(int messageType, Bundle data)
	{
		if(rec == null)
			return;
	}

	/**
	 * Sets the title for this activity
	 * 
	 */
	@Override
	public synchronized void setTitle(CharSequence title) {
		// All titles, including the one set by i18n, go through SessionUtils.
		SessionUtils.setTitle(this, title);
	}


	/**
	 * Updates the validation state for the activity
	 * 
	 */
	@Override
	public synchronized void onValidationUpdate(int presentationElementCode, String debugMessage) {
		
		if(rec == null)
			return ;
		
		try
		{
			ValidationUtils.processActivityValidationRequest(this, presentationElementCode, debugMessage, rec);
		}
		catch(Exception e)
		{
		}
	}

	public void onThumbnailDownload(String url, int id) {
		// Not implemented by this activity
	}
}
