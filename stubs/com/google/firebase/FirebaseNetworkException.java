package com.google.firebase;

/** Stand-in for Firebase's network error. */
public class FirebaseNetworkException extends Exception {

    /**
     * Extends Exception directly here, not FirebaseException as in Firebase.
     */
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
