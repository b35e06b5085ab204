// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is not served, and its server cannot be
// reached): signs in any Google credential that carries an ID token, with a real completed Task.
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || TextUtils.isEmpty(credential.idToken)) {
            return Tasks.forException(new IllegalArgumentException("The Google credential has no ID token."));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
