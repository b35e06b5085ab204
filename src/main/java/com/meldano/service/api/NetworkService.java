/*
 * Builds Retrofit clients for REST APIs whose host, path, basic-auth user and default query
 * parameters come from overridable getters, which an interceptor reads again on every request.
 * getService derives each client from one shared OkHttpClient and adds this instance's cookie jar.
 * enqueue then runs a call and reports HTTP errors, unsuccessful Result or WP_Response bodies and
 * transport failures through the fail callback, parsing error bodies in getError. Cookies live in
 * one shared-preferences file through PersistentCookieJar, so all instances and all hosts share
 * the same store.
 */
package com.meldano.service.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldano.exception.MLException;
import com.meldano.model.Result;
import com.meldano.model.wordpress.WP_Response;
import com.meldano.service.IMLService;
import com.meldano.util.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the REST services: builds the Retrofit API on scheme + domain + path, adds basic auth and
 * the default query parameters to every request, keeps cookies in a persistent jar and turns
 * failures into MLException.
 */
public class NetworkService extends BaseService {

    /**
     * One Gson instance serves both the response converter and the parsing of error bodies, so
     * both read JSON the same way.
     */
    private static final Gson GSON = new Gson();
    /**
     * Created lazily and static, so every instance and every service class derives its client from
     * this one; OkHttp's newBuilder keeps the connection pool and dispatcher of the client it
     * starts from.
     */
    private static OkHttpClient sHttpClient;
    /**
     * Created on first use by getCookieJar; separate instances each get their own jar object but
     * all of them read and write the same preferences file.
     */
    private PersistentCookieJar mCookieJar;

    public NetworkService() {
        super();
    }

    public NetworkService(Context context) {
        super(context);
    }

