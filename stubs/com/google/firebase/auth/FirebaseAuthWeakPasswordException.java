/* Stand-in for firebase-auth's exception for a password under 6 characters. */
package com.google.firebase.auth;

/**
 * Lacks the real exception's getReason().
 */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
