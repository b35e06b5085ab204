/*
 * Manages the app's license against a remote consumer API: activating with a code, deactivating,
 * fetching and checking the consumer record, and the free device-code flow, plus a cached license
 * banner image. Each network operation builds a call from the nested Retrofit interface IApi and
 * hands it to the inherited enqueue with a callback. On success, results such as activated state,
 * license type, school and the redeemed flag are written into the lazily injected settings service
 * before the caller's callback runs. Consumers are kept in a static map keyed by code. One banner
 * bitmap is stored as banner.png in the cache directory, with a seven-day expiry stamp in default
 * shared preferences, and clearCache empties both.
 */
package com.meldano.service.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.meldano.R;
import com.meldano.exception.MLException;
import com.meldano.model.Consumer;
import com.meldano.model.License;
import com.meldano.model.ResultActivate;
import com.meldano.model.wordpress.WP_User;
import com.meldano.service.IAccountService;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.ILicenseService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class LicenseService extends NetworkService implements ILicenseService {

    protected final static String TAG = LicenseService.class.getName();

    /**
     * These three services are null until first use, then filled once through Injecter by
     * getSettings, getAnalytics and getAccountService and reused.
     */
    private ISettingsService mSettingsService;
    private IAnalyticsService mAnalyticsService;

    private IAccountService mAccountService;

    public LicenseService(Context context) {
        super(context);
    }

    @Override
    public void onStartApp(Application application) {
        super.onStartApp(application);

        // Device code redeem check
        if (!getSettings().getHasDoneInitialRedeemedDeviceCodeCheck()) {
            // Both done and fail set the flag, so once either callback has run, later app starts
            // skip this check whatever the server answered.
            checkFreeDeviceCode(new IMLService.Callback<Void>() {
                @Override
                public void done(Void nothing) {
                    getSettings().setHasDoneInitialRedeemedDeviceCodeCheck(true);
                }

                @Override
                public void fail(Throwable t) {
                    getSettings().setHasDoneInitialRedeemedDeviceCodeCheck(true);
                }
            });
        }
    }

    /* API CALLS */

    @Override
    public ILicenseService activate(final String code, final IMLService.Callback<Void> callback) {

        // The device id travels as the "who" query parameter, so the server sees which device
        // activates the code.
        final String who = getSettings().getUniqueDeviceId();

        // The success path clears the cache before saving the new activated state, so nothing
        // cached under a previous activation survives.
        enqueue(getService(IApi.class).activate(code, who), new IDefaultCallback<ResultActivate>() {
            @Override
            public void done(ResultActivate result) {

                // Clear cache
                MLUtil.clearCache(getContext());

                // Save activated state
                getSettings().setAppActivated(code);

                // Try to save license type
                if (result.hasConsumer()) {
                    // The license type is saved only when consumer, license and type are all
                    // present; otherwise the previously stored type is kept.
                    Consumer consumer = result.getConsumer();
                    if (consumer.hasLicense()) {
                        License license = consumer.getLicense();
                        if (license.hasType()) {
                            getSettings().setLicenseType(license.getLicenseType());
                        }
                    }
                }

                getAnalytics().activated();

                callback.done(null);
            }

            @Override
            public void fail(Throwable t) {
                // Only MLException codes 1 to 8 get a localized resource id, with -1 meaning no
                // mapping. Any other code, or any other Throwable, reaches the caller unchanged
                // through the final fail.
                if (t instanceof MLException) {
                    int errorMessageResId = -1;
                    MLException exception = (MLException) t;
                    switch (exception.getErrorCodeAsNumber()) {
                        case 1:
                            errorMessageResId = R.string.MessageActivateFailed_error_1;
                            break;
                        case 2:
                            errorMessageResId = R.string.MessageActivateFailed_error_2;
                            break;
                        case 3:
                            errorMessageResId = R.string.MessageActivateFailed_error_3;
                            break;
                        case 4:
                            errorMessageResId = R.string.MessageActivateFailed_error_4;
                            break;
                        case 5:
                            errorMessageResId = R.string.MessageActivateFailed_error_5;
                            break;
                        case 6:
                            errorMessageResId = R.string.MessageActivateFailed_error_6;
                            break;
                        case 7:
                            errorMessageResId = R.string.MessageActivateFailed_error_7;
                            break;
                        case 8:
                            errorMessageResId = R.string.MessageActivateFailed_error_8;

                            // Code 8 also records the device code as redeemed, so a later
                            // eligibility check returns the 123 exception without a network call.
                            getSettings().setHasRedeemedDeviceCode(true);
                            break;
                    }

                    if (errorMessageResId != -1) {
                        exception.setErrorMessageResourceId(errorMessageResId);
                        callback.fail(exception);
                        return;
                    }
                }

                callback.fail(t);
            }
        });

        return this;
    }

    @Override
    public ILicenseService deactivate(final IMLService.Callback<Void> callback) {

        final String code = getSettings().getConsumerCode();

        // If no consumer code is found or the app was bought just deactivate locally
        if (TextUtils.isEmpty(code) || getSettings().isAppBought()) {
            setAppDeactivated();

            callback.done(null);
            return this;
        }

        enqueue(getService(IApi.class).deactivate(code), new IDefaultCallback<com.meldano.model.Result>() {
            @Override
            public void done(com.meldano.model.Result result) {
                setAppDeactivated();

                callback.done(null);
            }

            @Override
            public void fail(Throwable t) {
                // Local state is cleared even when the server call fails, so the app ends
                // deactivated either way, while the caller still gets the error wrapped with
                // MessageDeactivateFailed.
                setAppDeactivated();

                MLException mlException = new MLException(t).setResId(R.string.MessageDeactivateFailed);
                callback.fail(mlException);
            }
        });

        return this;
    }

    @Override
    public ILicenseService deactivate() {

        // Fire-and-forget variant: the server call still runs, but its outcome is dropped.
        return deactivate(new IMLService.Callback<Void>() {
            @Override
            public void done(Void value) {

            }

            @Override
            public void fail(Throwable t) {

            }
        });
    }

    @Override
    public ILicenseService deactivateLocal() {

        // No IApi call is made here; only local cache, settings, analytics and cookies are reset.
        setAppDeactivated();

        return this;
    }

    @Override
    public ILicenseService getConsumer(final IMLService.Callback<Consumer> callback) {
        // This fails at once with code 100, without a network call, while the app is not
        // activated.
        if (!getSettings().isAppActivated()) {
            callback.fail(new MLException("App must be activated", 100));
            return this;
        }

        final String code = getSettings().getConsumerCode();

        return getConsumer(code, callback);
    }

    @Override
    public ILicenseService getConsumer(final String code, final IMLService.Callback<Consumer> callback) {

        // On a cache hit the callback runs synchronously, and license type and school are not
        // refreshed from the server.
        Consumer consumer = getCacheConsumer().get(code);
        if (consumer != null) {
            callback.done(consumer);
            return this;
        }

        final String who = getSettings().getUniqueDeviceId();

        enqueue(getService(IApi.class).getConsumer(code, who), new IDefaultCallback<Consumer>() {
            @Override
            public void done(Consumer result) {
                // The consumer is cached before the callback runs, so a repeat call with the same
                // code is answered from the map.
                cache(result);

                if (result.hasLicense()) {
                    License license = result.getLicense();
                    if (license.hasType()) {
                        getSettings().setLicenseType(license.getLicenseType());
                    }
                }

                // The school is only overwritten when the response carries one; otherwise the
                // stored value stays.
                if (result.hasSchool()) {
                    getSettings().setSchool(result.getSchool());
                }

                callback.done(result);
            }

            @Override
            public void fail(Throwable t) {
                callback.fail(t);
            }
        });

        return this;
    }

    @Override
    public ILicenseService consumerCheck(final IMLService.Callback2</*success*/Boolean, /*exception*/Throwable> callback) {

        // If the app was bought the consumer check passes
        if (getSettings().isAppBought()) {
            // A bought app passes with done(true, null) and no network call.
            callback.done(true, null);
            return this;
        }

        final String code = getSettings().getConsumerCode();

        // An empty or null consumer code fails with code 7001 before anything is sent.
        if (TextUtils.isEmpty(code)) {
            callback.fail(new MLException(getContext().getString(R.string.MessageErrorConsumerCheckNoCode), 7001));
            return this;
        }

        return consumerCheck(code, callback);
    }

    @Override
    public ILicenseService consumerCheck(final String code, final IMLService.Callback2<Boolean, Throwable> callback) {
        final String who = getSettings().getUniqueDeviceId();

        enqueue(getService(IApi.class).checkConsumer(code, who), new IDefaultCallback<com.meldano.model.Result>() {
            @Override
            public void done(com.meldano.model.Result result) {
                // Any successful response counts as a pass; the body is not inspected.
                callback.done(true, null);
            }

            @Override
            public void fail(Throwable t) {
                // Unlike activate, mapped codes 1 to 7 are reported through done(false, exception)
                // as a failed check, not through fail. Code 8 has no mapping here, so it goes to
                // fail unchanged.
                if (t instanceof MLException) {
                    int errorMessageResId = -1;
                    MLException exception = (MLException) t;
                    switch (exception.getErrorCodeAsNumber()) {
                        case 1:
                            errorMessageResId = R.string.MessageActivateFailed_error_1;
                            break;
                        case 2:
                            errorMessageResId = R.string.MessageActivateFailed_error_2;
                            break;
                        case 3:
                            errorMessageResId = R.string.MessageActivateFailed_error_3;
                            break;
                        case 4:
                            errorMessageResId = R.string.MessageActivateFailed_error_4;
                            break;
                        case 5:
                            errorMessageResId = R.string.MessageActivateFailed_error_5;
                            break;
                        case 6:
                            errorMessageResId = R.string.MessageActivateFailed_error_6;
                            break;
                        case 7:
                            errorMessageResId = R.string.MessageActivateFailed_error_7;
                            break;
                    }

                    if (errorMessageResId != -1) {
                        exception.setErrorMessageResourceId(errorMessageResId);
                        callback.done(false, exception);
                        return;
                    }
                }

                callback.fail(t);
            }
        });

        return this;
    }


    /* FREE DEVICE CODE */

    /**
     * @return fail reason or null if the device is eligible
     */
    @Override
    public Exception isDeviceEligibleForFreeDeviceCode() {

        // A secure device ID is required
        String who = getSettings().getUniqueDeviceIdSecure();
        // Checks run in order and the first failure wins. For example, a premium user on an
        // emulator gets 124, not 122.
        if (MLUtil.isBlank(who)) {
            return new MLException(getContext().getString(R.string.MessageDeviceCheckNotSupported), 121);
        }

        // Disallow redeem on emulators
        if (MLUtil.isEmulator()) {
            return new MLException(getContext().getString(R.string.MessageDeviceCheckNotSupported), 124);
        }

        // Disallow device code for premium users
        if (getSettings().isAppPremium()) {
            return new MLException(getContext().getString(R.string.MessageDeviceCheckAlreadyPremium), 122);
        }

        // If the user already redeemed the device code then disallow another try
        if (getSettings().getHasRedeemedDeviceCode()) {
            return new MLException(getContext().getString(R.string.MessageDeviceCheckAlreadyRedeemed), 123);
        }

        // A null result means every check passed and the device may try to redeem.
        return null;
    }

    @Override
    public ILicenseService checkFreeDeviceCode(final IMLService.Callback<Void> callback) {

        Exception exception = isDeviceEligibleForFreeDeviceCode();
        if (exception == null) {
            String who = getSettings().getUniqueDeviceIdSecure();

            // The secure device id, not the plain one used by activate, identifies the device
            // here.
            enqueue(getService(IApi.class).redeemDeviceCheck(who), new IDefaultCallback<com.meldano.model.Result>() {
                @Override
                public void done(com.meldano.model.Result result) {
                    // This should never be null
                    if (result == null) {
                        // A null body is turned into a failure with code 103.
                        callback.fail(new MLException(103));
                    } else {
                        callback.done(null);
                    }
                }

                @Override
                public void fail(Throwable t) {
                    if (t instanceof MLException) {
                        MLException exception = (MLException) t;
                        exception.setAllowMessageAsLocalizedMessage(true);

                        int errorCode = exception.getErrorCodeAsNumber();
                        // Server code 123 persists the redeemed flag, so later eligibility checks
                        // fail locally with 123.
                        if (errorCode == 123) {
                            getSettings().setHasRedeemedDeviceCode(true);
                        }

                        callback.fail(exception);
                    } else {
                        callback.fail(t);
                    }
                }
            });
        } else {
            // Any local ineligibility sets the flag, not just 123. On an emulator the flag becomes
            // true, but later checks still return 124 because that check comes first.
            getSettings().setHasRedeemedDeviceCode(true);

            callback.fail(exception);
        }

        return this;
    }

    @Override
    public ILicenseService redeemFreeDeviceCode(final IMLService.Callback<Void> callback) {

        // Unlike checkFreeDeviceCode, an ineligible device here fails without touching the
        // redeemed flag.
        Exception exception = isDeviceEligibleForFreeDeviceCode();
        if (exception == null) {
            final String who = getSettings().getUniqueDeviceIdSecure();

            // The request parameters come from the signed-in user. A null user sends empty strings
            // for name, surname and email.
            getAccountService().getUser(new IMLService.CallbackNoError<WP_User>() {
                @Override
                public void done(WP_User user) {

                    // Params for request
                    String name = user != null ? user.getName() : "";
                    String surname = user != null ? user.getSurname() : "";
                    String email = user != null ? user.getEmail() : "";

                    enqueue(getService(IApi.class).redeemDevice(who, name, surname, email), new IDefaultCallback<ResultActivate>() {
                        @Override
                        public void done(ResultActivate result) {
                            // This should never be null
                            if (result == null) {
                                // A null body fails with MLException(102, 1) and stops before
                                // activation.
                                callback.fail(new MLException(102, 1));
                                return;
                            }

                            if (!result.hasConsumer()) {
                                // A response without a consumer fails with an exception built from
                                // the result itself.
                                callback.fail(new MLException(result));
                                return;
                            }

                            Consumer consumer = result.getConsumer();
                            String consumerCode = consumer.getCode();

                            // The redeemed code is activated through activate, which handles cache
                            // clearing, settings, analytics and error mapping. The redeemed flag
                            // is set only after that activation succeeds.
                            activate(consumerCode, new IMLService.Callback<Void>() {
                                @Override
                                public void done(Void NoValue) {

                                    // Permanently save that the device already redeemed the code if
                                    // everything worked
                                    getSettings().setHasRedeemedDeviceCode(true);

                                    callback.done(null);
                                }

                                @Override
                                public void fail(Throwable t) {
                                    // Activation errors arrive here already mapped; a code 8 has
                                    // already set the redeemed flag inside activate.
                                    callback.fail(t);
                                }
                            });
                        }

                        @Override
                        public void fail(Throwable t) {
                            if (t instanceof MLException) {
                                MLException exception = (MLException) t;
                                exception.setAllowMessageAsLocalizedMessage(true);

                                int errorCode = exception.getErrorCodeAsNumber();
                                // This mirrors checkFreeDeviceCode: server code 123 marks the
                                // device as redeemed before the failure is passed on.
                                if (errorCode == 123) {
                                    getSettings().setHasRedeemedDeviceCode(true);
                                }

                                callback.fail(exception);
                            } else {
                                callback.fail(t);
                            }
                        }
                    });
                }
            });
        } else {
            callback.fail(exception);
        }

        return this;
    }

    @Override
    public ILicenseService resetFreeDeviceCode(final IMLService.Callback<Void> callback) {

        // Allow another free-device-code claim
        getSettings().setHasRedeemedDeviceCode(false);

        // The flag is cleared first, so the eligibility check cannot return 123. The other checks
        // can still reject, and the flag then stays false even though no reset request is sent.
        Exception exception = isDeviceEligibleForFreeDeviceCode();
        if (exception == null) {
            String who = getSettings().getUniqueDeviceIdSecure();

            // The server-side reset uses the secure device id; any failure is passed through
            // unchanged.
            enqueue(getService(IApi.class).redeemDeviceReset(who), new IDefaultCallback<com.meldano.model.Result>() {
                @Override
                public void done(com.meldano.model.Result result) {
                    callback.done(null);
                }

                @Override
                public void fail(Throwable t) {
                    callback.fail(t);
                }
            });
        } else {
            callback.fail(exception);
        }

        return this;
    }

    /* BANNER */

    @Override
    public ILicenseService getBanner(final License license, final IMLService.Callback<Bitmap> callback) {

        // A null license is treated like an empty URL and reported as done(null).
        String url = (license != null) ? license.getBannerUrl() : "";
        if (!TextUtils.isEmpty(url)) {
            // A cache hit also comes through this callback. cacheBanner then finds banner.png
            // already present, writes nothing, but refreshes the stored date.
            getBanner(url, new DownloadBitmapCallback() {
                @Override
                public void done(Bitmap bmp) {
                    cacheBanner(bmp);

                    callback.done(bmp);
                }

                @Override
                public void fail(Throwable t) {
                    callback.fail(t);
                }
            });
        } else {

            // If no banner was found set it to null explicitly
            callback.done(null);
        }

        return this;
    }

    /* PRIVATE */

    private void setAppDeactivated() {
        // Clearing the cache first also deletes the banner file and drops the static consumer map
        // before settings are reset.
        MLUtil.clearCache(getContext());

        getSettings().setAppDeactivated();

        getAnalytics().deactivated();

        // Remove cookies
        removeAllCookies();
    }

    @Override
    protected ISettingsService getSettings() {
        // The settings service is fetched once and reused; the other two services follow the same
        // pattern.
        if (mSettingsService == null) {
            mSettingsService = Injecter.settings(getContext());
        }

        return mSettingsService;
    }

    protected IAnalyticsService getAnalytics() {
        if (mAnalyticsService == null) {
            mAnalyticsService = Injecter.analytics(getContext());
        }

        return mAnalyticsService;
    }

    protected IAccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = Injecter.account(getContext());
        }

        return mAccountService;
    }

    private class Settings {
        /**
         * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which is seven days and still fits in an int
         * before widening to long.
         */
        static final long LICENSE_BANNER_CACHE_TIME = 1000 * 60 * 60 * 24 * 7;
    }

    private void getBanner(String url, DownloadBitmapCallback callback) {
        // One banner.png serves every URL; the url is used only on a cache miss, so a cached
        // banner is returned even when a different URL is asked for.
        Bitmap cachedImage = getBannerFromCache();
        if (cachedImage == null) {
            // AsyncTask downloads on a background thread and delivers the callback in
            // onPostExecute on the main thread.
            new DownloadBitmap(callback).execute(url);
        } else {
            callback.done(cachedImage);
        }
    }

    private Bitmap getBannerFromCache() {
        File cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            return null;
        }

        // Make sure the cache didn't expire - if so delete the cache
        long date = getCacheDate();
        // With no stored date, getCacheDate returns 0, and 0 + 604,800,000 is below the current
        // time. So clearCache runs, which also calls super.clearCache and nulls the consumer map,
        // and null is returned.
        if (date + Settings.LICENSE_BANNER_CACHE_TIME < new Date().getTime()) {
            clearCache();
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file is missing or cannot be decoded, which makes the
        // caller download again.
        return BitmapFactory.decodeFile(cacheDirectory.getPath() + File.separator + "banner.png", options);
    }

    private boolean cacheBanner(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }

        File cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            return false;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        String filename = cacheDirectory.getPath() + File.separator + "banner.png";
        File file = new File(filename);

        // If the file was created - write the data to our file
        try {
            // createNewFile returns false when banner.png already exists. The bytes are then not
            // written, yet the method still returns true and refreshes the date.
            if (file.createNewFile()) {
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(outputStream.toByteArray());
                }
            }
        } catch (IOException e) {
            // On an I/O error the method returns false without touching the stored cache date.
            return false;
        }

        updateCacheDate();

        return true;
    }

    private long getCacheDate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default of 0 means "never cached", which getBannerFromCache always treats as
        // expired.
        return pref.getLong("bannerCacheDateKey", 0);
    }

    private void updateCacheDate() {
        setCacheDate(new Date().getTime());
    }

    private void resetCacheDate() {
        setCacheDate(0);
    }

    private void setCacheDate(long date) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        // Zero or negative dates remove the key, so getCacheDate falls back to 0 afterwards.
        if (date < 1) {
            editor.remove("bannerCacheDateKey");
        } else {
            editor.putLong("bannerCacheDateKey", date);
        }

        // apply writes asynchronously, but later reads through SharedPreferences see the new value
        // at once.
        editor.apply();
    }

    @Override
    public void clearCache() {
        super.clearCache();

        File cacheDirectory = getCacheDirectory();
        if (cacheDirectory != null) {
            String filename = cacheDirectory.getPath() + File.separator + "banner.png";
            File file = new File(filename);
            // The delete result is ignored, and the date is reset only when a cache directory
            // could be resolved.
            file.delete();

            resetCacheDate();
        }

        // The map is static, so this drops cached consumers for every LicenseService instance, not
        // just this one.
        mCacheConsumer = null;
    }

    /**
     * This holds the memoized cache directory from getCacheDirectory.
     */
    private File mCacheDirectory;

    private File getCacheDirectory() {
        if (mCacheDirectory == null) {
            File dir;
            try {
                // If getCacheDir throws, null is returned and nothing is memoized; if it returns
                // null, the field stays null and the next call tries again.
                dir = getContext().getCacheDir();
                mCacheDirectory = dir;
                if (dir == null) {
                    return null;
                }
            } catch (Exception ignored) {
                return null;
            }

            // A missing directory is created, but the same directory is returned whether or not
            // mkdirs succeeds.
            if (!dir.exists() && mCacheDirectory.mkdirs()) {
                return mCacheDirectory;
            }
        }

        return mCacheDirectory;
    }

    interface DownloadBitmapCallback {
        void done(Bitmap bmp);
        void fail(Throwable t);
    }

    /**
     * As a static nested class it holds no reference to LicenseService, only the supplied
     * callback.
     */
    private static class DownloadBitmap extends AsyncTask<String, Void, Bitmap> {

        private final DownloadBitmapCallback mCallback;
        /**
         * This field is set on the background thread in doInBackground and read on the main thread
         * in onPostExecute.
         */
        private Throwable mException;

        DownloadBitmap(DownloadBitmapCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; getBanner always passes exactly one.
            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;

            try (InputStream in = new URL(urlDisplay).openStream()) {
                // decodeStream returns null for data it cannot decode, without throwing, so that
                // case reaches the last branch of onPostExecute.
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                mException = e;
            }

            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Outcomes are resolved in order: a bitmap means done, a caught exception means fail
            // with it, and anything else fails with a NullPointerException.
            if (mCallback != null) {
                if (result != null) {
                    mCallback.done(result);
                } else if (mException != null) {
                    mCallback.fail(mException);
                } else {
                    mCallback.fail(new NullPointerException("Could not fetch image"));
                }
            }
        }
    }

    /**
     * The map is static, shared across all instances for the life of the process, and keyed by
     * consumer code; clearCache resets it.
     */
    private static Map<String, Consumer> mCacheConsumer;

    // caches consumer by its code
    private void cache(Consumer consumer) {

        if (consumer == null) {
            return;
        }

        // A consumer with an already cached code replaces the older entry.
        getCacheConsumer().put(consumer.getCode(), consumer);
    }

    private Map<String, Consumer> getCacheConsumer() {
        if (mCacheConsumer == null) {
            mCacheConsumer = new HashMap<>();
        }

        return mCacheConsumer;
    }

    /* API */

    interface IApi {

        @PUT("/consumer/activate")
        Call<ResultActivate> activate(@Query("code") String code, @Query("who") String who);

        @GET("/consumer/check")
        Call<com.meldano.model.Result> checkConsumer(@Query("code") String code, @Query("who") String who);

        @PUT("/consumer/deactivate")
        Call<com.meldano.model.Result> deactivate(@Query("code") String code);

        @GET("/consumer/code/{code}")
        Call<Consumer> getConsumer(@Path("code") String code, @Query("who") String who);

        @POST("/consumer/redeem-device?platform=android")
        Call<ResultActivate> redeemDevice(@Query("who") String who, @Query("name") String name, @Query("surname") String surname, @Query("email") String email);

        @GET("/consumer/redeem-device?platform=android")
        Call<com.meldano.model.Result> redeemDeviceCheck(@Query("who") String who);

        /**
         * The extra action parameter selects the reset on the same endpoint that the redeem calls
         * use.
         */
        @POST("/consumer/redeem-device?platform=android&action=debug-reset")
        Call<com.meldano.model.Result> redeemDeviceReset(@Query("who") String who);
    }
}
