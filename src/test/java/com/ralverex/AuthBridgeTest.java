/*
 * Drives AuthBridge end to end under Robolectric. Every call the bridge makes into the game is
 * recorded as a "name(arg)" string in Cocos2dxLuaJavaBridge.calls, and each test checks that list
 * together with the Firestore documents of the "Catalog" app. A seeded "!TWEAKS" document supplies
 * a start wallet of 50 and a registration bonus of 100, and most expected gem counts follow from
 * these. Static state lives across tests, so setUp and tearDown reset the Firebase apps, the
 * Facebook token, the call list and the bridge values.
 */
package com.ralverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.firebase.AuthBridge;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthBridgeTest {

    private final List<String> lua = Cocos2dxLuaJavaBridge.calls;
    private AppActivity activity;

    @Before
    public void setUp() {
        // Each test starts with no "Catalog" app, which getUserIdAndGetDeviceId needs in order to
        // see "Not initialized".
        FirebaseApp.clearInstancesForTest();
        AccessToken.setCurrentAccessToken(null);
        lua.clear();
        // Written before the activity is built, so getDeviceId answers "device-1".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Bridge values are static and outlive the test. Storing null makes them read as
        // unpublished.
        BigFishNativeBridge.setValue("GameApp_GetWalletValue", null);
        BigFishNativeBridge.setValue("FIREBASE_KILLSWITCH", null);
    }

    /**
     * A document in the Users collection. The "!TWEAKS" id holds the game's tweak values instead
     * of a player.
     */
    private static DocumentReference user(String id) {
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog")).collection("Users").document(id);
    }

    private static Map<String, Object> userData() {
        // getResult is read right away, so these tests rely on Firestore tasks having finished by
        // the time get returns.
        return user(AuthBridge.getUserId()).get().getResult().getData();
    }

    private static void seedTweaks() {
        AuthBridge.initCatalog();
        // initCatalog has to run first because the Catalog app must exist. Merge keeps any other
        // fields.
        user("!TWEAKS").set(Map.of("startWalletValue", 50, "registrationBonus", 100), SetOptions.merge());
    }

    private void signInNewPlayer() {
        seedTweaks();
        AuthBridge.signInWithEmail("player@example.com", "secret");
        // Cleared so that tests see only the calls made after registration.
        lua.clear();
    }

    private String lastCall() {
        // Throws when nothing has been recorded.
        return lua.get(lua.size() - 1);
    }

    // Sets the device's network (null: offline) and answers the one it had.
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo previous = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        // Callers keep the returned network so they can go back online later.
        return previous;
    }

    @Test
    public void authenticateUserSignedOutHandsGameStartWalletAndBonus() {
        seedTweaks();
        AuthBridge.authenticateUser();
        // A signed-out start sends callback argument 0, then the start wallet of 50 and the bonus
        // of 100 from the tweaks, then hides the busy UI, in exactly this order.
        assertEquals(List.of("g_AuthenticateUserCallback(0)", "GetWalletValue(50)", "g_setRegistrationBonus(100)",
                "HideLongOperationUI()"), lua);
    }

    @Test
    public void authenticateUserSignedInMergesWalletRegistersDeviceAndListens() {
        seedTweaks();
        // Signs a user in directly through Firebase, bypassing the bridge, so authenticateUser
        // finds someone signed in.
        FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).createUserWithEmailAndPassword("old@example.com", "pw");
        BigFishNativeBridge.setValue("GameApp_GetWalletValue", "30");
        AuthBridge.authenticateUser();
        assertEquals("g_AuthenticateUserCallback(1)", lua.get(0));
        // The expected 130 equals the game's wallet of 30 plus the 100 registration bonus.
        assertEquals(130L, userData().get("gems"));
        String uid = AuthBridge.getUserId();
        // The device registration is stored as the string "True", not as a boolean.
        assertEquals("True", user(uid).collection("devices").document("device-1").get().getResult().getData().get("friends"));
        assertNotNull(user(uid).collection("games").document("friends").get().getResult().getData().get("played"));
        assertTrue(lua.contains("GameApp_SetWalletValue(130)"));
    }

    @Test
    public void signInWithEmailRegistersNewPlayerWithBonusThenReturningPlayer() {
        seedTweaks();
        AuthBridge.signInWithEmail("player@example.com", "secret");
        // On first registration the 100 bonus is reported as earned currency under LOGGED and
        // becomes the whole wallet, since the game published no wallet value.
        assertTrue(lua.contains("ReportEventEarnVirtualCurrency(100,LOGGED)"));
        assertTrue(lua.contains("GameApp_SetWalletValue(100)"));
        assertEquals("g_LoginCallback(is_first_registration)", lastCall());
        assertEquals(100L, userData().get("gems"));

        BigFishNativeBridge.setValue("GameApp_GetWalletValue", "20");
        // On the second sign-in the game holds 20, so gems become 100 + 20 = 120, and the callback
        // carries no first-registration marker.
        AuthBridge.signInWithEmail("player@example.com", "secret");
        assertEquals("g_LoginCallback()", lastCall());
        assertEquals(120L, userData().get("gems"));
    }

    @Test
    public void platformSignInSignsInWithTheChosenGoogleAccount() {
        seedTweaks();
        AuthBridge.platformSignIn();
        ShadowActivity.IntentSenderRequest chooser = shadowOf(activity).getLastIntentSenderRequest();
        // The chooser's result goes through AppActivity.onActivityResult, so this test also covers
        // the forwarding from the activity to the bridge.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, "google-token"));
        assertEquals("g_LoginCallback(is_first_registration)", lastCall());
        assertEquals(100L, userData().get("gems"));
    }

    @Test
    public void platformSilentSignInUsesFacebookLoginScreenOrCurrentToken() {
        seedTweaks();
        AuthBridge.platformSilentSignIn();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // With no current token the login screen opens and its result carries the token.
        // Afterwards no Facebook token is left as current.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_TOKEN, "fb-token"));
        assertEquals("g_LoginCallback(is_first_registration)", lastCall());
        assertNull(AccessToken.getCurrentAccessToken());

        // A token that expires a minute from now is still valid, so no login screen starts and the
        // returning player signs in.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", new Date(System.currentTimeMillis() + 60000)));
        AuthBridge.platformSilentSignIn();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("g_LoginCallback()", lastCall());
    }

    @Test
    public void signOutCurrentUserFromUIMarksUserDeletedAndSignsOut() {
        signInNewPlayer();
        String uid = AuthBridge.getUserId();
        AuthBridge.signOutCurrentUserFromUI();
        // Signing out from the UI keeps the user document but marks it deleted, and getUserId then
        // answers "None".
        assertNotNull(user(uid).get().getResult().getData().get("deleted"));
        assertEquals("g_signOutCurrentUser()", lastCall());
        assertEquals("None", AuthBridge.getUserId());
    }

    @Test
    public void getDBWalletValueHandsGameTheStoredGems() {
        signInNewPlayer();
        AuthBridge.getDBWalletValue(false);
        // The stored 100 gems from registration go to the game first, then the purchase-help step
        // runs, and nothing else is called.
        assertEquals(List.of("GameApp_SetWalletValue(100)", "g_proceedPurchasingHelp()"), lua);
    }

    @Test
    public void updateDBWalletValueWritesGemsAndCountsDeltasOnce() {
        signInNewPlayer();
        AuthBridge.updateDBWalletValue(130, 40, 10);
        // gems hold the last total, 120, while purchasedAll sums 40 + 0 and spentAll sums 10 + 10.
        AuthBridge.updateDBWalletValue(120, 0, 10);
        Map<String, Object> data = userData();
        // Compared as an Integer here but as a Long after registration, so the stored type depends
        // on which write last set gems.
        assertEquals(120, data.get("gems"));
        assertEquals(40L, data.get("purchasedAll"));
        assertEquals(20L, data.get("spentAll"));
    }

    @Test
    public void userDocListenerFollowsGemsChangedElsewhereAndDeletedMark() {
        signInNewPlayer();
        DocumentReference doc = user(AuthBridge.getUserId());
        // A write from outside the bridge: the user-document listener pushes the new 500 to the
        // game and asks it to refresh its counter.
        doc.set(Map.of("gems", 500), SetOptions.merge());
        assertEquals(List.of("GameApp_SetWalletValue(500)", "g_UpdateWalletCounter()"), lua);

        // Setting the deleted mark from elsewhere also signs the player out.
        doc.set(Map.of("deleted", true), SetOptions.merge());
        assertEquals("g_signOutCurrentUser()", lastCall());
        assertEquals("None", AuthBridge.getUserId());
    }

    @Test
    public void getUserIdAndGetDeviceId() {
        // Before initCatalog there is no Catalog app. After it, "None" means the app exists but
        // nobody is signed in.
        assertEquals("Not initialized", AuthBridge.getUserId());
        AuthBridge.initCatalog();
        assertEquals("None", AuthBridge.getUserId());
        assertEquals("device-1", AuthBridge.getDeviceId());
        AuthBridge.signInWithEmail("player@example.com", "secret");
        assertEquals(FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).getCurrentUser().getUid(), AuthBridge.getUserId());
    }

    @Test
    public void signInWithEmailReportsWrongPasswordAndBadEmail() {
        signInNewPlayer();
        AuthBridge.signInWithEmail("player@example.com", "wrong");
        AuthBridge.signInWithEmail("not-an-email", "secret");
        // Each failed attempt is bracketed by showing and hiding the busy UI, with the error code
        // sent in between.
        assertEquals(List.of("ShowLongOperationUI()", "g_LoginErrorWithCode(17009)", "HideLongOperationUI()",
                "ShowLongOperationUI()", "g_LoginErrorWithCode(17008)", "HideLongOperationUI()"), lua);
    }

    @Test
    public void signInWithoutNetworkReportsNoConnection() {
        seedTweaks();
        setNetwork(null);
        AuthBridge.signInWithEmail("player@example.com", "secret");
        AuthBridge.platformSignIn();
        AuthBridge.platformSilentSignIn();
        // Email, Google and Facebook sign-in each report NO_CONNECTION once, and nobody ends up
        // signed in.
        assertEquals(3, lua.stream().filter("g_LoginErrorWithCode(NO_CONNECTION)"::equals).count());
        assertEquals("None", AuthBridge.getUserId());
    }

    @Test
    public void walletDeltaKeptPendingOfflineThenFlushedByGetDBWalletValue() {
        signInNewPlayer();
        NetworkInfo online = setNetwork(null);
        // A silent refresh while offline makes no game call at all, while the non-silent one
        // reports the missing connection.
        AuthBridge.getDBWalletValue(true);
        assertTrue(lua.isEmpty());
        AuthBridge.getDBWalletValue(false);
        assertEquals(List.of("g_LoginErrorWithCode(NO_CONNECTION)"), lua);
        // Made while offline, this delta is kept pending. Coming back online does not write it by
        // itself, so gems stay at 100.
        AuthBridge.updateDBWalletValue(150, 50, 0);

        setNetwork(online);
        assertEquals(100L, userData().get("gems"));
        BigFishNativeBridge.setValue("GameApp_GetWalletValue", "150");
        // The next refresh flushes the pending change: gems take the game's 150 and purchasedAll
        // gets the 50.
        AuthBridge.getDBWalletValue(false);
        assertEquals(150, userData().get("gems"));
        assertEquals(50L, userData().get("purchasedAll"));
    }

    @Test
    public void killSwitchOnlyStoresWalletDeltas() {
        signInNewPlayer();
        // While the kill switch is on, the delta is only kept: the refresh makes no call and
        // writes nothing.
        BigFishNativeBridge.setValue("FIREBASE_KILLSWITCH", "true");
        AuthBridge.updateDBWalletValue(130, 30, 0);
        AuthBridge.getDBWalletValue(false);
        assertTrue(lua.isEmpty());
        assertFalse(userData().containsKey("purchasedAll"));

        // "0" turns the switch off, and the next refresh writes the kept 30.
        BigFishNativeBridge.setValue("FIREBASE_KILLSWITCH", "0");
        BigFishNativeBridge.setValue("GameApp_GetWalletValue", "130");
        AuthBridge.getDBWalletValue(false);
        assertEquals(30L, userData().get("purchasedAll"));
    }

    @Test
    public void deltaPendingAtAuthenticationIsFlushedThenUserDocFollowed() {
        seedTweaks();
        FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).createUserWithEmailAndPassword("old@example.com", "pw");
        BigFishNativeBridge.setValue("FIREBASE_KILLSWITCH", "true");
        // Kept while nobody is signed in through the bridge, then flushed into the user document
        // after authenticateUser.
        AuthBridge.updateDBWalletValue(130, 30, 0);
        BigFishNativeBridge.setValue("FIREBASE_KILLSWITCH", "0");
        AuthBridge.authenticateUser();
        AuthBridge.getDBWalletValue(false);
        assertEquals(30L, userData().get("purchasedAll"));

        lua.clear();
        // Shows that the document listener is attached after that flush.
        user(AuthBridge.getUserId()).set(Map.of("gems", 500), SetOptions.merge());
        assertEquals(List.of("GameApp_SetWalletValue(500)", "g_UpdateWalletCounter()"), lua);
    }

    @Test
    public void signInOfUserMarkedDeletedIsRefused() {
        signInNewPlayer();
        AuthBridge.signOutCurrentUserFromUI();
        lua.clear();
        AuthBridge.signInWithEmail("player@example.com", "secret");
        // The deleted mark refuses the next sign-in with code -1 and signs the player out again.
        assertTrue(lua.contains("g_LoginErrorWithCode(-1)"));
        assertEquals("g_signOutCurrentUser()", lastCall());
        assertEquals("None", AuthBridge.getUserId());
    }

    @Test
    public void canceledGoogleChooserAndFacebookLoginHideBusyUI() {
        seedTweaks();
        AuthBridge.platformSignIn();
        // A canceled chooser with no data only hides the busy UI.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("HideLongOperationUI()", lastCall());

        AuthBridge.platformSilentSignIn();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("HideLongOperationUI()", lastCall());
        assertEquals("None", AuthBridge.getUserId());

        AuthBridge.platformSignIn();
        // The connection is lost after the chooser opened, so even a successful Google result ends
        // by hiding the busy UI.
        setNetwork(null);
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, "google-token"));
        assertEquals("HideLongOperationUI()", lastCall());
    }
}
