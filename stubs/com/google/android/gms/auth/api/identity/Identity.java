package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/** Stand-in for Google Identity, which makes the One Tap sign-in client. */
public class Identity {

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
