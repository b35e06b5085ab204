// Stand-in for Firebase Auth's AuthResult (firebase-auth is not served); the app reads none of
// its members.
package com.google.firebase.auth;

public interface AuthResult {
}
