package com.garsavo.opmw.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.Settings;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.sync_engine.SyncManager;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Preferences extends OnPointFragmentActivity implements ApplicationEventListener {

    private static final String LOG_TAG = "Preferences";
    
    // Request codes for use with startActivityForResult()
    private static final int REQUEST_CODE_SET_SYNC_PERIOD = 1;
    private static final boolean DBG = false;
    private static DialogEventListener dEventListener;
    /**
     * With no subscriber, dialog button clicks do nothing.
     */
    private void notifySubscribers(int id, Bundle bundle)
    {
        if(dEventListener != null)
            dEventListener.onButtonClicked(id, bundle);
    }
    public static void subscribeToDialogEvents(DialogEventListener listener)
    {
        // set the listener
        dEventListener = listener;
    }
    /**
     * Any other dialog id goes to SessionUtils, so this id must stay distinct from the ids that
     * SessionUtils handles.
     */
    private static final int DIALOG_GROUP_PASSWORD = -221;
    private ApplicationState rec;

    public static class SettingsFragment extends PreferenceFragmentCompat implements  ApplicationEventListener{
        private ApplicationState rec;
        private Preferences context;
        Preferences activity = null;

        /**
         * Set internationalization for all settings fragment components
         * 
         */
        private void i18n() {
            // Set activity title
            getActivity().setTitle(rec.phrases.getPhrase("preferences"));

            // Set about section strings
            getPreferenceScreen().getPreference(0).setTitle(rec.phrases.getPhrase("pref_about_header"));
            // getPreference(0), (1) and (2) rely on the order of the top-level categories in
            // preferences.xml. Reordering that file changes which headers get these titles.
            Preference pref = findPreference("screen_about");
            pref.setTitle(rec.phrases.getPhrase("pref_about"));
            pref.setSummary(rec.phrases.getPhrase("pref_about_summary"));
            pref = findPreference("screen_licenses");
            pref.setTitle(rec.phrases.getPhrase("pref_licenses"));
            pref.setSummary(rec.phrases.getPhrase("pref_licenses_summary"));
            
            // Hide the version section if the widget version is empty
            String widgetVersion = rec.db.getCustomerPreference(PrefsUtils.getUserId(rec), "cust_pref_widget_version");
            // Only an exactly empty value removes the row. A null value goes to the else branch.
            if (widgetVersion != null && widgetVersion.equals("")) {
                pref = findPreference("screen_version");
                // i18n runs again on language changes and later resumes, and by then the row may
                // already be gone, so findPreference can return null here.
                if (pref != null)
                    ((PreferenceCategory) getPreferenceScreen().findPreference("about_header")).removePreference(pref);
            } else {
                pref = findPreference("screen_version");
                pref.setTitle(rec.phrases.getPhrase("pref_version"));
                pref.setSummary(String.format(rec.phrases.getPhrase("pref_version_summary"),
                        widgetVersion,
                        InfoUtils.getVersionNumber(rec)));
            }

            // Set sync section strings
            getPreferenceScreen().getPreference(1).setTitle(rec.phrases.getPhrase("pref_sync_header"));
            pref = findPreference("checkbox_nugget_downloads");
            pref.setTitle(rec.phrases.getPhrase("pref_sync_file"));
            pref.setSummary(rec.phrases.getPhrase("pref_sync_file_summary"));
            pref = findPreference("checkbox_autosync");
            pref.setTitle(rec.phrases.getPhrase("pref_sync_autosync"));
            pref.setSummary(rec.phrases.getPhrase("pref_sync_autosync_summary"));
            pref = findPreference("screen_sync_period");
            pref.setTitle(rec.phrases.getPhrase("pref_sync_period"));
            pref.setSummary(rec.phrases.getPhrase("pref_sync_period_summary"));
            pref = findPreference("checkbox_autocleanup");
            pref.setTitle(rec.phrases.getPhrase("pref_sync_autocleanup"));
            pref.setSummary(rec.phrases.getPhrase("pref_sync_autocleanup_summary"));

            // Hide notifications preference
            pref = findPreference("checkbox_hidenotifications");
            pref.setTitle(rec.phrases.getPhrase("pref_sync_hide_notifications"));
            pref.setSummary(rec.phrases.getPhrase("pref_sync_hide_notifications_summary"));
            
            pref = findPreference("checkbox_enablepush");
            pref.setTitle(rec.phrases.getPhrase("push_menu"));
            pref.setSummary(rec.phrases.getPhrase("push_enabled"));

            // Set presentation section strings
            getPreferenceScreen().getPreference(2).setTitle(rec.phrases.getPhrase("pref_pres_header"));
            pref = findPreference("language");
            pref.setTitle(rec.phrases.getPhrase("pref_pres_language"));
            pref.setSummary(rec.phrases.getPhrase("pref_pres_language_summary"));
            ((ListPreference) pref).setDialogTitle(rec.phrases.getPhrase("pref_pres_language_header"));
            pref = findPreference("checkbox_thumbnails");
            pref.setTitle(rec.phrases.getPhrase("pref_pres_thumbnails"));
            pref.setSummary(rec.phrases.getPhrase("pref_pres_thumbnails_summary"));
            
            // ACRA
            pref = findPreference("acra.disable");
            pref.setTitle(rec.phrases.getPhrase("pref_disable_acra"));
        }
        
        /**
         * Handles the language preference changing. 
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onLanguageChanged(Preference preference, Object newValue) {
            // Get the selected language code and update the preference
            String code = (String) newValue; 
            // Queues the choice for the gateway, then applies it (a download finishes later).
            Updater.updatePreferredLanguage(code, rec);
            rec.phrases.applyLanguage(code, false);

            // Reset languages list in order to reflect name selection changes based on language
            setLanguagesList();
            // Selected after the reset, which reads the stored code that a download stores only
            // once it is applied.
            ((ListPreference) preference).setValue(code);
            
            // Set localized strings
            i18n();

            // Returning false keeps the framework from storing the value itself. The code above
            // has already saved it to the database and set it on the list.
            return false;
        }
        
        /**
         * Show the about screen when the about setting is clicked
         * 
         * @param preference
         * @return
         */
        private boolean onAboutClicked(Preference preference) {
            Intent intent = new Intent(getActivity(), AboutScreen.class);
            startActivity(intent);
            return true;
        }
        
        /**
         * Handles the thumbnail preference being changed. 
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onThumbnailModeChanged(Preference preference, Object newValue) {            
            // Update the database
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", (Boolean) newValue);
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

            // Returning false keeps the framework from persisting the value, so the database row
            // is the only stored copy and setChecked above updates the box.
            return false;
        }

        // Handles the ACRA disable preference being changed
        private boolean onAcraDisableChanged(Preference preference, Object newValue) {         
            // Update the summary as well as the preference
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
            if((Boolean)newValue)
            	preference.setSummary(rec.phrases.getPhrase("pref_acra_disabled"));
            else
            	preference.setSummary(rec.phrases.getPhrase("pref_acra_enabled"));
            return true;
        }
        
        /**
         * Opens the licenses dialog box upon clicking this option 
         * 
         * @param preference
         * @return
         */
        private boolean onLicensesClicked(Preference preference) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).setTitle(rec.phrases.getPhrase("pref_licenses"));

            // Get the asset data from licenses.html
            StringBuffer strBuff = new StringBuffer();
            String line = null;
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("licenses.html")));
                while ((line = in.readLine()) != null) {
                    strBuff.append(line);
                    strBuff.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure the error phrase is added after any text already read, so the
                // dialog still opens.
                strBuff.append(rec.phrases.getPhrase("unforseen_error"));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            WebView webView = new WebView(context);
            // WebView.loadData treats non-base64 data as URL-encoded, so the HTML is
            // percent-encoded first.
            webView.loadData(Uri.encode(strBuff.toString()), "text/html", "utf-8");

            dialogBuilder.setView(webView);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            
            return true;
        }
        
        /**
         * Returns to the previous activity
         * 
         * @param preference
         * @return
         */
        private boolean onFinishClicked(Preference preference) {
            // Result code 1 goes back to the activity that opened the settings screen.
            getActivity().setResult(1);
            getActivity().finish();
            return true;
        }
        
        /**
         * Handles the nugget downloads preference being changed. 
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onNuggetDownloadsChanged(Preference preference, Object newValue) {
            // Update the database
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_assignment_file_download", (Boolean) newValue);
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

            // False, as in the other checkbox handlers: the database holds the value and the box
            // is updated by hand.
            return false;
        }
        
        /**
         * Handles the auto sync preference being changed. 
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onAutoSyncChanged(Preference preference, Object newValue) {
            // Update the database
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_sync", (Boolean) newValue);
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

            // False, as in the other checkbox handlers: the database holds the value and the box
            // is updated by hand.
            return false;
        }
        
        /**
         * Opens the sync period activity upon clicking this option
         * 
         * @param preference
         * @return
         */
        private boolean onSyncPeriodClicked(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SyncPeriodScreen.class);
            // Started from the activity, not the fragment, so the result arrives in
            // Preferences.onActivityResult, which matches REQUEST_CODE_SET_SYNC_PERIOD.
            getActivity().startActivityForResult(intent, REQUEST_CODE_SET_SYNC_PERIOD);
            return true;
        }
        
        /**
         * Handles the auto cleanup preference being changed. 
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onAutoCleanupChanged(Preference preference, Object newValue) {               
            // Update the database
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_cleanup", (Boolean) newValue);
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

            // False, as in the other checkbox handlers: the database holds the value and the box
            // is updated by hand.
            return false;
        }
        
        /**
         * Handles the hide notification preference being changed. 
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onHideNotificationsChanged(Preference preference, Object newValue) {
            // Update the database
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_hide_notifications", (Boolean) newValue);
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

            // Remove the persistent notifications if they exist when hide_notification is true
            if((Boolean) newValue) {
                // Only turning the option on cancels notification id 1. Turning it off posts
                // nothing.
                NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1);
            }
            
            // False, as in the other checkbox handlers: the database holds the value and the box
            // is updated by hand.
            return false;
        }
        
        /**
         * Handles the push notifications preference being changed.
         * 
         * @param preference
         * @param newValue
         * @return
         */
        private boolean onPushEnabledChanged(Preference preference, Object newValue) {               
            ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
            if ((Boolean) newValue)
                preference.setSummary(rec.phrases.getPhrase("push_enabled"));
            else
                preference.setSummary(rec.phrases.getPhrase("push_disabled"));
            
            // The flag is saved before GCMInit runs, so registration sees the new setting.
            PrefsUtils.setPushEnabled((Boolean) newValue, rec);
            StartActivity.GCMInit(activity, true, rec);

            // False, so the checkbox state comes only from the setChecked call above.
            return false;
        }
        
        /**
         * Set the states of all applicable preferences to those saved in the database
         * 
         */
        private void setInitialValues() {
            CheckBoxPreference cbPref = (CheckBoxPreference) findPreference("checkbox_nugget_downloads");
            cbPref.setChecked(rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_assignment_file_download", true));

            cbPref = (CheckBoxPreference) findPreference("checkbox_autosync");
            cbPref.setChecked(rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_sync", true));

            cbPref = (CheckBoxPreference) findPreference("checkbox_autocleanup");
            // When the user has no auto-cleanup value, the default comes from the customer's
            // cust_pref_show_notifications setting, and true is used if that is absent too.
            cbPref.setChecked(rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_cleanup", 
                    rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_show_notifications", true)));
            
            cbPref = (CheckBoxPreference) findPreference("checkbox_hidenotifications");
            cbPref.setChecked(rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_hide_notifications", true));
            
            cbPref = (CheckBoxPreference) findPreference("checkbox_thumbnails");
            cbPref.setChecked(rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true));
            
            // The ACRA and push summaries follow the checkbox state that the framework persisted,
            // not a database value.
            cbPref = (CheckBoxPreference) findPreference("acra.disable");          
            if(cbPref.isChecked())
            	cbPref.setSummary(rec.phrases.getPhrase("pref_acra_disabled"));
            else
            	cbPref.setSummary(rec.phrases.getPhrase("pref_acra_enabled"));
            
            cbPref = (CheckBoxPreference) findPreference("checkbox_enablepush");          
            if(cbPref.isChecked())
            	cbPref.setSummary(rec.phrases.getPhrase("push_enabled"));
            else
            	cbPref.setSummary(rec.phrases.getPhrase("push_disabled"));
        }

        /**
         * Initialize the languages list, based on application settings
         * 
         */
        private void setLanguagesList() {
            // Retrieve the current preference also available languages codes from the db
            String curLang = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen");
            Languages langs = rec.db.getCustomerLanguages(PrefsUtils.getCustId(rec));

            // Retrieve the preference
            ListPreference lp = (ListPreference) findPreference("language");

            // Only do the following if the customer has specified additional languages
            if (langs != null) {
                // The names and codes arrays are filled in parallel, e.g. 3 languages give two
                // arrays of length 3 where langNames[i] is shown and langCodes[i] is stored.
                int numLanguages = langs.getNumOfLanguages();
                // Create an array with all of the language names
                CharSequence[] langNames = new CharSequence[numLanguages];
                // Create an array of all of the language codes
                CharSequence[] langCodes = new CharSequence[numLanguages];

                for (int i = 0; i < numLanguages; i++) {
                    Language lang = langs.getLanguageByIndex(i);
                    langNames[i] = lang.getName();
                    langCodes[i] = lang.getCode();
                }

                // Sets the entries that will appear in the languages list dialog
                lp.setEntries(langNames);
                // There must also be corresponding language codes as the preference value
                lp.setEntryValues(langCodes);
                // Set the current preference selection if set (defaults to "English")
                if (!curLang.equals("defen")) {
                    lp.setValue(curLang);
                }
            } else { // if only the default language is available
                // Sets the entry that will appear in the languages list dialog
                lp.setEntries(new CharSequence[] { rec.phrases.getPhrase("english") });
                // There must also be corresponding language codes as the preference value
                lp.setEntryValues(new CharSequence[] { "defen" });
                // Set the current preference selection
                lp.setValueIndex(0);
            }
        }
        
        /**
         * Set all of the listeners for individual preferences
         * 
         */
        private void setListeners() {
            ListPreference pref = (ListPreference) findPreference("language");
            pref.setOnPreferenceChangeListener(this::onLanguageChanged);

            PreferenceScreen pscreen = (PreferenceScreen) findPreference("screen_about");
            pscreen.setOnPreferenceClickListener(this::onAboutClicked);
            
            findPreference("screen_licenses").setOnPreferenceClickListener(this::onLicensesClicked);
            
            pscreen = (PreferenceScreen) findPreference("screen_version");
            pscreen.setOnPreferenceClickListener(this::onFinishClicked);

            findPreference("checkbox_nugget_downloads").setOnPreferenceChangeListener(this::onNuggetDownloadsChanged);

            findPreference("checkbox_autosync").setOnPreferenceChangeListener(this::onAutoSyncChanged);
            
            findPreference("screen_sync_period").setOnPreferenceClickListener(this::onSyncPeriodClicked);

            findPreference("checkbox_autocleanup").setOnPreferenceChangeListener(this::onAutoCleanupChanged);
            
            findPreference("checkbox_hidenotifications").setOnPreferenceChangeListener(this::onHideNotificationsChanged);
            
            findPreference("checkbox_enablepush").setOnPreferenceChangeListener(this::onPushEnabledChanged);
            
            findPreference("checkbox_thumbnails").setOnPreferenceChangeListener(this::onThumbnailModeChanged);
            
            findPreference("acra.disable").setOnPreferenceChangeListener(this::onAcraDisableChanged);
        }
        
        // Whether onResume has already run once
        private boolean started = false;

        // The dialog listener this fragment subscribed, if any
        private DialogEventListener groupListener;
        
        @Override
        public synchronized void onCreate(Bundle savedInstanceState) {
            // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so no findPreference
            // call below works before this line.
            super.onCreate(savedInstanceState);
            
            rec = (ApplicationState) getActivity().getApplication();
            
            // Attach this activity to the preference listeners
            activity = (Preferences) getActivity();
            
            // Set languages list items based on available languages from the client db
            setLanguagesList();
            
            // Set listeners and initial values for all applicable preferences
            setListeners();
            // Listeners must be attached before i18n runs, because i18n may remove screen_version
            // and findPreference would then return null at the listener setup.
            setInitialValues();

            // Set localized preference strings
            i18n();
        }
        
        /**
         * Load in the preference template (preferences.xml) for the preferences to take the form from
         * 
         * @param savedInstanceState
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
        
        @Override
        public synchronized void onLanguageUpdate()
        {
            // If REC null, return
            if (rec == null)
                return;
            
            try {
                // Update language state
                i18n();
            } catch (Exception e) {}
        }
        
        @Override
        public synchronized void onValidationUpdate(int code, String msg)
        {
           
        }
        
        @Override
        public void onStateUpdate(int state, Bundle info)
        {
           
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // The action bar home button closes the screen with no result set.
                case android.R.id.home:
                    getActivity().finish();
                    return true;
                default:
                    return false;
            }
        }
        
        @Override
        public void onPause() {
            super.onPause();
            
            try {
                // Check if the activity is finishing
                if (getActivity().isFinishing()) {
                    // Reset syncing in case enabled or disabled
                    rec.checkSyncEngineState(PrefsUtils.getUserId(rec));
                    
                    // Clear this activity from the current activity
                    rec.resetActiveActivity(activity);
                }
                
                // Set the previous activity
                rec.setPreviousActivity(activity);
            } catch (Exception e) { }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (groupListener != null && dEventListener == groupListener)
                Preferences.subscribeToDialogEvents(null);
            groupListener = null;
        }

        @Override
        public synchronized void onResume() {
            super.onResume();

            // onResume can run with rec still null, so it is fetched again here. context is
            // refreshed for the licenses dialog.
            if (rec == null) {
                rec = (ApplicationState) getActivity().getApplication();
            }
            context = (Preferences) getActivity();
            
            // If a current group ID is set, prompt for that group's password
            if (rec.db != null && rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("title", rec.phrases.getPhrase("mud_admin"));
                bundle.putString("message", rec.phrases.getPhrase("mud_password_prompt"));
                bundle.putBoolean("enable2", true);
                bundle.putString("button2text", rec.phrases.getPhrase("cancel"));
                bundle.putBoolean("enable1", false);
                bundle.putBoolean("enable0", true);
                bundle.putString("button0text", rec.phrases.getPhrase("ok"));
                
                // The listener is static, so this replaces whatever listener was subscribed
                // before. Button numbers match getGroupPasswordDialog: 0 is OK, 1 is hidden, 2 is
                // Cancel.
                Preferences.subscribeToDialogEvents(groupListener = new DialogEventListener() {
                    
                    @Override
                    public void onButtonClicked(int btnNumber, Bundle info) {
                        switch(btnNumber)
                        {
                            case 0:
                                // Compare the entered password with the current group's password
                                Group group = rec.db.getGroup(rec.db.getIntCustomerPreference(
                                        PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0));
                                
                                if (Encryption.encryptString(info.getString("password")).equals(group.getPassword())
                                        || info.getString("password").equals(group.getPassword())) {
                                    // kill dialog
                                    getActivity().removeDialog(DIALOG_GROUP_PASSWORD);
                                } else {
                                    // If user enters an incorrect pw, make a toast and kill the activity
                                    Messenger.displayToast("password_incorrect", rec);
                                    getActivity().finish();
                                }
                                break;
                            case 1:
                                break;
                            // Cancel closes the prompt and leaves the settings screen, so the
                            // preferences are never shown without a password.
                            case 2:          
                                // kill the activity
                                getActivity().removeDialog(DIALOG_GROUP_PASSWORD);
                                getActivity().finish();
                                break;
                        }
                        
                        
                    }
                });
                
                // show it and wait for user input
                getActivity().showDialog(DIALOG_GROUP_PASSWORD, bundle);
                
            }
            // The first resume follows onCreate, which has already localized the strings, so only
            // later resumes refresh them.
            if (started) {
                // Set localized preference strings
                i18n();
            }
            started = true;
        }
        
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored. For this request the resultCode itself is
        // the new sync period value.
        if (requestCode == REQUEST_CODE_SET_SYNC_PERIOD) {
            // Check that the preference has changed before doing anything
            if (rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period", Settings.SYNC_PERIODS[7]) != resultCode) {
                // Set the user preference to the correct hours interval
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period", resultCode);
                
                // Only reset syncing if the user is logged in
                SyncManager sm = rec.syncEngine;
                // The sync engine exists only while a user is logged in. Without it the new period
                // is only stored.
                if (sm != null) {
                    sm.restartSyncing();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rec = (ApplicationState) getApplication();

        // Show the settings fragment
        setContentView(R.layout.fullscreen_fragment_layout);
        getSupportFragmentManager().beginTransaction().add(R.id.details, new SettingsFragment()).commit();
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle info)
    {
        if(id == DIALOG_GROUP_PASSWORD) {
            return getGroupPasswordDialog(info);
        } else {
            return SessionUtils.getSessionDialog(id, info, rec);
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Without a bundle, every id goes to the session dialogs, including DIALOG_GROUP_PASSWORD.
        return SessionUtils.getSessionDialog(id, null, rec);
    }
    
    private Dialog getGroupPasswordDialog (final Bundle info) {
        // Now we create the dialog box for the MUD password
        final Dialog dialog = new Dialog(this);
        // setCancelable(false) below means back and outside taps do nothing, so the dialog closes
        // only through these buttons and the listener.
        dialog.setContentView(R.layout.password_dialog);
        dialog.setTitle(info.getString("title"));

        //Make the dialog box not clickable outside
        dialog.setCancelable(false);

        // Populate the dialog box with the relevant information
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText(info.getString("message"));

        // Optional fields for the dialog
        final EditText password = (EditText) dialog.findViewById(R.id.password);

        // Configure the first button displayed in the dialog
        Button button2 = (Button) dialog.findViewById(R.id.switchBtn);
        // A button is shown only when its enable key is present and true. Otherwise it is GONE and
        // has no click handler.
        if (info.containsKey("enable2") && info.getBoolean("enable2")) {
            button2.setVisibility(View.VISIBLE);
            button2.setText(info.getString("button2text"));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySubscribers(2, info);
                    
                }
            });
        } else {
            button2.setVisibility(View.GONE);
        }

        // Configure the second button displayed in the dialog
        Button button1 = (Button) dialog.findViewById(R.id.cancel);
        if (info.containsKey("enable1") && info.getBoolean("enable1")) {
            button1.setVisibility(View.VISIBLE);
            button1.setText(info.getString("button1text"));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   notifySubscribers(1, info);
                }
            });
        } else {
            button1.setVisibility(View.GONE);
        }

        // Configure the third button displayed in the dialog
        Button button0 = (Button) dialog.findViewById(R.id.ok);
        if (info.containsKey("enable0") && info.getBoolean("enable0")) {
            button0.setVisibility(View.VISIBLE);
            button0.setText(info.getString("button0text"));
            button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local bundle hides the dialog's info, so the listener for button 0 gets
                    // only the trimmed password.
                    Bundle info = new Bundle();
                    info.putString("password", password.getText().toString().trim());
                    notifySubscribers(0, info);
                }
            });
        } else {
            button0.setVisibility(View.GONE);
        }

        return dialog;
    }
    /*
     * Forwards language updates to the settings fragment
     */
    @Override 
    public void onLanguageUpdate(){
    	// Only the fragment in R.id.details is forwarded to, and only when it implements
    	// ApplicationEventListener.
    	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
    		if(fragment instanceof ApplicationEventListener)
    			((ApplicationEventListener)fragment).onLanguageUpdate();
    }
    /**
     * Passes validation requests on to the validation utilities
     */
    @Override 
    public synchronized void onValidationUpdate(int code, String msg)
    {
    	
    	// Validation requests that arrive before rec is set are dropped, and exceptions from
    	// processing them are ignored.
    	if(rec == null)return;
    	try {
			ValidationUtils.processActivityValidationRequest(this,code,msg,rec);
		} catch (Exception e) {
			
		}
    }
    @Override
    public void onStateUpdate(int state, Bundle info)
    {
    	
    }
}
