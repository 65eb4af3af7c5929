/*
 * Stand-in for firebase-auth's FirebaseAuth, which no package registry here serves: a plain
 * in-memory sign-in service. Accounts live in this process only; nothing is mailed, and no e-mail
 * address becomes verified by itself (only a test's own FirebaseUser.markEmailVerifiedForTesting
 * call does that). Answers are worked out from the input as the real service would give them.
 */
package com.google.firebase.auth;

import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final String TAG = "FirebaseAuth stand-in";
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    /**
     * An empty e-mail or password ends in a failed task here, while the real method throws
     * IllegalArgumentException at once for a null or empty argument.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The password must be 6 characters long or more."));
        }
        String key = email.toLowerCase();
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        // Uids here run uid1, uid2 and so on in creation order, not the random ids the real
        // service assigns.
        FirebaseUser user = new FirebaseUser("uid" + (accounts.size() + 1), email, password);
        accounts.put(key, user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.toLowerCase());
        if (user == null || !user.hasPassword(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email.toLowerCase())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("There is no user record corresponding to this identifier."));
        }
        Log.i(TAG, "password reset mail for " + email + " (nothing is mailed)");
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        user.signedIn();
        currentUser = user;
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {});
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }
}
