/*
 * Application subclass that exposes the application context statically and, when the process
 * starts, passes itself to the onStartApp hook of six services obtained through Injecter's static
 * accessors, caching each one in a field.
 */
package com.meldano.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.meldano.service.IAnalyticsService;
import com.meldano.service.IConfigService;
import com.meldano.service.ILicenseService;
import com.meldano.service.INotificationService;
import com.meldano.service.ISettingsService;
import com.meldano.service.IWikiService;
import com.meldano.ui.util.LocaleHelper;

import io.branch.referral.Branch;

@SuppressWarnings("ConstantConditions")
public class MLApp extends Application
{
    private IAnalyticsService mAnalyticsService;
    private IWikiService mWikiService;
    private IConfigService mConfigService;
    private ISettingsService mSettingsService;
    private ILicenseService mLicenseService;
    private INotificationService mNotificationService;
    /**
     * Assigned in onCreate; getContext returns null until then.
     */
    private static Context mContext;
    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = getApplicationContext();
        // Branch is set up with this Application before any service's onStartApp runs.
        Branch.getAutoInstance(this);
    
        // Analytics is fetched with the application context, so Injecter builds the real
        // AnalyticsService unless a mock was stored earlier.
        getAnalyticsService().onStartApp(this);
        getWikiService().onStartApp(this);
        getConfigService().onStartApp(this);
        // mContext was assigned above, so these calls pass a non-null context and Injecter builds
        // and keeps the real services rather than mocks.
        getSettingsService(mContext).onStartApp(this);
        getLicenseService(mContext).onStartApp(this);
        getNotificationService(mContext).onStartApp(this);
    
    }
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale stored in settings after a configuration change, so the app keeps
        // that language.
        LocaleHelper.setLocale(this, getSettingsService(this).getLocale());
    }
    public static Context getContext()
    {
        return mContext;
    }
    /**
     * Each getter asks Injecter once and keeps the result in its field for later calls.
     */
    private IAnalyticsService getAnalyticsService()
    {
        if (mAnalyticsService == null)
        {
            mAnalyticsService = Injecter.analytics(getApplicationContext());
        }
        return mAnalyticsService;
    }
    private IWikiService getWikiService()
    {
        if (mWikiService == null)
        {
            mWikiService = Injecter.wiki();
        }
        return mWikiService;
    }
    private IConfigService getConfigService()
    {
        if (mConfigService == null)
        {
            mConfigService = Injecter.config(getApplicationContext());
        }
        return mConfigService;
    }
    private ISettingsService getSettingsService(Context context)
    {
        if (mSettingsService == null)
        {
            mSettingsService = Injecter.settings(context);
        }
        return mSettingsService;
    }
    private ILicenseService getLicenseService(Context context)
    {
        if (mLicenseService == null)
        {
            mLicenseService = Injecter.license(context);
        }
        return mLicenseService;
    }
    private INotificationService getNotificationService(Context context)
    {
        if (mNotificationService == null)
        {
            mNotificationService = Injecter.notification(context);
        }
        return mNotificationService;
    }
}
