/*
 * Base for the app's services: it holds an Android Context and lazily builds the helpers that
 * subclasses reach through it. The context falls back to MLApp's application-wide one when none
 * was set. The settings service and the cache helper are each built once, on first use, from
 * whatever getContext() returns at that moment. Country and language codes may be overridden per
 * instance; while unset they are read from settings on every call. The lifecycle hooks are empty
 * here so that subclasses can override them.
 */
package com.meldano.service.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;
import com.meldano.util.MLApp;
import com.meldano.util.MLCacheHelper;

public class BaseService {

    private ISettingsService mSettingsService;
    private MLCacheHelper mCacheHelper;
    /**
     * Null until setCountryCode accepts a value; once set, getCountryCode stops consulting
     * settings.
     */
    private String mCountryCode;
    private String mLanguageCode;
    private Context mContext;

    public BaseService() {

    }

    public BaseService(Context context) {

        setContext(context);
    }

    protected BaseService setContext(Context context) {

        mContext = context;

        return this;
    }

    protected Context getContext() {

        // The fallback is stored, so it is looked up only once unless setContext later replaces
        // it.
        if (mContext == null) {
            mContext = MLApp.getContext();
        }

        return mContext;
    }

    protected String getString(int resource) {

        String result = "";

        Context context = getContext();

        // With no context at all the result is the empty string rather than an exception.
        if (context != null) {
            result = context.getString(resource);
        }
        return result;
    }

    public void setCountryCode(String countryCode) {

        // Only two-character codes are kept: "de" is stored, while "deu", "" or null are ignored
        // and any earlier value stays.
        if (countryCode != null && countryCode.length() == 2) {
            mCountryCode = countryCode;
        }
    }

    protected String getCountryCode() {

        String ret = mCountryCode;

        if (ret == null) {
            ret = getSettings().getCountry();
        }

        return ret;
    }

    public void setLanguageCode(String languageCode) {

        if (languageCode != null && languageCode.length() == 2) {
            mLanguageCode = languageCode;
        }
    }

    protected String getLanguageCode() {

        String ret = mLanguageCode;

        // The settings value is not stored here, so a later change in settings is still seen until
        // setLanguageCode is called.
        if (ret == null) {
            ret = getSettings().getLanguage();
        }

        return ret;
    }

    public void clearCache() {

        getCache().clearCache();
    }

    public void onStartApp(Application application) {

    }

    public void onStart(Context context) {

    }

    public void onPause(Context context) {

    }

    public void onResume(Context context) {

    }

    public void onStop(Context context) {

    }

    public void destroy() {

    }

    public void onDestroy(Context context) {

    }

    public void recreate() {

    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        return false;
    }

    protected ISettingsService getSettings() {

        if (mSettingsService == null) {
            mSettingsService = Injecter.settings(getContext());
        }

        return mSettingsService;
    }

    protected MLCacheHelper getCache() {

        if (mCacheHelper == null) {
            mCacheHelper = new MLCacheHelper(getContext());
        }

        return mCacheHelper;
    }
}
