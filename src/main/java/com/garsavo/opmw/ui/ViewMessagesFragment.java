package com.garsavo.opmw.ui;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

/**
 * Shows a single notification or announcement, picked by which id key the arguments carry, and
 * lets the user switch its viewed state. Only notifications can be deleted.
 */
public class ViewMessagesFragment extends OnPointFragment implements
    ApplicationEventListener {

  private static final String LOG_TAG = "ViewMessagesFragment";

  private static final boolean DBG = false;

  private ApplicationState rec;

  private boolean started = false;
  private boolean mDualPane;

  private Announcement announcement;
  private Notification notification;
  private String currentMessageType;

  //**********************************************************
  //************************* INITIALIZATION *****************
  //**********************************************************

  public static ViewMessagesFragment newInstance(Bundle extras) {
    // With null extras the fragment is created without arguments.
    ViewMessagesFragment vmf = new ViewMessagesFragment();

    if (extras != null)
      vmf.setArguments(extras);

    return vmf;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.viewnotification, container, false);

    // When placed in the details container, the scroll view gets a white background.
    if (getId() == R.id.details)
      ((ScrollView) v.findViewById(R.id.parent))
          .setBackgroundResource(R.drawable.onpoint_white);

    // Cleared with each new view so the first onResume after it skips the refresh, since
    // onActivityCreated has just filled the view.
    started = false;

    return v;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The application state is fetched and this fragment registered as active only once;
    // onActivityCreated and onResume repeat the same guard.
    if (this.rec == null) {
      this.rec = (ApplicationState) getActivity().getApplication();
      this.rec.setActiveFragment(this);
    }

    BaseBundle extras = getArguments();

    int id = -1;
    // See if its a notification
    if (extras.containsKey("com.garsavo.opmw.notificationid")) {
      // The notification key is checked first, so it wins if both ids are present.
      id = extras.getInt("com.garsavo.opmw.notificationid", -1);
      currentMessageType = "notification";
    }
    // or an announcement
    else if (extras.containsKey("com.garsavo.opmw.announcementid")) {
      id = extras.getInt("com.garsavo.opmw.announcementid", -1);
      currentMessageType = "announcement";
    }
    // or invalid
    else {
      // Neither key present: report the error and pop this fragment. currentMessageType stays
      // null.
      Messenger.displayToast("generic_error_item_not_retrieved",
          -3, this.rec);
      getFragmentManager().popBackStack();
      return;
    }

    // Load first, then mark viewed. A failed lookup leaves the field null, and the set-viewed
    // helpers ignore a null message.
    if (currentMessageType.equals("notification")) {
      initializeNotification(id);
      setNotificationViewed();
    }

    else if (currentMessageType.equals("announcement")) {
      initializeAnnouncement(id);
      setAnnouncementViewed();
    }

    // Set the option menu
    setHasOptionsMenu(true);

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (this.rec == null) {
      this.rec = (ApplicationState) getActivity().getApplication();
      this.rec.setActiveFragment(this);
    }

    // Dual pane means the host activity has a leftpane view that is currently visible.
    View detailsFrame = getActivity().findViewById(R.id.leftpane);
    mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

    // Values first, then labels. Both need getView(), so this must run after onCreateView.
    initializeUIComponents();

    i18n();

  }

  /**
   * Set the title and the label texts
   */
  private void i18n() {
    // If this is a notification
    if (currentMessageType.equals("notification")) {
      // The R.id.date label reads "date" here but "author" for announcements, matching what
      // initializeUIComponents puts in the value view.
      getActivity().setTitle(rec.phrases.getPhrase("notification_header"));

      // set the date phrase
      ((TextView) getView().findViewById(R.id.date)).setText(rec.phrases
          .getPhrase("date"));
    }

    // If this is an announcement
    else if (currentMessageType.equals("announcement")) {
      getActivity().setTitle(rec.phrases.getPhrase("announcement_header"));

      // Set the author phrase
      ((TextView) getView().findViewById(R.id.date)).setText(rec.phrases
          .getPhrase("author"));
    }

    // Set the other phrases
    ((TextView) getView().findViewById(R.id.id)).setText(rec.phrases
        .getPhrase("id"));
    ((TextView) getView().findViewById(R.id.title)).setText(rec.phrases
        .getPhrase("title"));
    ((TextView) getView().findViewById(R.id.message)).setText(rec.phrases
        .getPhrase("message"));
  }

  /**
   * Fills the value views from whichever message was loaded and leaves them empty if the lookup
   * failed. Synchronized with the event callbacks that can also touch the view.
   */
  private synchronized void initializeUIComponents() {

    // Ids are turned into strings because TextView.setText(int) treats an int as a string resource
    // id.
    if (currentMessageType.equals("notification") && notification != null) {
      ((TextView) getView().findViewById(R.id.notificationid_value))
          .setText("" + notification.getId());
      ((TextView) getView().findViewById(R.id.notificationtitle_value))
          .setText(notification.getTitle());
      ((TextView) getView().findViewById(R.id.notificationbody_value))
          .setText(Html.fromHtml(notification.getText()));
      ((TextView) getView().findViewById(R.id.notificationdate_value))
          .setText(TimeUtils.formatReadableDateTime(notification.getDate(),
              true, rec));
    }

    else if (currentMessageType.equals("announcement")
        && announcement != null) {

      ((TextView) getView().findViewById(R.id.notificationid_value))
          .setText("" + announcement.getId());
      ((TextView) getView().findViewById(R.id.notificationtitle_value))
          .setText(announcement.getName());
      ((TextView) getView().findViewById(R.id.notificationbody_value))
          .setText(Html.fromHtml(announcement.getText()));
      ((TextView) getView().findViewById(R.id.notificationdate_value))
          .setText(announcement.getAuthor());
    }

  }

  /**
   * On a miss this shows the error and pops the fragment but returns normally, so the caller keeps
   * going with a null notification.
   */
  private synchronized void initializeNotification(int notificationid) {
    // Get the notification
    notification = rec.db.getUserNotification(PrefsUtils.getUserId(rec),
        notificationid);
    if (notification == null) {
      Messenger.displayToast("generic_error_item_not_retrieved",
          -3, this.rec);
      getFragmentManager().popBackStack();
      return;
    }
  }

  private synchronized void initializeAnnouncement(int announcementid) {
    // Get the announcement
    announcement = rec.db.getUserAnnouncement(PrefsUtils.getUserId(rec),
        announcementid);
    if (announcement == null) {
      Messenger.displayToast("generic_error_item_not_retrieved",
          -3, this.rec);
      getFragmentManager().popBackStack();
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

    // i18n goes through getView(), so an event arriving while no view exists throws. That
    // exception is ignored.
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
      ValidationUtils.processActivityValidationRequest(getActivity(), request,
          responseXml, rec);
    } catch (Exception e) {
    }
  }

  @Override
  public synchronized void onResume() {
    super.onResume();

    if (rec == null) {

      rec = (ApplicationState) getActivity().getApplication();
      rec.setActiveFragment(this);

    }

    // The first resume follows onActivityCreated, which already filled the view. Later resumes
    // refresh values and labels.
    if (started) {
      initializeUIComponents();
      i18n();
    }

    started = true;

  }

  @Override
  public synchronized void onPause() {
    super.onPause();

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
    // Change the local object and update the db
    if (notification != null && !notification.isViewed()) {
      // The local flag is changed first so a rebuilt menu reflects it. Updater then persists the
      // new state.
      notification.setViewed(true);
      Updater.updateNotificationViewedStatus(notification.getId(), true, rec);
    }
  }

  /**
   * Set the announcement viewed from 0 to 1
   */
  private void setAnnouncementViewed() {
    // Change the local object and update the db
    if (announcement != null && !announcement.isViewed()) {
      announcement.setViewed(true);
      Updater.updateAnnouncementViewedStatus(announcement.getId(), true, rec);
    }
  }

  /**
   * Set the notification viewed from 1 to 0
   */
  private void setNotificationNotViewed() {
    // Change the local object and update the db
    if (notification != null && notification.isViewed()) {
      notification.setViewed(false);
      Updater.updateNotificationViewedStatus(notification.getId(), false, rec);
    }
  }

  /**
   * Set the announcement viewed from 1 to 0
   */
  private void setAnnouncementNotViewed() {
    // Change the local object and update the db
    if (announcement != null && announcement.isViewed()) {
      announcement.setViewed(false);
      Updater.updateAnnouncementViewedStatus(announcement.getId(), false, rec);
    }
  }

  //**********************************************************
  //************************* MENU ***************************
  //**********************************************************

  @Override
  public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
    inflater.inflate(R.menu.notification_menu, optionsMenu);

    // Set the menu values
    optionsMenu.findItem(R.id.mark_as_unread).setTitle(
        rec.phrases.getPhrase("message_mark_as_unread"));
    optionsMenu.findItem(R.id.mark_as_read).setTitle(
        rec.phrases.getPhrase("message_mark_as_read"));

    // Set the proper read/unread options for the current message
    if (currentMessageType != null) {
      // Exactly one of mark-as-read and mark-as-unread is shown, chosen by the current viewed
      // flag. If the message did not load, neither is changed.
      if (currentMessageType.equals("notification") && notification != null &&
          notification.isViewed()) {
        optionsMenu.findItem(R.id.mark_as_read).setVisible(false);
        optionsMenu.findItem(R.id.mark_as_unread).setVisible(true);
      } else if (currentMessageType.equals("announcement") &&
          announcement != null &&
          announcement.isViewed()) {
        optionsMenu.findItem(R.id.mark_as_read).setVisible(false);
        optionsMenu.findItem(R.id.mark_as_unread).setVisible(true);
      } else {
        if (currentMessageType.equals("notification") && notification != null &&
            !notification.isViewed()) {
          optionsMenu.findItem(R.id.mark_as_read).setVisible(true);
          optionsMenu.findItem(R.id.mark_as_unread).setVisible(false);
        } else if (currentMessageType.equals("announcement") &&
            announcement != null &&
            !announcement.isViewed()) {
          optionsMenu.findItem(R.id.mark_as_read).setVisible(true);
          optionsMenu.findItem(R.id.mark_as_unread).setVisible(false);
        }
      }

      // Set the delete only for notifications
      if (currentMessageType != null &&
          currentMessageType.equals("notification")) {
        optionsMenu.findItem(R.id.message_delete).setTitle(
            rec.phrases.getPhrase("message_message_delete"));
      } else
        optionsMenu.findItem(R.id.message_delete).setVisible(false);

    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Mark as read
    if (item.getItemId() == R.id.mark_as_read) {
      if (currentMessageType.equals("notification")) {
        setNotificationViewed();
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, swapping the read and unread
        // items.
        getActivity().invalidateOptionsMenu();
      } else if (currentMessageType.equals("announcement")) {
        setAnnouncementViewed();
        getActivity().invalidateOptionsMenu();
      }
    }

    // Mark as unread
    else if (item.getItemId() == R.id.mark_as_unread) {
      if (currentMessageType.equals("notification")) {
        setNotificationNotViewed();
        getActivity().invalidateOptionsMenu();
      } else if (currentMessageType.equals("announcement")) {
        setAnnouncementNotViewed();
        getActivity().invalidateOptionsMenu();
      }
    }

    // Delete a notification, only works for notifications
    else if (item.getItemId() == R.id.message_delete) {

      // Does nothing if no notification is loaded. After deleting, a sync is started for the
      // pending update, then a full-screen host that shows only this message is finished or,
      // otherwise, the fragment is popped.
      if (notification != null) {
        // Delete the notification in the db
        Updater.deleteNotification(notification.getId(), rec);

        // Sync the pending update with the server
        SyncUtils.syncWhenUpdatesExist(rec);

        // In a full screen activity of its own close the activity
        if (getActivity() instanceof FullScreenFragmentActivity && getFragmentManager().getBackStackEntryCount() == 0)
          getActivity().finish();

        // else just pop off the fragment
        else
          getFragmentManager().popBackStack();
      }
    }

    // Every item is reported as handled, including ids not matched above.
    return true;
  }

  public void onThumbnailDownload(String xml, int id) {
  }

}
