// Stand-in for facebook-login's LoginResult (facebook-login is not a dependency): the account that
// the stand-in login's answer named.
package com.facebook.login;

public class LoginResult {
    private final String mToken;
    private final String mUserId;
    private final String mEmail;

    LoginResult(String token, String userId, String email) {
        mToken = token;
        mUserId = userId;
        mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getEmail() {
        return mEmail;
    }
}
