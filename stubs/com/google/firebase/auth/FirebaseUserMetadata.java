/* Stand-in for firebase-auth's FirebaseUserMetadata (see FirebaseAuth.java). */
package com.google.firebase.auth;

public class FirebaseUserMetadata {

    long creationTimestamp;
    long lastSignInTimestamp;

    FirebaseUserMetadata(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
        this.lastSignInTimestamp = creationTimestamp;
    }

    public long getCreationTimestamp() { return creationTimestamp; }

    public long getLastSignInTimestamp() { return lastSignInTimestamp; }
}
