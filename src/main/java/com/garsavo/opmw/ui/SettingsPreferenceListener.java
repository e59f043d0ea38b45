/*
 * One listener class serves every preference in Preferences.SettingsFragment. Change codes and
 * click codes share one numbering, and each handler's boolean is returned to androidx Preference
 * unchanged.
 */
package com.garsavo.opmw.ui;

import androidx.preference.Preference;

// onPreferenceChange and onPreferenceClick handlers in Preferences.SettingsFragment
public final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final Preferences.SettingsFragment fragment;
    public final int action;

    public SettingsPreferenceListener(Preferences.SettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    /**
     * A true return lets androidx Preference store the new value, and false keeps the old one.
     * Codes 0 to 4, 8 and 9 have their own handlers; 5 to 7 and any code above 9 fall to
     * onAutoCleanupChanged.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        switch (this.action) {
            case 0:
                return Preferences.SettingsFragment.onLanguageChanged(this.fragment, preference, value);
            case 1:
                return Preferences.SettingsFragment.onHideNotificationsChanged(this.fragment, preference, value);
            case 2:
                return Preferences.SettingsFragment.onPushEnabledChanged(this.fragment, preference, value);
            case 3:
                return Preferences.SettingsFragment.onThumbnailModeChanged(this.fragment, preference, value);
            case 4:
                return Preferences.SettingsFragment.onAcraDisableChanged(this.fragment, preference, value);
            case 8:
                return Preferences.SettingsFragment.onNuggetDownloadsChanged(this.fragment, preference, value);
            case 9:
                return Preferences.SettingsFragment.onAutoSyncChanged(this.fragment, preference, value);
            default:
                return Preferences.SettingsFragment.onAutoCleanupChanged(this.fragment, preference, value);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Codes 5, 6 and 7 reach onAboutClicked, onLicensesClicked and onFinishClicked. Every
        // other code, including the change codes, reaches onSyncPeriodClicked, and a true return
        // marks the click as handled.
        switch (this.action) {
            case 5:
                return Preferences.SettingsFragment.onAboutClicked(this.fragment, preference);
            case 6:
                return Preferences.SettingsFragment.onLicensesClicked(this.fragment, preference);
            case 7:
                return Preferences.SettingsFragment.onFinishClicked(this.fragment, preference);
            default:
                return Preferences.SettingsFragment.onSyncPeriodClicked(this.fragment, preference);
        }
    }
}