    /**
     * Each call builds a new client, so a subclass's getters are read at request time rather than
     * fixed when the API object is made.
     */
    protected <T> T getService(Class<T> api) {
        OkHttpClient client = getHttpClient().newBuilder().cookieJar(getCookieJar()).addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                HttpUrl.Builder url = chain.request().url().newBuilder();
                // addQueryParameter appends rather than replaces, so a default "lang=en" added to
                // a request that already has "?lang=sv" sends both values.
                for (Map.Entry<String, String> param : getDefaultQueryParams().entrySet()) {
                    url.addQueryParameter(param.getKey(), param.getValue());
                }

                Request.Builder request = chain.request().newBuilder().url(url.build());
                // No Authorization header is added while the user name is empty, which is the
                // default here; header() replaces any Authorization header the request already
                // set.
                if (!TextUtils.isEmpty(getBasicAuthUn())) {
                    request.header("Authorization", Credentials.basic(getBasicAuthUn(), getBasicAuthSecret()));
                }

                return chain.proceed(request.build());
            }
        }).build();

        return new Retrofit.Builder()
                .baseUrl(getUrlScheme() + getBaseUrlDomain() + getBaseUrlPath())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                // Answers reach the callbacks on the main thread, as Retrofit does on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(api);
    }

    /**
     * A 2xx answer whose Result or WP_Response says success false fails like an error status.
     */
    protected <T> void enqueue(Call<T> call, final IDefaultCallback<T> callback) {
        // Retrofit calls exactly one of onResponse or onFailure, and each branch below calls
        // exactly one of done or fail, so the callback hears once per call.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Retrofit leaves body null for a non-2xx answer; a 2xx answer with an empty body
                // passes none of the instanceof checks and reaches done(null).
                T body = response.body();
                // The status is checked first, so an error status is reported through getError
                // even if its body would also say success false.
                if (!response.isSuccessful()) {
                    callback.fail(getError(response));
                } else if (body instanceof Result && !((Result) body).isSuccess()) {
                    callback.fail(new MLException((Result) body));
                } else if (body instanceof WP_Response && !((WP_Response) body).isSuccess()) {
                    callback.fail(((WP_Response) body).getError());
                } else {
                    callback.done(body);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Reached for network failures and for bodies the Gson converter could not read;
                // the cause is wrapped, not rethrown.
                callback.fail(new MLException(t));
            }
        });
    }

    /**
     * Reads the error body as a WordPress answer ("data" list) or a Result; anything else keeps
     * the HTTP status as the code.
     */
    private Throwable getError(Response<?> response) {
        try {
            // Read without consuming it, so MLException(response) can still read the text below.
            JsonObject json = JsonParser.parseString(response.errorBody().source().peek().readUtf8()).getAsJsonObject();
            // A JSON array under "data" marks a WordPress answer; this is tested before "code"
            // because such a body may carry a "code" field as well.
            if (json.has("data") && json.get("data").isJsonArray()) {
                return GSON.fromJson(json, WP_Response.class).getError();
            }
            // Either field is enough to treat the body as a Result, whose own success flag is not
            // checked here.
            if (json.has("error") || json.has("code")) {
                return new MLException(GSON.fromJson(json, Result.class));
            }
        } catch (Exception ignored) { }

        // Reached when the body is not JSON, is a JSON array (getAsJsonObject throws), or matches
        // neither shape; every exception from parsing is swallowed so the status still gets
        // reported.
        return new MLException(response);
    }

    /**
     * Follows getBaseUrlDomain, so a subclass that overrides the domain with a "local." host also
     * gets http without overriding this.
     */
    protected String getUrlScheme() {
        // The LOCAL hosts of every service start with "local." and speak plain http.
        return getBaseUrlDomain().startsWith("local.") ? "http://" : "https://";
    }

    protected String getBaseUrlDomain() {
        // Read at each call, so a change made by AppSettings.setEnv takes effect for clients built
        // afterwards.
        switch (AppSettings.API_ENV) {
            case LOCAL:
                return "local.api.example";

            case STAGE:
                return "stage.api.example";

            // Covers the production setting and any other value of API_ENV.
            default:
                return "api.example";
        }
    }

    protected String getBaseUrlPath() {
        return "/";
    }

    protected String getBasicAuthUn() {
        return "";
    }

    protected String getBasicAuthSecret() {
        return "";
    }

    protected Map<String, String> getDefaultQueryParams() {
        return new HashMap<>();
    }

    /**
     * Matches by domain only, ignoring path, secure flag and scheme; see
     * PersistentCookieJar.getCookies.
     */
    public List<Cookie> getDefaultCookies(String url) {
        return getCookieJar().getCookies(url);
    }

    protected Cookie createCookie(String name, String value) {
        // Builder.domain makes the cookie apply to subdomains too (hostOnly false); with no expiry
        // set OkHttp gives it its maximum date, so getAll never drops it as expired.
        return new Cookie.Builder().name(name).value(value).domain(getBaseUrlDomain()).path("/").build();
    }

    protected void removeAllCookies() {
        // Clears the whole preferences file, so cookies of every host vanish for all instances,
        // not only this service's domain.
        getCookieJar().removeAll();
    }

    protected PersistentCookieJar getCookieJar() {
        if (mCookieJar == null) {
            mCookieJar = new PersistentCookieJar(getContext());
        }

        return mCookieJar;
    }

    private OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
        }

        return sHttpClient;
    }

    /**
     * The internal callback of enqueue: exactly one of done or fail is called per call, on the
     * main thread.
     */
    public interface IDefaultCallback<T> {
        void done(T t);

        void fail(Throwable e);
    }

    /**
     * Adapts enqueue's callback to IMLService.Callback by forwarding both outcomes unchanged.
     */
    public static class DefaultCallback<T> implements IDefaultCallback<T> {
        private final IMLService.Callback<T> mCallback;

        public DefaultCallback(IMLService.Callback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void done(T t) {
            mCallback.done(t);
        }

        @Override
        public void fail(Throwable e) {
            mCallback.fail(e);
        }
    }

    /**
     * Cookies of all hosts, kept in shared preferences as Set-Cookie text under domain|path|name
     * and read from there on every use.
     */
    public static class PersistentCookieJar implements CookieJar {
        private final SharedPreferences mPrefs;

        PersistentCookieJar(Context context) {
            // One private file under a fixed name, shared by every jar created with any context of
            // the app.
            mPrefs = context.getSharedPreferences("ml-cookies", Context.MODE_PRIVATE);
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Cookie cookie : cookies) {
                // Domain, path and name together identify a cookie, so a new cookie with all three
                // equal overwrites the stored one while one differing only in path is kept beside
                // it.
                String key = cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
                // A cookie already expired when it arrives, such as one sent with Max-Age=0,
                // deletes the stored entry instead of being saved.
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    editor.remove(key);
                } else {
                    editor.putString(key, cookie.toString());
                }
            }
            // apply writes to disk later, but SharedPreferences updates its in-memory map at once,
            // so the next loadForRequest already sees these cookies.
            editor.apply();
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            for (Cookie cookie : getAll()) {
                // Cookie.matches checks domain, path and the secure flag against the request URL,
                // unlike getCookies.
                if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }

        /**
         * The cookies whose domain matches the host of a url, or of a bare host name, whatever
         * their path.
         */
        public List<Cookie> getCookies(String urlOrHost) {
            // HttpUrl.parse needs a scheme, so a bare host such as "api.example" parses to null
            // and is used as the host string itself.
            HttpUrl url = urlOrHost != null ? HttpUrl.parse(urlOrHost) : null;
            String host = url != null ? url.host() : String.valueOf(urlOrHost);
            List<Cookie> result = new ArrayList<>();
            for (Cookie cookie : getAll()) {
                if (host.equals(cookie.domain()) || (!cookie.hostOnly() && host.endsWith("." + cookie.domain()))) {
                    result.add(cookie);
                }
            }
            return result;
        }

        public void removeAll() {
            mPrefs.edit().clear().apply();
        }

        private List<Cookie> getAll() {
            List<Cookie> result = new ArrayList<>();
            for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                // The domain taken from the key rebuilds a URL for Cookie.parse, which needs one
                // to resolve and check the cookie's domain; the stored text is the cookie's
                // toString.
                HttpUrl url = HttpUrl.parse("https://" + entry.getKey().split("\\|")[0] + "/");
                Cookie cookie = url != null ? Cookie.parse(url, String.valueOf(entry.getValue())) : null;
                // Expired entries are skipped here but stay in the preferences until
                // saveFromResponse or removeAll removes them.
                if (cookie != null && cookie.expiresAt() >= System.currentTimeMillis()) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }
}
