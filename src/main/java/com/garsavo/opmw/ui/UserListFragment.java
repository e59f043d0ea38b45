/*
 * Shows the members of the current group in a filterable list and turns a tap on a member into a
 * login that restarts StartActivity. onActivityCreated loads the group and its users from the
 * local database, wires the filter box and may start a shared catalog sync. onResume builds the
 * adapter on the first start after a view is created and reloads the list on every resume. The
 * full member list sits in users, while searchUsers is the list actually displayed; the filter
 * watcher, initializeLists and the adapter all read or rewrite that same list. In token mode a tap
 * fetches a missing token on a background thread before handleClick, and refreshList reloads
 * members from the server off the UI thread.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This fragment displays the User list.  Users can be filtered by entering text in the filter box.
 */
public class UserListFragment extends OnPointFragment implements ApplicationEventListener, AdapterView.OnItemClickListener {
  private static final String LOG_TAG = "UserListFragment";
  private static final boolean DBG = false;
  /**
   * Displayed subset of users; the adapter is built over this exact list object, so it is cleared
   * and refilled in place and never reassigned.
   */
  private ArrayList<User> searchUsers = new ArrayList<User>();
  /**
   * Full member list of the current group; stays null when no group is found, and refreshList
   * replaces it from its background thread.
   */
  private ArrayList<User> users;
  private EditText searchText;
  private ApplicationState rec;
  private boolean mDualPane;
  private IconicAdapter adapter;
  private Group group;
  /**
   * Reset to false in onCreateView so that the first onResume after a new view is inflated creates
   * and attaches a fresh adapter.
   */
  private boolean started = false;
  /**
   * Registered as the ListView item click listener in onResume.
   */
  private UserListFragment mFragment;
  /**
   * True when no group member holds a token; the adapter then disables every row and onItemClick
   * ignores taps.
   */
  private boolean clickDisabled = false;
  private Thread downloadLibraryCatalogThread;
  /**
   * State update type that makes onStateUpdate reload the displayed list.
   */
  private static final int LOADING_FILE = 1;

  public UserListFragment() {

  }

  /**
   * getToken must not return null here, or isEmpty throws while streaming the users.
   */
  private static boolean hasToken(User user) {
    return !user.getToken().isEmpty();
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Binds the application state once and registers this fragment as the active one.
    if (rec == null) {
      rec = (ApplicationState) getActivity().getApplication();
      rec.setActiveFragment(this);
    }

    // Determines whether the left pane is shown (dual pane layout).
    View studyDetailsFrame = getActivity().findViewById(R.id.leftpane);

    // Dual pane only when the left pane exists in the activity layout and is visible.
    mDualPane = studyDetailsFrame != null && studyDetailsFrame.getVisibility() == View.VISIBLE;

    // Both preferences default to 0 when unset; with a sharedCatalogId of 0 the sync below is
    // skipped.
    int group_id = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0);
    int sharedCatalogId = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_shared_content_catalog_id", 0);

    group = rec.db.getGroup(group_id);

