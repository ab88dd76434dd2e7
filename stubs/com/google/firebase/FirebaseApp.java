package com.google.firebase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase's app registry; each app keeps its Auth and Firestore in memory. */
public class FirebaseApp {

    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final Context context;
    // The Auth and Firestore instances of this app, by class.
    public final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext());
        // A name already in use is replaced here, dropping that app's users and documents, where
        // Firebase throws instead.
        apps.put(name, app);
        return app;
    }

    public static FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }

    // Drops every app with its users and documents.
    public static void clearInstancesForTest() {
        apps.clear();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
