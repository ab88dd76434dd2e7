package com.google.firebase.auth;

/** Stand-in for a Firebase Auth credential: a provider's token. */
public class AuthCredential {

    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
