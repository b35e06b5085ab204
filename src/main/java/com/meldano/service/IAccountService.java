/*
 * Declares the account operations: reading the current user, signing in by email, Facebook or
 * another social token, registering, signing out, resetting a password, checking premium status
 * and handling referral credits. Each call that takes a callback returns the service, so calls can
 * be chained.
 */
package com.meldano.service;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.meldano.model.Consumer;
import com.meldano.model.wordpress.WP_User;

/**
 * Interface for account information.
 */
public interface IAccountService extends IMLService
{
    /**
     * Returns the user at hand directly and may be null; the callback overloads below deliver it
     * through done instead.
     */
    @Nullable
    WP_User getUser();

    IAccountService getUser(@NonNull Callback<WP_User> cb);

    /**
     * CallbackNoError has no fail method, so the caller hears only of a done result.
     */
    IAccountService getUser(@NonNull CallbackNoError<WP_User> cb);

    IAccountService getReferralCredits(@NonNull Callback<Integer> cb);

    IAccountService bindSchoolCode(@NonNull String code, @NonNull Callback<Void> cb);

    IAccountService loginFacebook(@NonNull Activity activity, CallbackManager callbackManager, @NonNull Callback2<Boolean, Throwable> cb);

    IAccountService loginSocial(@NonNull String type, @NonNull String token, @NonNull String email, @NonNull Callback2<Boolean, Throwable> cb);

    IAccountService login(@NonNull String email, @NonNull String password, @NonNull Callback<Void> cb);

    IAccountService logout(@NonNull Callback<Void> cb);

    IAccountService register(@NonNull String email, @NonNull String password, @NonNull Callback<Void> cb);

    IAccountService checkPremium(@NonNull Callback2<Boolean, Throwable> cb);

    IAccountService isLoggedIn(@NonNull Callback2<Boolean, Throwable> cb);

    IAccountService forgotPassword(@NonNull String email, @NonNull Callback<Void> cb);

    IAccountService setReferralIsInitialSession(boolean set);

    boolean getReferralIsInitialSession();

    IAccountService referralUserInviteAllowed(@NonNull Callback<Void> cb);

    IAccountService referralRedeemCredit(int days, @NonNull Callback<Consumer> cb);
}