    // If no group is found, users stays null, clicks stay enabled but the list is empty, and no
    // catalog sync starts.
    if (group != null) {
      users = rec.db.getGroupUsers(PrefsUtils.getCustId(rec), group.getID());
      // Example: three users where one has a non-empty token gives a count of 1, so clicks are
      // enabled; no token holders or a null list disables clicks and shows the login button.
      if (users != null && users.stream().filter(UserListFragment::hasToken).count() > 0) {
        clickDisabled = false;
      } else {
        clickDisabled = true;
        getView().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The login button clears cookies and restarts StartActivity as a new, cleared task in
            // registration mode, then finishes this activity.
            PrefsUtils.setToken("token_token", rec);
            SessionUtils.deleteCookies(rec);
            Intent intent = new Intent(getActivity(), StartActivity.class);
            intent.putExtra("com.garsavo.opmw.group_device_login", true);
            intent.putExtra("isRegistration", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
            getActivity().finish();
          }
        });
        ((Button) getView().findViewById(R.id.login_button)).setText(rec.phrases.getPhrase("group_login"));
      }
    }

    searchText = (EditText) getView().findViewById(R.id.user_filter);

    // Focuses the filter box when the details pane holds a SearchFragment; otherwise the soft
    // keyboard is hidden.
    Fragment details = getFragmentManager().findFragmentById(R.id.details);
    if (details != null && details instanceof SearchFragment) {
      searchText.requestFocus();
    } else {
      // Force the keyboard not to be shown when searchText field loses focus.
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    // Filter the list based on whatever text the user enters
    searchText.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Matching is a case-insensitive substring test, so "an" keeps "Dana" and "ANN"; empty
        // text keeps every user whose name is not null, and users with a null name are always
        // dropped.
        String text = s.toString().toLowerCase();

        // If the user list has elements, filter the list based on the current text in the filter box and the user name.
        if (users != null) {
          // Don't bother notifying the underlying UI/ListView of the data change until the update process is finished.
          if (adapter != null) {
            // searchUsers is edited directly rather than through adapter methods;
            // notifyDataSetChanged below redraws the list and turns notify-on-change back on.
            adapter.setNotifyOnChange(false);
          }

          searchUsers.clear();
          int totalUsers = users.size();
          for (int counter = 0; counter < totalUsers; counter++) {
            User currentUser = users.get(counter);
            if (currentUser.getName() != null && currentUser.getName().toLowerCase().contains(text)) {
              searchUsers.add(currentUser);
            }
          }

          // The user data has been updated so notify the UI/ListView of the data change.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
    });
    // Without a shared catalog or a group, the loading indicators are hidden; otherwise they stay
    // visible while the sync runs.
    if (sharedCatalogId == 0 || group == null) {
      getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
      getView().findViewById(R.id.sharedLoadingDetails).setVisibility(View.GONE);
    } else {
      // The shared catalog is synced only when the current group exists, because the group
      // password is passed to the sync.
      SyncUtils.syncSharedContentCatalog(sharedCatalogId, group.getPassword(), rec);
    }
    // Needed for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
  }

  // Display each users name in the list.
  public class IconicAdapter extends ArrayAdapter<User> {
    Activity context;
    LayoutInflater inflater;

    public IconicAdapter(Activity context) {
      // Assign the searchUsers to display in the adapter's list.
      super(context, R.layout.user_list, R.id.user_filter, searchUsers);
      this.context = context;
      inflater = context.getLayoutInflater();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;

      UserListItemHolder holder;

      // A new row is inflated and given a holder only when no recycled view is offered; recycled
      // rows reuse the holder's label instead of another lookup.
      if (rowView == null) {
        rowView = inflater.inflate(R.layout.user_list_row, null);
        holder = new UserListItemHolder();
        holder.label = (TextView) rowView.findViewById(R.id.name);
        rowView.setTag(holder);
      } else {
        holder = (UserListItemHolder) rowView.getTag();
      }

      // Set the name in the list item.
      if (searchUsers != null && searchUsers.size() > position) {
        if (searchUsers.get(position) != null && holder.label != null) {
          holder.label.setText(searchUsers.get(position).getName());
        }
      }

      return (rowView);
    }

    @Override
    public boolean isEnabled(int position) {
      // The same answer applies to every position, so all rows are enabled or all disabled
      // together.
      return !clickDisabled;
    }
  }

  public static class UserListItemHolder {
    public TextView label;
  }

  /**
   * Always sets arguments on the new fragment, using an empty Bundle when args is null.
   */
  public static UserListFragment newInstance(Bundle args) {
    UserListFragment f = new UserListFragment();

    if (args != null) {
      f.setArguments(args);
    } else {
      args = new Bundle();
      f.setArguments(args);
    }

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mFragment = this;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.user_list, container, false);

    // Use a white background when the list is shown in the details pane.
    if (getId() == R.id.details) {
      ViewGroup currentLayout = (ViewGroup) view.findViewById(R.id.parent);
      currentLayout.setBackgroundResource(R.drawable.onpoint_white);
    }

    // Forces onResume to attach a new adapter to the freshly inflated ListView.
    started = false;

    return view;
  }

  /**
   * This event handler responds to user selecting a user in the ListView.
   */
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    try {
      // Taps are ignored while no member holds a token.
      if (clickDisabled) {
        return;
      }
      if (searchUsers != null && searchUsers.size() > 0) {
        User user = searchUsers.get(position);
        // Cookies are cleared before any login path runs.
        SessionUtils.deleteCookies(rec);

        // Token mode logs in with a stored or fetched token; otherwise a password dialog handles
        // the login.
        if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", false)) {
          // A user with an OplsID of -1 triggers a member list refresh instead of a login, with no
          // menu item to disable.
          if (user.getOplsID() == -1) {
            refreshList(null);
          } else {
            if (user.getToken() == null || user.getToken().equals("")) {
              // The token request runs on its own thread, using the group id, the user's OplsID
              // and the decrypted group password.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  try {
                    SyncUtils.genericDownloadAndParse(rec, Request.getSharedGroupInitUserURL("" + group.getID(), "" + user.getOplsID(), Encryption.decryptString(group.getPassword()), rec), new SyncUtils.RunnableArg() {
                      @Override
                      public void run(JSONObject jsonObject) {
                        try {
                          if (jsonObject.has("token")) {
                            // The token is stored as both token and registration token, so
                            // handleClick then starts StartActivity in registration mode.
                            user.setToken(jsonObject.getString("token"));
                            user.setRegToken(user.getToken());
                            user.save(rec);
                            PrefsUtils.setUserId(rec, user.getUserID());
                            PrefsUtils.setToken(user.getToken(), rec);
                            handleClick(user);

                          } else {
                            // No token in the response
                            new AlertDialog.Builder(getActivity()).setTitle(rec.phrases.getPhrase("token_error")).setNeutralButton(rec.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                              }
                            }).show();
                          }
                        } catch (Exception e) {
                          // A failure while handling the response or starting the request shows a
                          // token_error toast.
                          Messenger.displayToast("token_error", rec);
                        }
                      }
                    });
                  } catch (Exception e) {
                    Messenger.displayToast("token_error", rec);
                  }

                }
              }).start();
            } else {
              handleClick(user);
            }
          }
        } else {
          // Display a dialog requesting a password from the user.
          SessionUtils.showPasswordDialog(user.getUserID(), getActivity(), rec, false);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stores the user id and token, ends the current session, then restarts StartActivity as a new
   * cleared task. isRegistration is true when the registration token is non-empty; for example, a
   * token just fetched in onItemClick yields true, while a user without a registration token
   * yields false.
   */
  private void handleClick(User user) {
    try {
      PrefsUtils.setUserId(rec, user.getUserID());
      PrefsUtils.setToken(user.getToken(), rec);
      SessionUtils.endUserSession(rec);
      if (user.getRegToken() != null && !user.getRegToken().equals("")) {
        Intent intent = new Intent(getActivity(), StartActivity.class);
        intent.putExtra("com.garsavo.opmw.group_device_login", true);
        intent.putExtra("isRegistration", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();
      } else {
        Intent intent = new Intent(getActivity(), StartActivity.class);
        intent.putExtra("com.garsavo.opmw.group_device_login", true);
        intent.putExtra("isRegistration", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public synchronized void onLanguageUpdate() {
    try {
      // Language updates arriving before rec is bound are ignored.
      if (rec == null) {
        return;
      }

      // Update the language phrases in the components
      i18n();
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

    // Later resumes reuse the attached adapter and only refresh the title, hint and list.
    if (started) {
      initializeComponents();
    } else {
      adapter = new IconicAdapter(getActivity());
      ((ListView) getView().findViewById(R.id.listView)).setAdapter(adapter);
      ((ListView) getView().findViewById(R.id.listView)).setOnItemClickListener(mFragment);
      // Update the language phrases in the components
      initializeComponents();

      // The empty view shows a translated phrase when searchUsers has no entries.
      TextView tv = new TextView(getActivity());
      tv.setText(rec.phrases.getPhrase("no_items_to_display"));
      ((ListView) getView().findViewById(R.id.listView)).setEmptyView(tv);

    }
    mFragment = this;
    // Marks the adapter as attached until onCreateView inflates a new view.
    started = true;
  }

  @Override
  public synchronized void onStateUpdate(int type, Bundle data) {
    try {
      if (rec == null) {
        return;
      }

      // Only LOADING_FILE reloads the list; every other type is ignored.
      if (type == LOADING_FILE) {
        initializeLists();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public synchronized void onValidationUpdate(int request, String message) {
    try {
      if (rec == null) {
        return;
      }

      // Validation messages are handed to the shared handler with this fragment's activity.
      ValidationUtils.processActivityValidationRequest(getActivity(), request, message, rec);
    } catch (Exception e) {
    }
  }

  public void onThumbnailDownload(String context, int success) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, including ids not handled here.
    if (item.getItemId() == R.id.preferences) {
      Intent p = new Intent(getActivity(), Preferences.class);
      p.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(p);
    } else if (item.getItemId() == R.id.syncnow) {
      SyncUtils.sync(rec, true);
    } else if (item.getItemId() == R.id.login) {
      Intent i = new Intent(getActivity(), LoginScreen.class);
      i.putExtra("com.garsavo.opmw.settings", true);
      startActivity(i);
    } else if (item.getItemId() == R.id.menu_refresh_group_members) {
      refreshList(item);
    } else if (item.getItemId() == R.id.menu_unregister) {
      SessionUtils.showFragmentDialogConfirmUnregister(getActivity());
    }
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    try {
      inflater.inflate(R.menu.menu, menu);
      // Preferences, login and sync are hidden; unregister goes to the overflow menu and refresh
      // is always shown in the action bar.
      menu.findItem(R.id.preferences).setTitle(this.rec.phrases.getPhrase("preferences"));
      menu.findItem(R.id.preferences).setVisible(false);
      menu.findItem(R.id.login).setTitle(this.rec.phrases.getPhrase("login"));
      menu.findItem(R.id.login).setVisible(false);
      menu.findItem(R.id.syncnow).setTitle(this.rec.phrases.getPhrase("sync"));
      menu.findItem(R.id.syncnow).setVisible(false);
      menu.add(0, R.id.menu_unregister, 0, rec.phrases.getPhrase("device_unregister"));
      menu.findItem(R.id.menu_unregister).setIcon(R.drawable.ic_menu_blocked_user);
      menu.findItem(R.id.menu_unregister).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      menu.add(0, R.id.menu_refresh_group_members, 0, rec.phrases.getPhrase("update_user_list"));
      menu.findItem(R.id.menu_refresh_group_members).setIcon(android.R.drawable.ic_menu_revert);
      menu.findItem(R.id.menu_refresh_group_members).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    } catch (Exception e) {
    }
  }

  // Components may exist after languages are modified during runtime and these should be updated accordingly.
  private void i18n() {
    try {
      Activity activity = getActivity();
      // Without a group, the title falls back to a fixed English text.
      activity.setTitle(group != null ? group.getName() : "No Group Name Provided");

      // Update the search hint
      EditText searchBox = (EditText) getView().findViewById(R.id.user_filter);
      searchBox.setHint(rec.phrases.getPhrase("search_hint"));

    } catch (Exception e) {
    }
  }

  /**
   * Copies every user into searchUsers in order with no filtering, so text already in the filter
   * box is not applied until it changes again.
   */
  private void initializeLists() {
    if (adapter != null) {
      adapter.setNotifyOnChange(false);
    }
    searchUsers.clear();
    // Each reload clears the stored password.
    PrefsUtils.setPassword(rec, "");

    if (users != null) {
      int totalUsers = users.size();
      for (int counter = 0; counter < totalUsers; counter++) {
        User currentUser = users.get(counter);
        searchUsers.add(currentUser);
      }

      // The user data has been updated so notify the UI/ListView of the data change.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    // Title and search hint are refreshed after every reload.
    i18n();

  }

  public void initializeComponents() {
    i18n();
    initializeLists();
  }

  /**
   * With no connection only an error dialog is shown. Otherwise a background thread disables the
   * menu item, fetches members in token or username and password mode, parses them into the
   * database and reloads users for the group.
   */
  private void refreshList(final MenuItem item) {
    if (!Connector.hasInternetConnection(rec)) {
      new AlertDialog.Builder(getActivity()).setTitle(rec.phrases.getPhrase("error")).setMessage(rec.phrases.getPhrase("no_internet")).setNeutralButton(rec.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      }).show();
    } else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // If the fragment is detached, getActivity returns null here and the exception is
            // caught below, showing the error toast.
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (item != null) {
                  item.setEnabled(false);
                }
              }
            });

            JSONObject groupMembers;
            if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", false)) {
              groupMembers = StartActivity.getGroupMembersWithTokens(group, rec);
            } else {
              groupMembers = StartActivity.getGroupMembers(rec, group.getUsername(), Encryption.decryptString(group.getPassword()));
            }
            // A null response leaves users unchanged and reports an invalid password.
            if (groupMembers != null) {
              Parser.parseUserList(groupMembers, rec);
              // users is replaced on this background thread; the UI reads it again in
              // initializeLists on the UI thread.
              users = rec.db.getGroupUsers(PrefsUtils.getCustId(rec), group.getID());
            } else {
              Messenger.displayToast("password_invalid", rec);
            }
          } catch (Exception e) {
            Messenger.displayToast("error", rec);
          }
          // After a failure too, the list is reloaded and the menu item enabled again.
          Activity activity = getActivity();
          // Skips the UI update when the fragment is no longer attached, which also leaves the
          // menu item disabled.
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                initializeLists();
                if (item != null) {
                  item.setEnabled(true);
                }
              }
            });
          }
        }
      }).start();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // An active catalog download thread is interrupted whenever the fragment pauses.
    if (downloadLibraryCatalogThread != null && downloadLibraryCatalogThread.isAlive()) {
      try {
        downloadLibraryCatalogThread.interrupt();
      } catch (Exception e) {

      }
    }

  }
}
