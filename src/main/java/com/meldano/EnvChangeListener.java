package com.meldano;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Logs the user out when a different environment is selected, then switches to it.
 */
class EnvChangeListener implements Preference.OnPreferenceChangeListener {

    final Preferences.SettingsFragment fragment;
    final ListPreference envPref;

    EnvChangeListener(Preferences.SettingsFragment fragment, ListPreference envPref) {
        this.fragment = fragment;
        this.envPref = envPref;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The progress dialog stays up until EnvLogoutCallback hides it.
        fragment.showProgressDialog();
        fragment.getAccountService().logout(new EnvLogoutCallback(fragment, envPref, newValue));
        // Returns true at once, so the ListPreference stores newValue before logout completes,
        // even if logout later fails.
        return true;
    }
}
