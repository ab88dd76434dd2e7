/*
 * Walks through one new player's session as the game would drive it. The tweaks document gives a
 * start wallet of 50 and a bonus of 100, and authenticateUser runs while signed out. Email sign-in
 * then registers the player with 100 gems, a purchase of 25 brings the wallet to 125, and the
 * refresh stores that total. The user, the device and every recorded Lua call are printed at the
 * end.
 */
package com.ralverex;

import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.firebase.AuthBridge;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app launched under Robolectric, with the game's part played here: mvn -B test -Dtest=GameExample */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void newPlayerSignsInByEmail() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        Robolectric.buildActivity(AppActivity.class).setup();

        // Must come before FirebaseApp.getInstance("Catalog"), which throws while that app does
        // not exist.
        AuthBridge.initCatalog();
        FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog")).collection("Users").document("!TWEAKS")
                .set(Map.of("startWalletValue", 50, "registrationBonus", 100), SetOptions.merge());

        AuthBridge.authenticateUser();
        AuthBridge.signInWithEmail("new.player@example.com", "secret");
        // 125 is the bonus of 100 plus the 25 passed as addValue below.
        BigFishNativeBridge.setValue("GameApp_GetWalletValue", "125");
        AuthBridge.updateDBWalletValue(125, 25, 0);
        AuthBridge.getDBWalletValue(false);

        System.out.println("User " + AuthBridge.getUserId() + " on device " + AuthBridge.getDeviceId());
        Cocos2dxLuaJavaBridge.calls.forEach(call -> System.out.println("game <- " + call));
    }
}
