package com.google.firebase.firestore;

/** Stand-in for a snapshot's metadata. */
public class SnapshotMetadata {

    // This stand-in keeps no local cache.
    public boolean isFromCache() {
        return false;
    }
}
