// Stand-in for facebook-login's LoginResult (facebook-login is not a dependency): the account that
// the stand-in login's answer named.
package com.facebook.login;

public class LoginResult {
    private final String mToken;
    private final String mEmail;

    LoginResult(String token, String email) {
        mToken = token;
        mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public String getEmail() {
        return mEmail;
    }
}
