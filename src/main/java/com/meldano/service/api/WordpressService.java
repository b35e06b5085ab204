/*
 * Signs users in and out of the account server and runs the account's premium, school and referral
 * requests. Each request goes through enqueue with an IApi call and answers the caller through a
 * callback. Login, register and social login share LoginCallback, which saves the user and opens
 * the wiki session. Logout ends the server session first and then endSession, which clears the
 * user and the wiki session. Nearly every request sends the token of the stored user, so the login
 * calls must have succeeded before the others can act for a user.
 */
package com.meldano.service.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldano.model.Consumer;
import com.meldano.model.wordpress.WP_Response;
import com.meldano.model.wordpress.WP_User;
import com.meldano.service.IAccountService;
import com.meldano.service.IAnalyticsService;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Account service against the WordPress back-end. The signed-in user, with the session token that
 * the server returned, is kept as JSON in the default shared preferences.
 */
public class WordpressService extends NetworkService implements IAccountService {

    /**
     * Preference key of the user JSON; saveUser writes it, getUser reads it and endSession removes
     * it.
     */
    private static final String KEY_USER = "wp-user";

    /**
     * Static and not persisted: the flag is shared by every instance and lasts only as long as the
     * process.
     */
    private static boolean sReferralIsInitialSession;

    public WordpressService(Context context) {
        super(context);
    }

    /* USER */

    @Override
    public WP_User getUser() {
        // Reads the stored JSON on each call, so no user is cached in memory and a save is seen at
        // once.
        return (WP_User) WP_User.deserializeFromJson(getPrefs().getString(KEY_USER, null));
    }

    /**
     * Fetches the signed-in user from the server; done(null) when nobody is signed in.
     */
    @Override
    public IAccountService getUser(final Callback<WP_User> cb) {
        // Without a stored user there is no token to send, so the server is not asked.
        if (getUser() == null) {
            cb.done(null);
            return this;
        }

        enqueue(getService(IApi.class).getUser(getToken()), new IDefaultCallback<WP_Response>() {
            @Override
            public void done(WP_Response response) {
                // saveUser merges the stored token into the answer; cb gets null when the answer
                // carries no user.
                cb.done(saveUser(response.getUser()));
            }

            @Override
            public void fail(Throwable e) {
                cb.fail(e);
            }
        });
        return this;
    }

    /**
     * Falls back to the stored user when the server cannot be asked.
     */
    @Override
    public IAccountService getUser(final CallbackNoError<WP_User> cb) {
        return getUser(new Callback<WP_User>() {
            @Override
            public void done(WP_User user) {
                cb.done(user);
            }

            @Override
            public void fail(Throwable e) {
                // Any failure, such as no network, turns into the stored user, so cb never learns
                // of the error.
                cb.done(getUser());
            }
        });
    }

    /**
     * Logged in locally: a stored user with id, login and session token. A session the server no
     * longer knows shows at the premium check (user_not_found).
     */
    @Override
    public IAccountService isLoggedIn(final Callback2<Boolean, Throwable> cb) {
        WP_User user = getUser();
        // Answers at once and never with an error, since only the stored user is checked.
        cb.done(user != null && user.isValid(), null);
        return this;
    }

    /* LOGIN AND LOGOUT */

    @Override
    public IAccountService login(String email, String password, Callback<Void> cb) {
        // LoginCallback saves the user and opens the wiki session before cb gets done.
        enqueue(getService(IApi.class).login(email, password), new LoginCallback(cb));
        return this;
    }

    @Override
    public IAccountService register(String email, String password, Callback<Void> cb) {
        enqueue(getService(IApi.class).register(email, password), new LoginCallback(cb));
        return this;
    }

    @Override
    public IAccountService loginSocial(String type, String token, String email, final Callback2<Boolean, Throwable> cb) {
        // Wraps cb so that a successful server login becomes done(true, null).
        enqueue(getService(IApi.class).loginSocial(type, token, email), new LoginCallback(new Callback<Void>() {
            @Override
            public void done(Void v) {
                cb.done(true, null);
            }

            @Override
            public void fail(Throwable e) {
                cb.fail(e);
            }
        }));
        return this;
    }

    /**
     * Signs in with Facebook and then with the account server as a "facebook" social login; the
     * result arrives through callbackManager.onActivityResult.
     */
    @Override
    public IAccountService loginFacebook(Activity activity, CallbackManager callbackManager, final Callback2<Boolean, Throwable> cb) {
        // The callback is registered on callbackManager on each call; success goes on to the
        // server login, so cb gets true only once the server has signed the user in, and a cancel
        // gives done(false, null), not fail.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                loginSocial("facebook", result.getToken(), result.getEmail(), cb);
            }

            @Override
            public void onCancel() {
                cb.done(false, null);
            }

