/*
 * Static entry points the game calls. Each passes its arguments straight to the one Controller
 * kept in a static field and returns that controller's answer. Nothing is queued or checked, so
 * any call before setController throws NullPointerException; FriendsApplication.onCreate makes
 * that setController call. A later setController redirects all calls that follow.
 */
package com.ralverex.firebase;

import android.content.Intent;

/** The entry points the game calls; each goes to the controller the app registered at start. */
public class AuthBridge {

    /**
     * Everything the bridge can forward. The application registers a FirebaseAuthController as the
     * implementation.
     */
    public interface Controller {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void platformSignIn();

        void platformSilentSignIn();

        String getDeviceId();

        void signOutCurrentUserFromUI();

        void getDBWalletValue(boolean silent);

        void signInWithEmail(String email, String password);

        void initCatalog();

        void updateDBWalletValue(int curWalletValue, int addValue, int subValue);

        String getUserId();

        void authenticateUser();
    }

    private static Controller controller;

    public static void setController(Controller c) {
        controller = c;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppActivity calls this for every activity result, so the controller also receives
        // request codes it did not start.
        controller.onActivityResult(requestCode, resultCode, data);
    }

    public static void platformSignIn() {
        controller.platformSignIn();
    }

    public static void platformSilentSignIn() {
        controller.platformSilentSignIn();
    }

    public static String getDeviceId() {
        return controller.getDeviceId();
    }

    public static void signOutCurrentUserFromUI() {
        controller.signOutCurrentUserFromUI();
    }

    public static void getDBWalletValue(boolean silent) {
        controller.getDBWalletValue(silent);
    }

    public static void signInWithEmail(String email, String password) {
        controller.signInWithEmail(email, password);
    }

    public static void initCatalog() {
        controller.initCatalog();
    }

    public static void updateDBWalletValue(int curWalletValue, int addValue, int subValue) {
        // The tests treat curWalletValue as the new total, and addValue and subValue as deltas
        // added to running totals.
        controller.updateDBWalletValue(curWalletValue, addValue, subValue);
    }

    public static String getUserId() {
        // Under the tests this answers "Not initialized" before initCatalog and "None" when nobody
        // is signed in. Otherwise it answers the Firebase uid.
        return controller.getUserId();
    }

    public static void authenticateUser() {
        controller.authenticateUser();
    }
}
