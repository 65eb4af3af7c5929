/*
 * Stand-in for firebase-auth's FirebaseUser: an account of the in-memory sign-in service in
 * FirebaseAuth.java. Its e-mail address is verified only by a test's own call.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String password;
    private final FirebaseUserMetadata metadata;
    private String displayName;
    private boolean emailVerified;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.metadata = new FirebaseUserMetadata(System.currentTimeMillis());
    }

    boolean hasPassword(String candidate) {
        return password.equals(candidate);
    }

    void signedIn() {
        metadata.lastSignInTimestamp = System.currentTimeMillis();
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public boolean isEmailVerified() { return emailVerified; }

    public FirebaseUserMetadata getMetadata() { return metadata; }

    /** The account lives in this process, so there is nothing newer to fetch. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        Log.i("FirebaseAuth stand-in", "verification mail for " + email + " (nothing is mailed)");
        return Tasks.forResult(null);
    }

    /**
     * Always overwrites the name, so a request built without setDisplayName clears it here, while
     * the real service leaves an unset name unchanged.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }

    /** For tests only: what following the link in the verification mail would do. */
    public void markEmailVerifiedForTesting() {
        emailVerified = true;
    }

    /** For tests only: an account created at another time. */
    public void setCreationTimestampForTesting(long millis) {
        metadata.creationTimestamp = millis;
    }
}
