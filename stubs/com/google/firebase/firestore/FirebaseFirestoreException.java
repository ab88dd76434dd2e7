package com.google.firebase.firestore;

/** Stand-in for Firestore's error. */
public class FirebaseFirestoreException extends Exception {

    /**
     * Takes only a message here, where Firestore's exception also takes a Code.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
