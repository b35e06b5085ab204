/*
 * Fetches the app's remote configuration once per process and applies parts of it to local
 * settings. The private getConfig(callback) answers from the static config after a successful
 * fetch; otherwise it requests IConfigApi and keeps the first element. update, run at app start by
 * onStartApp, copies the purchase and referral flags into settings and clears the cache when the
 * server's expiry is newer. On failure a default Config is put in place but stays unfetched, so
 * the next call requests again.
 */
package com.meldano.service.api;

import android.app.Application;
import android.content.Context;

import com.meldano.model.Config;
import com.meldano.model.PlatformVersion;
import com.meldano.service.IConfigService;
import com.meldano.service.IMLService;
import com.meldano.util.MLUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class ConfigService extends NetworkService implements IConfigService {

    protected static final String TAG = ConfigService.class.getName();

    /**
     * Static, so it is shared by every instance; once fetched, getConfig(callback) answers from it
     * without a request.
     */
    private static Config config;
    /**
     * False while config is missing or only the default one, so getConfig(callback) asks again.
     */
    private static boolean configFetched;

    public ConfigService(Context context) {

        super(context);
    }

    @Override
    public IConfigService update(final IMLService.Callback<Config> c) {

        getConfig(new IDefaultCallback<Config>() {
            @Override
            public void done(Config result) {
                getSettings().setAllowIAP(result.getSales().getIsIAPEnabled());

                getSettings().setReferralEnabled(result.getReferral().isEnabled());
                getSettings().setReferralDaysPerCredit((int) result.getReferral().getDaysPerCredit());
                getSettings().setReferralMaxInvites((int) result.getReferral().getMaxInvites());

                long cacheExpireTime = getSettings().getCacheExpireTimestamp();
                long expireTime = result.getCache().getExpire();

                // The cache is cleared only when the server's expiry is newer: stored 100 and
                // server 200 clears it and stores 200, while stored 200 against server 200 or 150
                // leaves both as they are.
                if (cacheExpireTime < expireTime) {
                    MLUtil.clearCache(getContext());
                    getSettings().setCacheExpireTimestamp(expireTime);
                }

                c.done(result);
            }

            @Override
            public void fail(Throwable e) {
                setDefaultConfig();
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public IConfigService getLatestVersion(final IMLService.Callback<PlatformVersion> c) {

        return getConfig(new IDefaultCallback<Config>() {
            @Override
            public void done(Config result) {

                // The first version marked latest wins; when none is marked, the callback gets
                // null rather than a failure.
                for (PlatformVersion version : result.getVersions()) {
                    if (version.isLatest()) {
                        c.done(version);
                        return;
                    }
                }

                c.done(null);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });
    }

    @Override
    public Config getConfig() {

        // Returns null before any fetch has finished, and the default Config after a failed one.
        return config;
    }

    private IConfigService getConfig(final IDefaultCallback<Config> c) {

        // Both checks are needed because setDefaultConfig fills config without marking it fetched.
        if (config != null && configFetched) {
            c.done(config);
            return this;
        }

        enqueue(getService(IConfigApi.class).getConfig(), new IDefaultCallback<List<Config>>() {
            @Override
            public void done(List<Config> result) {

                // An empty list counts as a failure, and only the first Config of a longer list is
                // used.
                if (result.isEmpty()) {
                    setDefaultConfig();
                    c.fail(new Exception("No config found after request deserialization"));
                } else {
                    try {
                        config = result.get(0);
                        configFetched = true;
                    } catch (Exception e) {
                        setDefaultConfig();
                        c.fail(e);
                        return;
                    }

                    c.done(config);
                }
            }

            @Override
            public void fail(Throwable e) {
                setDefaultConfig();
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public void onStartApp(Application application) {

        // Both results are ignored; the call runs only for the settings and cache side effects of
        // update.
        update(new IMLService.Callback<Config>() {
            @Override
            public void done(Config result) {

            }

            @Override
            public void fail(Throwable e) {

            }
        });
    }

    private void setDefaultConfig() {
        // Keeps any config already present, so repeated failures reuse one default instance.
        config = config == null ? new Config() : config;
    }

    interface IConfigApi {
        @GET("/config/android")
        Call<List<Config>> getConfig();
    }
}
