// Stand-in for Firebase Auth's AuthCredential (firebase-auth is not served): holds the Google
// tokens that GoogleAuthProvider.getCredential was given.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
