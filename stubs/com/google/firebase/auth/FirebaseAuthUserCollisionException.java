/* Stand-in for firebase-auth's exception for an e-mail address that is registered already. */
package com.google.firebase.auth;

/**
 * Extends Exception directly, without the real FirebaseAuthException base and its error code.
 */
public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
