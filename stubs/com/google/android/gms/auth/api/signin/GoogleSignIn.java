package com.google.android.gms.auth.api.signin;

import android.content.Context;

/** Stand-in for Google Sign-In: the account that One Tap signed in, known by its id token. */
public class GoogleSignIn {

    public static String lastSignedInAccount;

    /**
     * Gives the id token as a String, where Play services gives a GoogleSignInAccount.
     */
    public static String getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }
}
