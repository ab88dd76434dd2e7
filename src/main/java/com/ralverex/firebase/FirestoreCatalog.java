/*
 * Sets up the secondary Firebase app that the session, the Firestore lookups and the tests all
 * fetch by the name "Catalog". Calling init again changes nothing.
 */
package com.ralverex.firebase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ralverex.FriendsApplication;

public class FirestoreCatalog {

    // Initializes the Firebase app named "Catalog" once.
    public static void init() {
        try {
            // getInstance throws IllegalStateException while no app has that name, so the catch
            // block is the not-yet-initialized branch.
            FirebaseApp.getInstance("Catalog");
        } catch (IllegalStateException notInitialized) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_APPLICATION_ID")
                    .setApiKey("YOUR_API_KEY")
                    .setProjectId("YOUR_PROJECT_ID")
                    .build();
            // A named app sits beside the default one. The application context must already have
            // been set by FriendsApplication.onCreate.
            FirebaseApp.initializeApp(FriendsApplication.getAppContext(), options, "Catalog");
        }
    }
}
