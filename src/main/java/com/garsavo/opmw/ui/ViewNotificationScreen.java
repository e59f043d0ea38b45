package com.garsavo.opmw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

/**
 * Activity form of the message view. It handles notifications only and always offers delete,
 * mark-as-read and mark-as-unread.
 */
public class ViewNotificationScreen extends OnPointFragmentActivity implements
    ApplicationEventListener {

  private static final String LOG_TAG = "ViewNotificationScreen";

  private static final boolean DBG = false;

  private ApplicationState rec;

  private boolean started = false;

  private Notification notification;

  //**********************************************************
  //************************* INITIALIZATION *****************
  //**********************************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    rec = (ApplicationState) getApplication();
    rec.setActiveActivity(this); // receive notifications

    // Without the col extra a custom title bar is requested before Honeycomb. requestWindowFeature
    // must come before setContentView.
    if (!getIntent().hasExtra("col")) {
      if (!ActivityHelper.isHoneycomb()) // custom title bar before HONEYCOMB
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    setContentView(R.layout.viewnotification);

    // The col extra decides the title bar here too: set up when absent, otherwise the scroll view
    // gets a white background instead.
    if (!getIntent().hasExtra("col"))
      SessionUtils.setupTitleBar(this, rec, true);
    else
      ((ScrollView) findViewById(R.id.parent))
          .setBackgroundResource(R.drawable.onpoint_white);

    Intent launcher = getIntent();
    if (launcher.hasExtra("com.garsavo.opmw.notificationid")) {

      initializeNotification(launcher
          .getIntExtra("com.garsavo.opmw.notificationid", -1));
      // The activity is already finishing when the notification was not found
      if (notification == null)
        return;
      // The order matters: values are filled while the viewed flag is still the stored one, then
      // it is marked viewed, then the labels are set.
      initializeUIComponents();
      setNotificationViewed();
      i18n();
    }

    else {
      Messenger.displayToast("generic_error_item_not_retrieved",
          -3, this.rec);
      finish();
      return;
    }
  }

  /**
   * Set the title and the label texts
   */
  private void i18n() {
    // Set the headers
    setTitle(rec.phrases.getPhrase("notification_header"));

    // Set the phrases
    ((TextView) findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
    ((TextView) findViewById(R.id.title)).setText(rec.phrases
        .getPhrase("title"));
    ((TextView) findViewById(R.id.message)).setText(rec.phrases
        .getPhrase("message"));
    ((TextView) findViewById(R.id.date)).setText(rec.phrases.getPhrase("date"));
  }

  /**
   * Assumes notification is non-null. It is only called after a successful lookup in onCreate, or
   * on a later resume.
   */
  private synchronized void initializeUIComponents() {
    ((TextView) findViewById(R.id.notificationid_value)).setText(""
        + notification.getId());
    ((TextView) findViewById(R.id.notificationtitle_value))
        .setText(notification.getTitle());
    ((TextView) findViewById(R.id.notificationbody_value)).setText(Html
        .fromHtml(notification.getText()));
    ((TextView) findViewById(R.id.notificationdate_value))
        .setText(TimeUtils.formatReadableDateTime(notification.getDate(), true,
            rec));

  }

  /**
   * finish() does not stop onCreate, so the caller checks for a null notification itself.
   */
  private synchronized void initializeNotification(int notificationid) {
    // Get the notification
    notification = rec.db.getUserNotification(PrefsUtils.getUserId(rec),
        notificationid);
    if (notification == null) {
      Messenger.displayToast("generic_error_item_not_retrieved",
          -3, this.rec);
      finish();
      return;
    }
  }

  //**********************************************************
  //************************ APP EVENTS **********************
  //**********************************************************

  @Override
  public synchronized void onLanguageUpdate() {
    if (rec == null)
      return;

    try {
      i18n();
    } catch (Exception e) {
    }
  }

  @Override
  public synchronized void onValidationUpdate(int request, String responseXml) {
    if (rec == null)
      return;

    try {
      ValidationUtils.processActivityValidationRequest(this, request,
          responseXml, rec);
    } catch (Exception e) {
    }
  }

  @Override
  public synchronized void onResume() {
    super.onResume();

    if (rec == null) {

      rec = (ApplicationState) getApplication();
    }

    // Registration happens on every resume because onPause resets it.
    rec.setActiveActivity(this); // receive notifications

    // The first resume follows onCreate, which already filled the view.
    if (started) {
      initializeUIComponents();
      i18n();
    }

    started = true;
  }

  @Override
  public synchronized void onPause() {
    super.onPause();

    // Unregistered while paused so events stop reaching this screen.
    rec.resetActiveActivity(this);
  }

  @Override
  public synchronized void onStateUpdate(int state, Bundle extras) {
    if (rec == null)
      return;
  }

  //**********************************************************
  //************************* USER ACTIONS *******************
  //**********************************************************
  
  
  /**
   * Set the notification viewed from 0 to 1
   */
  private void setNotificationViewed() {
    
    //Change the local object and update the db
    if (!notification.isViewed()) {
      notification.setViewed(true);
      Updater.updateNotificationViewedStatus(notification.getId(), true, rec);
    }
  }
  
  /**
   * Set the notification viewed from 1 to 0
   */
  private void setNotificationNotViewed() {
    
    //Change the local object and update the db
    if (notification.isViewed()) {
      notification.setViewed(false);
      Updater.updateNotificationViewedStatus(notification.getId(), false, rec);
    }
  }
  

  //**********************************************************
  //************************* MENU ***************************
  //**********************************************************

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Visibility is never toggled here, so both read and unread stay as inflated.
    inflater.inflate(R.menu.notification_menu, menu);

    // Set the menu values
    menu.findItem(R.id.mark_as_unread).setTitle(
        rec.phrases.getPhrase("message_mark_as_unread"));
    menu.findItem(R.id.mark_as_read).setTitle(
        rec.phrases.getPhrase("message_mark_as_read"));
    menu.findItem(R.id.message_delete).setTitle(
        rec.phrases.getPhrase("message_message_delete"));

    return true;

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Mark as read
    if (item.getItemId() == R.id.mark_as_read) {
      // The menu is not rebuilt after a change, so both items stay available.
      setNotificationViewed();
    }
    
    // Mark as unread
    else if (item.getItemId() == R.id.mark_as_unread) {
      setNotificationNotViewed();
    }
    
    // Delete the notification
    else if (item.getItemId() == R.id.message_delete) {

        // Delete the notification in the db
        Updater.deleteNotification(notification.getId(), rec);
        
        // Closes the screen once the notification is deleted.
        finish();
        
      }

    return true;
  }

  public void onThumbnailDownload(String xml, int id) {
  }
}
