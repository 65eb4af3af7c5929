/* Stand-in for firebase-auth's exception for a malformed e-mail address or wrong credentials. */
package com.google.firebase.auth;

/**
 * Extends Exception directly, without the real FirebaseAuthException base and its getErrorCode().
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
