/*
 * Finishes an environment switch once the account service reports the logout result. On success it
 * stores the chosen key through AppSettings, then shows that key's display name in a toast and as
 * the preference summary before hiding the fragment's progress dialog. On failure it shows an
 * error toast and hides the dialog without storing anything.
 */
package com.meldano;

import android.preference.ListPreference;

import com.meldano.service.IMLService;
import com.meldano.util.AppSettings;
import com.meldano.util.MLUtil;

/**
 * Logout callback that switches to the selected environment once the user is logged out.
 */
class EnvLogoutCallback implements IMLService.Callback<Void> {

    final Object newValue;
    final ListPreference envPref;
    final Preferences.SettingsFragment fragment;

    EnvLogoutCallback(Preferences.SettingsFragment fragment, ListPreference envPref, Object newValue) {
        this.fragment = fragment;
        this.envPref = envPref;
        this.newValue = newValue;
    }

    @Override
    public void done(Void result) {
        // The selected ListPreference value arrives as an Object and is used as the environment
        // key.
        final String newEnv = newValue.toString();
        AppSettings.setEnv(newEnv);
        final String envName = AppSettings.getEnvNameByKey(fragment.getActivity(), newEnv);
        MLUtil.showToast(fragment.mContext, "Switched to " + envName);
        envPref.setSummary(envName);
        fragment.hideProgressDialog();
    }

    @Override
    public void fail(Throwable error) {
        MLUtil.showToast(fragment.getActivity(), R.string.MessageAnErrorOccurred);
        fragment.hideProgressDialog();
    }
}
