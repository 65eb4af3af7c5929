/* Stand-in for firebase-auth's AuthResult (see FirebaseAuth.java): the code reads nothing from it. */
package com.google.firebase.auth;

/**
 * Declares no methods, while the real AuthResult offers getUser().
 */
public interface AuthResult {
}
