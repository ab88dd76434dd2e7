/*
 * Application that keeps itself as a static Context for code that has none, and registers the
 * Firebase controller with AuthBridge at startup, before any activity exists.
 */
package com.ralverex;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.ralverex.firebase.AuthBridge;
import com.ralverex.firebase.FirebaseAuthController;

public class FriendsApplication extends Application {

    private static FriendsApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the controller is built, so anything calling getAppContext while the
        // controller is created gets a non-null context.
        instance = this;
        AuthBridge.setController(new FirebaseAuthController());
    }

    public static Context getAppContext() {
        return instance;
    }

    public static boolean isAndroidPlatform() {
        // Only an "Amazon" manufacturer, in any letter case, gives false. Any other value gives
        // true.
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getPlatformName() {
        return Build.MANUFACTURER;
    }
}
