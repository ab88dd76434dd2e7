package com.google.firebase.firestore;

/** Stand-in for Firestore's settings. */
public class FirebaseFirestoreSettings {

    public final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    public static class Builder {
        private boolean persistenceEnabled = true;

        // setPersistenceEnabled
        public Builder g(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(persistenceEnabled);
        }
    }
}
