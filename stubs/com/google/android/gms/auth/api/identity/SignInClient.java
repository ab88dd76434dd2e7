package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google One Tap sign-in. Its pending intent opens the account chooser, whose result
 * carries the chosen account's id token under EXTRA_ID_TOKEN.
 */
public class SignInClient {

    public static final String ACTION_CHOOSE_ACCOUNT = "identity.CHOOSE_ACCOUNT";
    public static final String EXTRA_ID_TOKEN = "identity.ID_TOKEN";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * The request is ignored and the task always succeeds at once, where Play services can fail
     * when no account can be offered.
     */
    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        Intent chooser = new Intent(ACTION_CHOOSE_ACCOUNT).setPackage(activity.getPackageName());
        return Task.forResult(new BeginSignInResult(
                PendingIntent.getActivity(activity, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
    }

    // Throws when the chooser was canceled and so names no account.
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        if (idToken == null) {
            throw new ApiException("16: Cancelled by user.");
        }
        GoogleSignIn.lastSignedInAccount = idToken;
        return new SignInCredential(idToken);
    }

    public void signOut() {
        GoogleSignIn.lastSignedInAccount = null;
    }
}
