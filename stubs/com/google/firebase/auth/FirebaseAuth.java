package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** Stand-in for Firebase Auth: e-mail, Google and Facebook accounts of one app, in memory. */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final FirebaseApp app;
    private final Map<String, String> passwords = new HashMap<>();
    // Users by provider and e-mail or token.
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return (FirebaseAuth) app.components.computeIfAbsent(FirebaseAuth.class, c -> new FirebaseAuth(app));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String error = !EMAIL.matcher(email).matches() ? "ERROR_INVALID_EMAIL"
                : !passwords.containsKey(email) ? "ERROR_USER_NOT_FOUND"
                : !passwords.get(email).equals(password) ? "ERROR_WRONG_PASSWORD" : null;
        return signIn("password:" + email, error);
    }

    /**
     * Any password is taken here, where Firebase rejects one shorter than six characters with
     * ERROR_WEAK_PASSWORD.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String error = !EMAIL.matcher(email).matches() ? "ERROR_INVALID_EMAIL"
                : passwords.containsKey(email) ? "ERROR_EMAIL_ALREADY_IN_USE" : null;
        if (error == null && app.isNetworkAvailable()) {
            passwords.put(email, password);
        }
        return signIn("password:" + email, error);
    }

    /**
     * Any token is accepted here and makes a new user on first use, where Firebase checks it with
     * the provider.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.provider + ":" + credential.token, null);
    }

    private Task<AuthResult> signIn(String account, String error) {
        if (!app.isNetworkAvailable()) {
            return Task.forException(new FirebaseNetworkException("A network error has occurred."));
        }
        if (error != null) {
            return Task.forException(new FirebaseAuthException(error, "Sign-in failed: " + error));
        }
        currentUser = users.computeIfAbsent(account, a -> new FirebaseUser(UUID.randomUUID().toString()));
        notifyListeners();
        return Task.forResult(new AuthResult(currentUser));
    }

    // The listener is called at once and on every sign-in and sign-out.
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }
}
