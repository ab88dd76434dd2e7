package com.google.firebase;

/** Stand-in for Firebase's app options: nothing here talks to a Firebase project. */
public class FirebaseOptions {

    public static class Builder {
        /**
         * Every setter here ignores its argument.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
