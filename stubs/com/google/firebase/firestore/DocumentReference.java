package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for a Firestore document. */
public class DocumentReference {

    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(db, path + "/" + id);
    }

    public Task<DocumentSnapshot> get() {
        Task<DocumentSnapshot> offline = db.offline();
        return offline != null ? offline : Task.forResult(db.snapshot(path));
    }

    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        Task<Void> offline = db.offline();
        if (offline != null) {
            return offline;
        }
        db.merge(path, data);
        return Task.forResult(null);
    }

    // The listener gets the document now and after each write, until removed.
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        List<EventListener<DocumentSnapshot>> list = db.listeners.computeIfAbsent(path, p -> new ArrayList<>());
        list.add(listener);
        Task<DocumentSnapshot> now = get();
        // The first snapshot arrives at once on the calling thread, where Firestore delivers it
        // later on the main thread.
        listener.onEvent(now.isSuccessful() ? now.getResult() : null, (FirebaseFirestoreException) now.getException());
        return () -> list.remove(listener);
    }
}
