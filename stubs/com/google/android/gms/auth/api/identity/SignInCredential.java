package com.google.android.gms.auth.api.identity;

/** Stand-in for the credential One Tap answers. */
public class SignInCredential {

    private final String idToken;

    SignInCredential(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
