package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Cloud Firestore: one app's documents by path, in memory. */
public class FirebaseFirestore {

    private final FirebaseApp app;
    private final Map<String, Map<String, Object>> docs = new HashMap<>();
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        return (FirebaseFirestore) app.components.computeIfAbsent(FirebaseFirestore.class, c -> new FirebaseFirestore(app));
    }

    // Nothing to set: the stand-in keeps no local cache.
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(this, id);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    // A failed task when the device is offline, else null.
    <T> Task<T> offline() {
        return app.isNetworkAvailable() ? null
                : Task.forException(new FirebaseFirestoreException("Failed to get document because the client is offline."));
    }

    DocumentSnapshot snapshot(String path) {
        Map<String, Object> data = docs.get(path);
        return new DocumentSnapshot(data != null ? new HashMap<>(data) : null);
    }

    // Merges the fields into the document and tells its listeners.
    void merge(String path, Map<String, ?> fields) {
        Map<String, Object> data = docs.computeIfAbsent(path, p -> new HashMap<>());
        // A nested map replaces the stored value whole here, where Firestore's merge combines the
        // nested fields.
        fields.forEach((key, value) -> data.put(key, value instanceof FieldValue
                ? ((FieldValue) value).applyTo(data.get(key)) : value));
        for (EventListener<DocumentSnapshot> listener : new ArrayList<>(listeners.getOrDefault(path, List.of()))) {
            listener.onEvent(snapshot(path), null);
        }
    }
}
