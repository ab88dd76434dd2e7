package com.google.firebase.firestore;

/** Stand-in for a snapshot's metadata. */
public class SnapshotMetadata {

    // isFromCache: this stand-in keeps no local cache.
    public boolean a() {
        return false;
    }
}
