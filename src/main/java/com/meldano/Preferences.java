/*
 * Hosts the app's settings screen. The activity applies the stored locale when its context is
 * attached, reports start, resume and stop to analytics, and places a SettingsFragment over its
 * content view. The fragment inflates the preference XML and wires listeners that open a confirm
 * dialog, navigate to other screens or validate input, and it refreshes the summaries from the
 * settings service each time it resumes. Environment changes go through EnvChangeListener and
 * EnvLogoutCallback, which call back into the fragment's account service and progress dialog
 * methods. That dialog is created lazily, shown and hidden on the UI thread, and dismissed when
 * the fragment stops.
 */
package com.meldano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.meldano.model.School;
import com.meldano.service.IAccountService;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.ILicenseService;
import com.meldano.service.ISettingsService;
import com.meldano.ui.util.AppCompatPreferenceActivity;
import com.meldano.ui.util.LocaleHelper;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;
import com.meldano.util.MLNavigationHandler;
import com.meldano.util.MLUtil;

/**
 * Settings Activity
 *
 */
public class Preferences extends AppCompatPreferenceActivity {
    protected static final String TAG = "com.meldano.Preferences";
    private MLNavigationHandler mNavigationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment in place of any layout, so the activity
        // needs no layout resource of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // Update Action Bar -----------------------------------------------------------------------
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar, so the title is
        // set only if one exists.
        if (bar != null) {
            bar.setTitle(R.string.LabelTitleSettings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow in the action bar acts as the back button; all other items go to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAnalytics().onResume(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        getAnalytics().onStart(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        getAnalytics().onStop(getContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The settings service is fetched with this activity before super.attachBaseContext runs,
        // and its locale is passed to LocaleHelper.onAttach, whose returned context becomes the
        // base.
        final ISettingsService settings = getSettings();
        super.attachBaseContext(LocaleHelper.onAttach(base, settings.getLocale()));
    }

    /**
     * Returns the activity itself, which is the context passed to the analytics calls.
     */
    protected Context getContext() {
        return getActivity();
    }

    /**
     * Created on first use and kept for the activity's lifetime.
     */
    protected MLNavigationHandler getNav() {
        if (mNavigationHandler == null) {
            mNavigationHandler = new MLNavigationHandler(getActivity());
        }
        return mNavigationHandler;
    }

    protected IAnalyticsService getAnalytics() {
        return Injecter.analytics(this);
    }

    protected ISettingsService getSettings() {
        return Injecter.settings(this);
    }

    protected Activity getActivity() {
        return this;
    }

    /**
     * Holds the preference rows plus the lazily created services and progress dialog; mContext is
     * set in onAttach and used for toasts by the email validator and EnvLogoutCallback.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private MLNavigationHandler mNavigationHandler;
        private ISettingsService mSettingsService;
        private Preference mPrefChooseSchool;
        private Preference mPrefChooseBook;
        private Preference mPrefLanguage;
        private Preference mPrefCountry;
        private ILicenseService mLicenseService;
        private ProgressDialog mProgressDialog;
        int mVersionClicks;
        Context mContext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);

            // Clearing the cache asks for confirmation first; only the positive button calls
            // MLUtil.clearCache, and its boolean result picks the success or error toast.
            Preference clearCache = findPreference("clearCacheSettingsKey");
            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.LabelConfirmClearCache))
                            .setPositiveButton(R.string.ButtonLabelConfirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (MLUtil.clearCache(SettingsFragment.this.getActivity())) {
                                        MLUtil.showToast(getActivity(), R.string.MessageSuccessfulClearData);
                                    } else {
                                        MLUtil.showToast(getActivity(), R.string.MessageAnErrorOccurred);
                                    }
                                }
                            }).setNegativeButton(R.string.ButtonLabelCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do Nothing
                                }
                            }).create();

                    // Button colours are set in onShow because AlertDialog creates its buttons
                    // only when the dialog is shown, and getButton returns null before that.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);

                        }
                    });
                    dialog.show();
                    return true;
                }
            });

            // The version row is null-checked, while the cache, book, school, email and env rows
            // are used directly.
            final Preference appVersionPref = findPreference("appVersionSettingsKey");
            if (appVersionPref != null) {
                // Summary reads "name (code/52a5a40f)", e.g. "2.3.1 (231/52a5a40f)"; the third
                // part is BuildConfig.GitHash.
                appVersionPref.setSummary(String.format("%1$s (%2$s/%3$s)", getSettings().getVersionName(), getSettings().getVersionCode(), BuildConfig.GitHash));
                appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each tap increments mVersionClicks; returning false leaves the click
                        // unconsumed, so the preference's default click handling still runs.
                        mVersionClicks++;
                        return false;
                    }
                });
            }

            // The book and country rows both open AccountWizard and the school row opens
            // ChooseSchool; the navigator's return value reports whether the click was handled.
            mPrefChooseBook = findPreference("currentBookIdSettingsKey");
            mPrefChooseBook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return getNav().navigateTo(AccountWizard.class);
                }
            });
            mPrefChooseSchool = findPreference("currentSchoolIdSettingsKey");
            mPrefChooseSchool.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return getNav().navigateTo(ChooseSchool.class);
                }
            });

            // Email validation ------------------------------------------------------------------------------
            final Preference emailPref = findPreference("emailSettingsKey");
            emailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A null value is treated as empty and the text is trimmed. Blank input is
                    // rejected silently, and an invalid address is rejected with a toast when
                    // mContext is set. Returning false keeps the stored email unchanged.
                    String strValue = newValue != null ? newValue.toString() : "";
                    strValue = strValue.trim();
                    if (MLUtil.isBlank(strValue)) {
                        return false;
                    } else {
                        if (MLUtil.isNotValidEmail(strValue)) {
                            if (mContext!=null)
                                MLUtil.showToast(mContext, R.string.MessageInvalidEmailProvided);
                            return false;
                        }
                    }
                    return true;
                }
            });

            mPrefLanguage = findPreference("language");
            if (mPrefLanguage!=null) {
                // The language row stays visible for its summary, which updateFields fills from
                // the locale, but it cannot be tapped.
                mPrefLanguage.setEnabled(false);
            }

            mPrefCountry = findPreference("country");
            if (mPrefCountry!=null) {
                mPrefCountry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return getNav().navigateTo(AccountWizard.class);
                    }
                });
            }

            // Choosing another server environment logs out first, then switches to it.
            final ListPreference envPref = (ListPreference) findPreference("envSettingsKey");
            envPref.setOnPreferenceChangeListener(new EnvChangeListener(this, envPref));
            // The summary is taken from the stored value here; after a successful logout
            // EnvLogoutCallback replaces it with the new name.
            envPref.setSummary(AppSettings.getEnvNameByKey(getActivity(), envPref.getValue()));
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Kept so the email validator and EnvLogoutCallback can show their toasts.
            mContext = context;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Summaries are refreshed on every resume, so values changed in AccountWizard or
            // ChooseSchool appear when the user returns.
            updateFields();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stopping dismisses the dialog rather than only hiding it, so its window is removed
            // while the screen is stopped.
            dismissProgressDialog();
        }


        private void updateFields() {
            if (mPrefChooseBook != null) {
                // A null or empty book name falls back to the choose-book prompt.
                final String bookName = getSettings().getBookNameFull();
                final String summary = TextUtils.isEmpty(bookName)
                        ? getString(R.string.SettingsSummaryChooseBook) : bookName;
                mPrefChooseBook.setSummary(summary);
            }
            if (mPrefChooseSchool != null) {
                final School school = getSettings().getSchool();
                // The school name appears only if a school exists, its name is non-empty and it is
                // not the unknown school; otherwise the prompt is shown. For example, a null
                // school yields an empty name and then the choose-school prompt.
                final String name = school != null
                        ? school.getName() : "";
                String summary = school != null &&
                        !TextUtils.isEmpty(name) && !school.isUnknownSchool()
                        ? name : getString(R.string.SettingsSummaryChooseSchool);
                mPrefChooseSchool.setSummary(summary);
            }

            if (mPrefCountry!=null) {
                // Both rows show the display country or language of the settings locale,
                // capitalised by MLUtil.
                mPrefCountry.setSummary(MLUtil.capitalize(getSettings().getLocale().getDisplayCountry()));
            }

            if (mPrefLanguage!=null) {
                mPrefLanguage.setSummary(MLUtil.capitalize(getSettings().getLocale().getDisplayLanguage()));
            }
        }


        /**
         * Each of these accessors creates its object on first call from the current activity and
         * reuses it afterwards.
         */
        private MLNavigationHandler getNav() {
            if (mNavigationHandler == null) {
                mNavigationHandler = new MLNavigationHandler(getActivity());
            }
            return mNavigationHandler;
        }

        private ISettingsService getSettings() {
            if (mSettingsService == null) {
                mSettingsService = Injecter.settings(getActivity());
            }
            return mSettingsService;
        }

        private ILicenseService getLicenseService() {
            if (mLicenseService == null) {
                mLicenseService = Injecter.license(getActivity());
            }
            return mLicenseService;
        }

        /**
         * Created once with the loading message and reused, so show and hide act on the same
         * dialog instance.
         */
        private ProgressDialog getProgressDialog() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getString(R.string.MessageLoading));
            }
            return mProgressDialog;
        }

        /**
         * Not cached, unlike the other services: each call asks Injecter again.
         */
        protected IAccountService getAccountService() {
            return Injecter.account(getActivity());
        }

        public void showProgressDialog() {
            showProgressDialog(true);
        }

        public void hideProgressDialog() {
            showProgressDialog(false);
        }

        /**
         * Posted with runOnUiThread so callers such as EnvLogoutCallback may call it from any
         * thread; on the UI thread it runs at once. Show is skipped if the dialog is already
         * visible, and hide only hides it, keeping the instance for the next show.
         */
        public void showProgressDialog(final boolean show) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog d = getProgressDialog();
                    if (d != null) {
                        if (show) {
                            if (!d.isShowing()) {
                                d.show();
                            }
                        } else {
                            d.hide();
                        }
                    }
                }
            });
        }

        /**
         * Does nothing if the dialog was never created.
         */
        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }
}
