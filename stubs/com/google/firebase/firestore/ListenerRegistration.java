package com.google.firebase.firestore;

/** Stand-in for a snapshot listener's registration. */
public interface ListenerRegistration {
    void remove();
}
