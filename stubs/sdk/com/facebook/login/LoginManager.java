// Stand-in for facebook-login's LoginManager (facebook-login is not a dependency, and Facebook's
// servers cannot be reached). logInWithReadPermissions starts the absent provider screen
// (ACTION_LOGIN); its answer, given as the activity result, names the account in the extras
// EXTRA_USER_ID, EXTRA_TOKEN and EXTRA_EMAIL, and reaches the callback through the real
// CallbackManagerImpl.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    private static int requestCode() {
        return CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode(), (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)
                    && data.hasExtra(EXTRA_TOKEN)) {
                callback.onSuccess(new LoginResult(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_EMAIL)));
            } else {
                callback.onError(new FacebookException("The Facebook login answer names no account."));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The stand-in answer names the account; the permissions asked for change nothing.
        activity.startActivityForResult(new Intent(ACTION_LOGIN), requestCode());
    }
}
