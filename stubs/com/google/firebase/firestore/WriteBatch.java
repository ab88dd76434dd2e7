package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for a Firestore write batch: its writes are applied together on commit. */
public class WriteBatch {

    private final FirebaseFirestore db;
    private final Map<DocumentReference, Map<String, ?>> writes = new LinkedHashMap<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference doc, Map<String, ?> data, SetOptions options) {
        // A second set of the same reference replaces its first here, where Firestore applies
        // both.
        writes.put(doc, data);
        return this;
    }

    public Task<Void> commit() {
        Task<Void> offline = db.offline();
        if (offline != null) {
            return offline;
        }
        writes.forEach((doc, data) -> db.merge(doc.path, data));
        return Task.forResult(null);
    }
}