            @Override
            public void onError(FacebookException e) {
                cb.fail(e);
            }
        });
        // Only the email read permission is asked for; its value goes to loginSocial as the email.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("email"));
        return this;
    }

    /**
     * The local and wiki sessions end once the server has ended its own; when it cannot be reached
     * the user stays logged in and cb gets fail.
     */
    @Override
    public IAccountService logout(final Callback<Void> cb) {
        // Taken before the request so that its email can go to the analytics logout after
        // endSession has removed the stored user.
        final WP_User user = getUser();
        enqueue(getService(IApi.class).logout(getToken()), new IDefaultCallback<WP_Response>() {
            @Override
            public void done(WP_Response response) {
                endSession(user, cb);
            }

            @Override
            public void fail(Throwable e) {
                // The stored user is kept when the server logout fails.
                cb.fail(e);
            }
        });
        return this;
    }

    /**
     * Web pages reload on MSG_LOGOUT once the wiki session has ended too.
     */
    private void endSession(WP_User user, final Callback<Void> cb) {
        // The local user is removed before the wiki logout is tried, so after a wiki failure cb
        // gets fail although the user is already logged out locally.
        getPrefs().edit().remove(KEY_USER).apply();
        // An empty email is sent when nobody was stored.
        getAnalytics().logout(user != null ? user.getEmail() : "");
        Injecter.wiki().logout(new Callback<Void>() {
            @Override
            public void done(Void v) {
                // MSG_LOGOUT is broadcast only when the wiki logout succeeds.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AppSettings.MSG_LOGOUT));
                cb.done(null);
            }

            @Override
            public void fail(Throwable e) {
                cb.fail(e);
            }
        });
    }

    @Override
    public IAccountService forgotPassword(String email, Callback<Void> cb) {
        enqueue(getService(IApi.class).forgotPassword(email), new VoidCallback(cb));
        return this;
    }

    /* PREMIUM, SCHOOL AND REFERRAL */

    /**
     * Premium only when the server gives the user a consumer code that the licence server then
     * activates; done(false, error) when that activation fails.
     */
    @Override
    public IAccountService checkPremium(final Callback2<Boolean, Throwable> cb) {
        enqueue(getService(IApi.class).checkPremium(getToken()), new IDefaultCallback<WP_Response>() {
            @Override
            public void done(WP_Response response) {
                final Consumer consumer = response.getConsumer();
                // No consumer, or one without a code, means no premium; this is done(false, null),
                // not an error.
                if (consumer == null || !consumer.hasCode()) {
                    cb.done(false, null);
                } else if (getSettings().isAppActivated() && consumer.getCode().equals(getSettings().getConsumerCode())) {
                    cb.done(true, null);
                } else {
                    // A new or changed code is activated with the licence server before premium is
                    // reported.
                    Injecter.license(getContext()).activate(consumer.getCode(), new Callback<Void>() {
                        @Override
                        public void done(Void v) {
                            cb.done(true, null);
                        }

                        @Override
                        public void fail(Throwable e) {
                            // A failed activation is reported as done(false, e), so cb tells it
                            // apart from a failed premium request, which gets fail.
                            cb.done(false, e);
                        }
                    });
                }
            }

            @Override
            public void fail(Throwable e) {
                cb.fail(e);
            }
        });
        return this;
    }

    @Override
    public IAccountService bindSchoolCode(String code, Callback<Void> cb) {
        enqueue(getService(IApi.class).bindSchoolCode(getToken(), code), new VoidCallback(cb));
        return this;
    }

    @Override
    public IAccountService getReferralCredits(final Callback<Integer> cb) {
        enqueue(getService(IApi.class).getReferralCredits(getToken()), new IDefaultCallback<WP_Response>() {
            @Override
            public void done(WP_Response response) {
                // 0 credits when the answer carries no user.
                cb.done(response.hasUser() ? response.getUser().getCredits() : 0);
            }

            @Override
            public void fail(Throwable e) {
                cb.fail(e);
            }
        });
        return this;
    }

    @Override
    public IAccountService referralUserInviteAllowed(Callback<Void> cb) {
        enqueue(getService(IApi.class).referralUserInviteAllowed(getToken()), new VoidCallback(cb));
        return this;
    }

    @Override
    public IAccountService referralRedeemCredit(int days, final Callback<Consumer> cb) {
        enqueue(getService(IApi.class).referralRedeemCredit(getToken(), days), new IDefaultCallback<WP_Response>() {
            @Override
            public void done(WP_Response response) {
                // The consumer is passed on as the answer has it, with no null check.
                cb.done(response.getConsumer());
            }

            @Override
            public void fail(Throwable e) {
                cb.fail(e);
            }
        });
        return this;
    }

    @Override
    public IAccountService setReferralIsInitialSession(boolean set) {
        // Being static, the flag set here is seen by every other instance.
        sReferralIsInitialSession = set;
        return this;
    }

    @Override
    public boolean getReferralIsInitialSession() {
        return sReferralIsInitialSession;
    }

    /* PRIVATE */

    @Override
    protected String getBaseUrlDomain() {
        // The host follows AppSettings.WP_ENV; the stage environment has two hosts, chosen by
        // STAGE_ENV_WP, and any other environment gets the live host.
        switch (AppSettings.WP_ENV) {
            case LOCAL:
                return "local.account.example";

            case STAGE:
                return AppSettings.STAGE_ENV_WP == AppSettings.ENV_STAGE.DEMO ? "demo.account.example" : "stage.account.example";

            default:
                return "account.example";
        }
    }

    @Override
    protected String getBaseUrlPath() {
        return "/wp-json/ml/v1/";
    }

    private String getToken() {
        WP_User user = getUser();
        // Null when nobody is stored; requests then go out with a null token.
        return user != null ? user.getToken() : null;
    }

    /**
     * Stores the user, keeping the stored session token when the answer carries none.
     */
    private WP_User saveUser(WP_User user) {
        if (user == null) {
            return null;
        }
        // The user is serialized and parsed back to a JsonObject so that the token property can be
        // replaced before it is stored.
        JsonObject json = JsonParser.parseString(user.serializeToJson()).getAsJsonObject();
        // For example, a getUser answer without a token keeps the token saved at login; if none is
        // stored, getToken gives null.
        if (!user.hasValidToken()) {
            json.addProperty("token", getToken());
        }
        getPrefs().edit().putString(KEY_USER, json.toString()).apply();
        // Reads the user back from preferences, so the caller gets the same object that a later
        // getUser returns.
        return getUser();
    }

    private SharedPreferences getPrefs() {
        // The default preferences, not the files of SharedPreferenceService.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private IAnalyticsService getAnalytics() {
        return Injecter.analytics(getContext());
    }

    /**
     * Stores the signed-in user, sends the register or login event and opens the wiki session
     * (mllogin), after which web pages reload on MSG_LOGIN; cb gets done whether or not the wiki
     * answers, since pages ask for a new session when they need one.
     */
    private class LoginCallback implements IDefaultCallback<WP_Response> {
        private final Callback<Void> mCallback;

        LoginCallback(Callback<Void> callback) {
            mCallback = callback;
        }

        @Override
        public void done(WP_Response response) {
            // With no user in the answer nothing is stored and no analytics event is sent, but the
            // wiki session is still refreshed.
            WP_User user = saveUser(response.getUser());
            // A new user counts as a registration, any other user as a login.
            if (user != null && user.isNew()) {
                getAnalytics().register(user.getEmail());
            } else if (user != null) {
                getAnalytics().login(user.getEmail());
            }

            Injecter.wiki().refreshSession(new Callback<Void>() {
                @Override
                public void done(Void v) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AppSettings.MSG_LOGIN));
                    mCallback.done(null);
                }

                @Override
                public void fail(Throwable e) {
                    // A failed wiki refresh is not passed on and sends no MSG_LOGIN.
                    mCallback.done(null);
                }
            });
        }

        @Override
        public void fail(Throwable e) {
            // A failed server login stores nothing and hands the error on.
            mCallback.fail(e);
        }
    }

    /**
     * For requests whose answer body is not needed; only success or failure reaches the callback.
     */
    private static class VoidCallback implements IDefaultCallback<WP_Response> {
        private final Callback<Void> mCallback;

        VoidCallback(Callback<Void> callback) {
            mCallback = callback;
        }

        @Override
        public void done(WP_Response response) {
            mCallback.done(null);
        }

        @Override
        public void fail(Throwable e) {
            mCallback.fail(e);
        }
    }

    /**
     * Retrofit interface of the account server; each POST sends form fields and each GET sends the
     * token as a query parameter.
     */
    interface IApi {
        @FormUrlEncoded
        @POST("register")
        Call<WP_Response> register(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("login")
        Call<WP_Response> login(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("login/social")
        Call<WP_Response> loginSocial(@Field("type") String type, @Field("token") String token, @Field("email") String email);

        @FormUrlEncoded
        @POST("logout")
        Call<WP_Response> logout(@Field("token") String token);

        @GET("user")
        Call<WP_Response> getUser(@Query("token") String token);

        @GET("premium")
        Call<WP_Response> checkPremium(@Query("token") String token);

        @FormUrlEncoded
        @POST("password/forgot")
        Call<WP_Response> forgotPassword(@Field("email") String email);

        @FormUrlEncoded
        @POST("school/bind")
        Call<WP_Response> bindSchoolCode(@Field("token") String token, @Field("code") String code);

        @GET("referral/credits")
        Call<WP_Response> getReferralCredits(@Query("token") String token);

        @GET("referral/invite")
        Call<WP_Response> referralUserInviteAllowed(@Query("token") String token);

        @FormUrlEncoded
        @POST("referral/redeem")
        Call<WP_Response> referralRedeemCredit(@Field("token") String token, @Field("days") int days);
    }
}
