package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for a Firestore document snapshot. */
public class DocumentSnapshot {

    private static final SnapshotMetadata FROM_SERVER = new SnapshotMetadata();

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public SnapshotMetadata getMetadata() {
        // Every snapshot shares one metadata that never reports the cache.
        return FROM_SERVER;
    }
}
