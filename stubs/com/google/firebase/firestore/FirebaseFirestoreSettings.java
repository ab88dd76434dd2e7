package com.google.firebase.firestore;

/** Stand-in for Firestore's settings: the stand-in keeps no local cache to persist. */
public class FirebaseFirestoreSettings {

    public static class Builder {
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
