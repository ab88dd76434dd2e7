/*
 * Connects the game's script layer to a Firestore database from the Firebase app named "Catalog",
 * covering sign-in, account registration, device records, wallet syncing and account deletion. The
 * AuthBridge.Controller entry points start asynchronous Firestore reads or writes. Their
 * completion listeners carry the flow forward and report back to the script through
 * BigFishNativeBridge calls. The shared AuthSession supplies the user id that every user-document
 * path is built from, so most paths need a signed-in user. Wallet changes are kept as pending
 * add/sub totals in SharedPreferences, alongside in-memory in-flight counters, so each increment
 * reaches the database once even across failures. The live user-document listener is held back
 * while such a delta is still pending.
 */
package com.ralverex.firebase;

import auth.AuthPlatform;

import account.AuthSession;
import account.ErrorReporter;
import account.LoginFlow;
import account.LoginFlowFactory;
import account.LoginProvider;

import util.DeviceInfo;
import util.Functions;
import util.StringUtils;

import logging.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.util.Collections;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FirebaseAuthController implements AuthBridge.Controller {

    private final Logger log = Logger.getLogger("FirebaseAuthController");

    private final AuthPlatform authPlatform = new FirebaseAuthPlatform(this);
    /**
     * The login flow drives the start of authentication, post-login work and account deletion, and
     * gets this controller back so it can call into it.
     */
    private final LoginFlow loginFlow = LoginFlowFactory.create(this);

    private final AuthSession session = new AuthSession();

    /**
     * The registration of the live user-document listener, or null when none is attached.
     * listenUserData sets it, removeUserListener clears it, and onWalletUpdateSuccess treats null
     * as a reason to attach again.
     */
    private ListenerRegistration userListener;
    /**
     * signOutGlobal can run many times. This flag keeps the auth state listener from being added
     * more than once per controller.
     */
    private boolean signOutListenerAdded;
    private boolean walletDocExists;
    // Pending wallet deltas already sent by an update that has not completed yet.
    private int inFlightAdd;
    /**
     * Both counters change only in updateDBWalletValue and its success and failure callbacks. They
     * return to zero once every sent update has finished.
     */
    private int inFlightSub;

    private final String gemsKey = "gems";
    private final String registrationBonusKey = "registrationBonus";
    private final String startWalletValueKey = "startWalletValue";
    /**
     * This document id sits inside the Users collection but holds game-wide defaults
     * (startWalletValue and registrationBonus) rather than a user's data.
     */
    private final String tweaksDocId = "!TWEAKS";

    public AuthSession getSession() {
        return session;
    }

    /**
     * Builds Users/<uid> from the current session. Paths that need a user check
     * session.getUserId() first, because a null id cannot form a document path.
     */
    public DocumentReference getUserDocRef() {
        String userId = session.getUserId();
        return getCatalogFirestore().collection("Users").document(userId);
    }

    /**
     * FirebaseApp.getInstance throws IllegalStateException if no app named "Catalog" has been
     * initialized.
     */
    public FirebaseFirestore getCatalogFirestore() {
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog"));
    }

    /**
     * The provider is stored before the read, so the session already knows it when
     * onRegisterUserDocLoaded decides between a deleted, new or existing account.
     */
    public void registerUser(LoginProvider provider) {
        log.info(true, "RegisterUserInDBIfNeeded: " + provider);
        session.setLoginProvider(provider);

        getUserDocRef().get().addOnCompleteListener(task -> onRegisterUserDocLoaded(provider, task));
    }

    private void startAuthentication() {
        continueAuthentication();
    }

    /**
     * Tells the script whether a user is known ("1" or "0"). With no user, only the defaults
     * document is read so the game can start with its default wallet. With a user, the script's
     * wallet is read before the per-game fetch, so the value passed on is the one from before any
     * callback runs.
     */
    private void continueAuthentication() {
        log.debug("AuthenticateUser_Continue");
        String uid = session.getUserId();
        BigFishNativeBridge.callLuaWithArg("g_AuthenticateUserCallback", (uid != null) ? "1" : "0");
        if (uid == null) {
            getTweaksDoc().get().addOnCompleteListener(task -> onTweaksLoaded(task));
            return;
        }

        int luaWallet = getLuaWalletValue();
        fetchGameData(snap -> onUserDocLoaded(luaWallet, (DocumentSnapshot) snap));
    }

    private void onTweaksLoaded(Task<DocumentSnapshot> task) {
        if (ErrorReporter.reportIfFailed(task, "tweaksDoc: ")) return;
        DocumentSnapshot snap = task.getResult();
        // Cached or missing snapshots are ignored, so the defaults come only from a server read.
        if (!snap.exists() || snap.getMetadata().isFromCache()) return;

        long startWalletValue = ErrorReporter.getLong(snap.getData(), startWalletValueKey);
        long registrationBonus = ErrorReporter.getLong(snap.getData(), registrationBonusKey);
        BigFishNativeBridge.callLuaWithArg("GetWalletValue", Long.toString(startWalletValue));
        BigFishNativeBridge.callLuaWithArg("g_setRegistrationBonus", Long.toString(registrationBonus));
        BigFishNativeBridge.HideLongOperationUI();
    }

    /**
     * A null snapshot (a failed fetch in onGameDataLoaded) is treated like a missing per-game
     * document. In both cases the local wallet is merged into the account once the start value is
     * known. Device registration and listening run in every case.
     */
    private void onUserDocLoaded(int luaWallet, DocumentSnapshot snap) {
        if (snap == null || !snap.exists()) {
            getTweaksDoc().get().addOnCompleteListener(task -> onStartWalletLoaded(luaWallet, task));
        } else {
            walletDocExists = true;
        }

        registerDeviceInDb();
        listenUserData();
    }

    private void onStartWalletLoaded(int luaWallet, Task<DocumentSnapshot> task) {
        if (ErrorReporter.reportIfFailed(task, "tweaksDoc: ")) return;
        DocumentSnapshot startWallet = task.getResult();
        long startWalletValue = ErrorReporter.getLong(startWallet.getData(), startWalletValueKey);
        // A negative script wallet means none is set, so the default is used instead. For example,
        // luaWallet -1 with startWalletValue 100 becomes mergeGems(100). getLuaWalletValue returns
        // 0, not a negative value, when parsing fails.
        if (luaWallet < 0) {
            luaWallet = (int) startWalletValue;
        }
        mergeGems(luaWallet);
    }

    private void fetchGameData(Functions.Callback callback) {
        // The document id is the package name with a fixed prefix removed. A package name without
        // that prefix is used whole.
        String pkgName = FriendsApplication.getAppContext().getPackageName();
        pkgName = pkgName.replace("com.ffsvideogames.", "");
        getUserDocRef().collection("games").document(pkgName).get().addOnCompleteListener(task -> onGameDataLoaded(callback, task));
    }

    /**
     * The failure is only reported. The callback still runs, with null, so authentication
     * continues even when the per-game read fails.
     */
    private static void onGameDataLoaded(Functions.Callback callback, Task<DocumentSnapshot> task) {
        ErrorReporter.reportIfFailed(task, "curGameData: ");
        DocumentSnapshot result = (task.getException() != null) ? null : task.getResult();
        callback.apply(result);
    }

    /**
     * Throws when no user is signed in, so callers must have a session user.
     */
    private void registerDeviceInDb() {
        log.info(true, "RegisterDeviceInDB");
        if (session.getUserId() == null) {
            throw new RuntimeException("RegisterDeviceInDB. No user!");
        }

        DocumentReference userDoc = getUserDocRef();
        DocumentReference docDevice = userDoc.collection("devices").document(DeviceInfo.getDeviceId(Cocos2dxActivity.getContext()));

        final String pkgName = FriendsApplication.getAppContext().getPackageName().replace("com.ffsvideogames.", "");
        String platform = FriendsApplication.isAndroidPlatform() ? "Android" : FriendsApplication.getPlatformName();
        // The device document at Users/<uid>/devices/<deviceId> gets a field named after this game
        // set to "True", plus the platform name. Merge keeps fields written by other games on the
        // same device.
        ErrorReporter.mergeSet(docDevice, new HashMap<String, Object>(){{put(pkgName, "True");put("platform", platform);}}, "RegisterDeviceInDB: ");

        DocumentReference curGameData = userDoc.collection("games").document(pkgName);
        // Stamps the per-game document with the current time as "played". Merge leaves its other
        // fields untouched.
        ErrorReporter.mergeSet(curGameData, Collections.singletonMap("played", Timestamp.now()), "");
    }

    private void listenUserData() {
        // The order matters. With the kill switch on nothing is read. While a wallet delta is
        // unsent, a server snapshot would overwrite the local wallet with a value that lacks that
        // delta. onWalletUpdateSuccess calls this again once the delta is sent.
        if (isKillSwitchOn()) {
            log.info(true, "ListenUserData skipped: FIREBASE_KILLSWITCH");
            return;
        }
        if (hasPendingDelta()) {
            log.info(true, "ListenUserData skipped: pending wallet delta");
            return;
        }
        if (session.getUserId() == null) {
            throw new RuntimeException("ListenUserData. No user!");
        }

        userListener = getUserDocRef().addSnapshotListener((snap, error) -> onUserDocChanged(snap, error));
    }

    /**
     * Can be called repeatedly. Clearing the field lets onWalletUpdateSuccess see that no listener
     * is attached.
     */
    private void removeUserListener() {
        if (userListener == null) {
            return;
        }
        userListener.remove();
        userListener = null;
    }

    /**
     * Adds the local wallet to the account's stored gems. The read result is handled in
     * onMergeGemsUser.
     */
    private void mergeGems(int luaWallet) {
        if (!requireUser("MergeGems")) {
            return;
        }

        getUserDocRef().get().addOnCompleteListener(task -> onMergeGemsUser(luaWallet, task));
    }

    /**
     * Also hides the long-operation UI, so a flow that stops here does not leave the game blocked.
     */
    private boolean requireUser(String context) {
        if (session.getUserId() == null) {
            log.warn("No user! " + context);
            BigFishNativeBridge.HideLongOperationUI();
            return false;
        }
        return true;
    }

    private void callLuaSignOut() {
        log.info(true, "CallLuaSignOutCurrentUser");
        BigFishNativeBridge.HideLongOperationUI();
        BigFishNativeBridge.callLua("g_signOutCurrentUser");
    }

    // Wallet changes not yet written to the database are kept here until an update succeeds.
    private SharedPreferences getWalletPrefs() {
        // A private preferences file lasts across restarts, so deltas that failed to send are
        // retried in a later session.
        return FriendsApplication.getAppContext().getSharedPreferences("firebase_wallet_sync", Context.MODE_PRIVATE);
    }

    private int getPendingAdd() {
        return getWalletPrefs().getInt("pending_add", 0);
    }

    private int getPendingSub() {
        return getWalletPrefs().getInt("pending_sub", 0);
    }

    private void clearPendingDelta() {
        getWalletPrefs().edit()
                .putInt("pending_add", 0)
                .putInt("pending_sub", 0)
                .apply();
    }

    /**
     * Adds to the stored totals. Negative arguments subtract, which is how onWalletUpdateSuccess
     * removes amounts that were sent. For example, stored add 5 plus (3, 0) gives 8, and a later
     * success with add 8 passes (-8, 0) and leaves 0. apply() updates the in-memory values at
     * once, so getPendingAdd sees the change right away.
     */
    private void addPendingDelta(int add, int sub) {
        SharedPreferences prefs = getWalletPrefs();
        int curAdd = prefs.getInt("pending_add", 0) + add;
        int curSub = prefs.getInt("pending_sub", 0) + sub;
        prefs.edit()
                .putInt("pending_add", curAdd)
                .putInt("pending_sub", curSub)
                .apply();
        log.info(true, "Pending wallet delta updated. add=" + curAdd + " sub=" + curSub);
    }

    private boolean hasPendingDelta() {
        return getPendingAdd() != 0 || getPendingSub() != 0;
    }

    /**
     * Off when the value is null. On only for "1" or "true" in any case. Any other value leaves it
     * off.
     */
    private boolean isKillSwitchOn() {
        String v = BigFishNativeBridge.getInstance().getValue("FIREBASE_KILLSWITCH");
        if (v == null) {
            return false;
        }
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private DocumentReference getTweaksDoc() {
        return getCatalogFirestore().collection("Users").document(tweaksDocId);
    }

    /**
     * The user is checked again because a sign-out can happen while the read is in flight. For an
     * existing document, the local wallet is added to the stored gems: local 30 plus stored 120
     * writes 150. A missing document means a new account, which gets the registration bonus
     * instead.
     */
    private void onMergeGemsUser(int luaWallet, Task<DocumentSnapshot> task) {
        if (ErrorReporter.reportIfFailed(task, "RegisterUserInDBIfNeeded: ")) return;
        if (!requireUser("MergeGems2")) return;
        DocumentSnapshot snap = task.getResult();
        if (!snap.exists()) {
            getTweaksDoc().get().addOnCompleteListener(t -> onRegistrationBonusMerged(luaWallet, t));
        } else {
            long gems = ErrorReporter.getLong(snap.getData(), gemsKey);
            ErrorReporter.mergeSet(getUserDocRef(), Collections.singletonMap(gemsKey, luaWallet + gems), "");
            BigFishNativeBridge.HideLongOperationUI();
        }
    }

    /**
     * For a new account the gems become the local wallet plus the bonus. For example, 30 plus a
     * bonus of 50 writes 80. The bonus is also reported as earned currency, which happens only
     * when it is positive.
     */
    private void onRegistrationBonusMerged(int luaWallet, Task<DocumentSnapshot> t) {
        if (ErrorReporter.reportIfFailed(t, "tweaksDoc: ")) return;
        if (!requireUser("MergeGems3")) return;
        DocumentSnapshot tweaksSnap = t.getResult();
        long bonus = ErrorReporter.getLong(tweaksSnap.getData(), registrationBonusKey);
        ErrorReporter.mergeSet(getUserDocRef(), Collections.singletonMap(gemsKey, luaWallet + bonus), "");
        reportWalletEarn((int) bonus, false);
        BigFishNativeBridge.HideLongOperationUI();
    }

    /**
     * Errors, cached snapshots and missing documents are ignored. A "deleted" field signs the user
     * out. A document without a gems field changes nothing. Otherwise the server value replaces
     * the script's wallet and the counter is refreshed.
     */
    private void onUserDocChanged(DocumentSnapshot snap, FirebaseFirestoreException error) {
        if (error != null) {
            return;
        }
        if (snap == null || snap.getMetadata().isFromCache()) {
            return;
        }
        if (!snap.exists()) {
            return;
        }

        if (ErrorReporter.getValue(snap.getData(), "deleted") != null) {
            log.info(true, "ListenUserData. objDeleted is exist");
            signOutGlobal();
            return;
        }

        long curGems = ErrorReporter.getLong(snap.getData(), gemsKey);
        if (ErrorReporter.getValue(snap.getData(), gemsKey) == null) {
            return;
        }
        if (walletDocExists) {
            walletDocExists = false;
        }
        setLuaWalletValue((int) curGems, "ListenUserData");
        BigFishNativeBridge.callLua("g_UpdateWalletCounter");
    }

    /**
     * A successful send takes its amounts out of both the in-flight and the pending totals. For
     * example, pending add 8 with in-flight 8 both drop to 0. If 2 more were added meanwhile,
     * pending add stays at 2. The listener is reattached if it was detached, though listenUserData
     * still skips while anything is pending.
     */
    private void onWalletUpdateSuccess(int gems, int add, int sub, Void aVoid) {
        inFlightAdd -= add;
        inFlightSub -= sub;
        addPendingDelta(-add, -sub);
        log.info(true, "UpdateDBWalletValue success. Sent delta removed from pending. gems=" + gems + " add=" + add + " sub=" + sub);
        if (userListener == null && session.getUserId() != null) {
            listenUserData();
        }
    }

    /**
     * Only the in-flight counters are reduced, so the pending totals still hold the failed
     * amounts. The next updateDBWalletValue sees them as not in flight and sends them again. For
     * example, pending add 5 and in-flight 5 become in-flight 0, and the next call sends 5.
     */
    private void onWalletUpdateFailure(int gems, int add, int sub, Exception e) {
        inFlightAdd -= add;
        inFlightSub -= sub;
        log.warn("UpdateDBWalletValue failed. Pending kept. gems=" + gems + " add=" + add + " sub=" + sub + " err=" + e);
    }

    /**
     * Only positive deltas are reported. The flag only picks the currency label.
     */
    private void reportWalletEarn(int delta, boolean autologged) {
        String virtualCurrency = autologged ? "AUTOLOGGED" : "LOGGED";
        if (delta > 0) {
            BigFishNativeBridge.ReportEventEarnVirtualCurrency(delta, virtualCurrency);
        }
    }

    /**
     * A failed read gives NO_CONNECTION and a sign-out. A document marked "deleted" gives the code
     * "-1" and a sign-out. Otherwise login continues, told whether the account document already
     * existed.
     */
    private void onRegisterUserDocLoaded(LoginProvider provider, Task<DocumentSnapshot> task) {
        if (!ErrorReporter.checkSuccess(task, "RegisterUserInDBIfNeeded doc get error")) {
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            signOutGlobal();
            return;
        }

        DocumentSnapshot snap = task.getResult();
        if (snap.exists() && ErrorReporter.getValue(snap.getData(), "deleted") != null) {
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "-1");
            signOutGlobal();
            return;
        }

        onLoginSuccess(provider, snap.exists());
    }

    /**
     * The login flow is notified first. Then the script's wallet is merged into the account, the
     * device is recorded and the listener is attached. The callback argument marks a first
     * registration.
     */
    private void onLoginSuccess(LoginProvider provider, boolean isRegistered) {
        loginFlow.onLogin(provider);
        int luaWallet = getLuaWalletValue();
        mergeGems(luaWallet);
        registerDeviceInDb();
        listenUserData();
        if (!isRegistered) {
            BigFishNativeBridge.callLuaWithArg("g_LoginCallback", "is_first_registration");
        } else {
            BigFishNativeBridge.callLua("g_LoginCallback");
        }
    }

    /**
     * Session and listener are cleared before signing out, so no user-document work continues for
     * the old user. Firebase calls an auth state listener once when it is added and again on each
     * sign-in change. Each call that finds no current user tells the script to sign out.
     */
    public void signOutGlobal() {
        log.info(true, "SignOutCurrentUser_Global");

        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog"));
        session.clear();
        removeUserListener();
        if (!signOutListenerAdded) {
            auth.addAuthStateListener(firebaseAuth -> onAuthStateChanged(auth, firebaseAuth));
            signOutListenerAdded = true;
        }

        auth.signOut();

        authPlatform.signOut();
    }

    private void onAuthStateChanged(FirebaseAuth auth, FirebaseAuth firebaseAuth) {
        if (auth.getCurrentUser() == null) {
            callLuaSignOut();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results so a platform sign-in started from this activity can complete.
        authPlatform.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void platformSignIn() {
        authPlatform.signInWithGoogle();
    }

    @Override
    public void platformSilentSignIn() {
        authPlatform.signInWithFacebook();
    }

    @Override
    public String getDeviceId() {
        return DeviceInfo.getDeviceId(Cocos2dxActivity.getContext());
    }

    @Override
    public void signOutCurrentUserFromUI() {
        log.info(true, "SignOutCurrentUserFromUI");
        FirestoreCatalog.init();

        if (session.getUserId() == null) {
            return;
        }
        BigFishNativeBridge.ShowLongOperationUI();
        // The same handler is passed down to the login flow's deletion and to the batch commit, so
        // any failure shows NO_CONNECTION and hides the UI.
        OnFailureListener errorHandler = e -> onSignOutError(e);
        getUserDocRef().get().addOnCompleteListener(task -> onSignOutDocLoaded(errorHandler, task));
    }

    private void onSignOutError(Exception e) {
        log.error("SignOutCurrentUserFromUI: " + e.getLocalizedMessage());
        BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
        BigFishNativeBridge.HideLongOperationUI();
    }

    private void onSignOutDocLoaded(OnFailureListener errorHandler, Task<DocumentSnapshot> task) {
        if (!ErrorReporter.checkSuccess(task, "SignOutCurrentUser doc get error")) {
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        DocumentSnapshot snap = task.getResult();
        // Only a fresh server copy of an existing document allows deletion. Cached or missing data
        // is reported as no connection.
        if (!snap.exists() || snap.getMetadata().isFromCache()) {
            BigFishNativeBridge.HideLongOperationUI();
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            return;
        }

        deleteAccountData(errorHandler);
    }

    private void deleteAccountData(OnFailureListener errorHandler) {
        // The login flow may pass a WriteBatch that already holds its own writes, or null, and the
        // deletion marker is added to it.
        loginFlow.deleteAccount(errorHandler, batch -> deleteUserDocsBatch(errorHandler, (WriteBatch) batch));
    }

    private void deleteUserDocsBatch(OnFailureListener errorHandler, WriteBatch batch) {
        // The listener is removed first. Otherwise the snapshot with the new "deleted" field would
        // reach onUserDocChanged and call signOutGlobal before onAccountDeleted runs. The marker
        // is merged, so the rest of the account document stays in place.
        removeUserListener();
        if (batch == null) {
            batch = getCatalogFirestore().batch();
        }

        batch.set(getUserDocRef(), Collections.singletonMap("deleted", Timestamp.now()), SetOptions.merge());
        // On failure both the shared error handler and onDeleteFailed run, and the latter attaches
        // the listener again.
        batch.commit().addOnFailureListener(errorHandler).addOnFailureListener(e -> onDeleteFailed(e))
                .addOnSuccessListener(aVoid -> onDeleteSucceeded(aVoid));
    }

    private void onDeleteFailed(Exception e) {
        listenUserData();
    }

    private void onDeleteSucceeded(Void aVoid) {
        loginFlow.onAccountDeleted();
        signOutGlobal();
    }

    @Override
    public void getDBWalletValue(boolean silent) {
        if (isKillSwitchOn()) {
            log.info(true, "GetDBWalletValue skipped: FIREBASE_KILLSWITCH");
            return;
        }
        // While a delta is pending, nothing is read. The current local wallet is sent with no new
        // delta, and updateDBWalletValue includes the stored totals that are not yet in flight.
        if (hasPendingDelta()) {
            log.info(true, "GetDBWalletValue pending wallet delta: flushing");
            int luaWallet = getLuaWalletValue();
            updateDBWalletValue(luaWallet, 0, 0);
            return;
        }
        if (session.getUserId() == null) {
            throw new RuntimeException("GetDBWalletValue. No user!");
        }

        getUserDocRef().get().addOnCompleteListener(task -> onWalletFetched(silent, task));
    }

    /**
     * silent only suppresses the NO_CONNECTION report to the script. Every failure still stops the
     * flow.
     */
    private void onWalletFetched(boolean silent, Task<DocumentSnapshot> task) {
        if (!ErrorReporter.checkSuccess(task, "GetDBWalletValue doc get error")) {
            if (!silent) {
                BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            }
            return;
        }

        DocumentSnapshot snap = task.getResult();
        if (!task.isSuccessful() || !snap.exists() || snap.getMetadata().isFromCache()) {
            if (!silent) {
                BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            }
            return;
        }

        if (ErrorReporter.getValue(snap.getData(), "deleted") != null) {
            log.info(true, "GetDBWalletValue. objDeleted is exist");
            signOutGlobal();
            return;
        }

        long gems = ErrorReporter.getLong(snap.getData(), gemsKey);
        if (ErrorReporter.getValue(snap.getData(), gemsKey) == null) {
            return;
        }

        // The server wallet replaces the script's wallet. The script is then told it may continue
        // with the purchase flow.
        setLuaWalletValue((int) gems, "GetDBWalletValue");
        BigFishNativeBridge.callLua("g_proceedPurchasingHelp");
    }

    private void setLuaWalletValue(int gems, String source) {
        log.info(true, "GameApp_SetWalletValue from " + source + " value=" + gems);
        BigFishNativeBridge.setWalletValue(gems);
    }

    @Override
    public void signInWithEmail(final String email, final String password) {
        BigFishNativeBridge.ShowLongOperationUI();
        FirestoreCatalog.init();

        final FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog"));
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> onSignInResult(auth, email, password, task));
    }

    /**
     * Failures are mapped to a code for the script. An unknown e-mail creates an account. A wrong
     * password or invalid e-mail get their own fixed codes. Every other failure, including network
     * errors, becomes NO_CONNECTION.
     */
    private void onSignInResult(FirebaseAuth auth, String email, String password, Task<AuthResult> task) {
        String errorType = "";
        boolean createAccount = false;
        if (!task.isSuccessful()) {
            Exception exception = task.getException();
            if (exception != null) {
                String code = "";
                try {
                    // The exception is rethrown so the catch clauses can sort it by type. An
                    // exception of any other type leaves code empty, which ends in NO_CONNECTION.
                    throw exception;
                } catch (FirebaseAuthException firebaseAuthException) {
                    code = firebaseAuthException.getErrorCode();
                } catch (FirebaseNetworkException networkException) {
                    code = "NO_CONNECTION";
                } catch (Exception ignored) {
                }

                errorType = "NO_CONNECTION";
                if (code.equals("ERROR_USER_NOT_FOUND")) {
                    // Unknown e-mail: an account is created for it below.
                    errorType = "";
                    createAccount = true;
                } else if (code.equals("ERROR_WRONG_PASSWORD")) {
                    errorType = "17009";
                } else if (code.equals("ERROR_INVALID_EMAIL")) {
                    errorType = "17008";
                }

                if (!StringUtils.isEmpty(errorType)) {
                    String logMsg = String.format("[%s] %s", code, exception.getClass().getName());
                    log.debug("signInWithEmailAndPassword error: " + logMsg);
                    ErrorReporter.report(exception.getLocalizedMessage());
                }
            }
        }

        if (!StringUtils.isEmpty(errorType)) {
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", errorType);
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        // A successful sign-in registers the user, and the create path runs when account creation
        // was chosen.
        AuthResult authResult = task.isSuccessful() ? task.getResult() : null;
        if (!createAccount && (authResult == null || authResult.getUser() != null)) {
            registerUser(LoginProvider.Mail);
        } else {
            auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(createTask -> onCreateUserResult(createTask));
        }
    }

    /**
     * A failed creation is shown as NO_CONNECTION. A result without a user only hides the UI. A
     * created user goes through the same registration as a normal e-mail sign-in.
     */
    private void onCreateUserResult(Task<AuthResult> createTask) {
        if (!createTask.isSuccessful()) {
            String errorMessage = createTask.getException() != null ? createTask.getException().getLocalizedMessage() : "Unknown error";
            log.error("createUserWithEmailAndPassword error - " + errorMessage);
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        if (createTask.getResult().getUser() == null) {
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        registerUser(LoginProvider.Mail);
    }

    @Override
    public void initCatalog() {
        FirestoreCatalog.init();
    }

    @Override
    public void updateDBWalletValue(final int curWalletValue, int addValue, int subValue) {
        if (isKillSwitchOn()) {
            log.info(true, "UpdateDBWalletValue skipped: FIREBASE_KILLSWITCH");
            if (addValue != 0 || subValue != 0) {
                addPendingDelta(addValue, subValue);
            }
            return;
        }
        if (session.getUserId() == null) {
            throw new RuntimeException("UpdateDBWalletValue. No user!");
        }

        if (addValue != 0 || subValue != 0) {
            addPendingDelta(addValue, subValue);
        }

        int addAll = getPendingAdd() - inFlightAdd;
        int spentAll = getPendingSub() - inFlightSub;
        inFlightAdd += addAll;
        inFlightSub += spentAll;

        HashMap<String, Object> nestedData = new HashMap<>();
        nestedData.put(gemsKey, curWalletValue);
        nestedData.put("spentAll", FieldValue.increment(spentAll));
        nestedData.put("purchasedAll", FieldValue.increment(addAll));
        // The absolute gems value is written, while spentAll and purchasedAll grow on the server
        // through FieldValue.increment. Merge keeps all other user fields.
        getUserDocRef().set(nestedData, SetOptions.merge())
                .addOnSuccessListener(aVoid -> onWalletUpdateSuccess(curWalletValue, addAll, spentAll, aVoid))
                .addOnFailureListener(e -> onWalletUpdateFailure(curWalletValue, addAll, spentAll, e));
    }

    @Override
    public String getUserId() {
        // Returns "None" when no user is signed in. "Not initialized" is returned only if reading
        // the session throws.
        try {
            String curUserId = session.getUserId();
            return curUserId == null ? "None" : curUserId;
        } catch (Exception e) {
        }
        return "Not initialized";
    }

    @Override
    public void authenticateUser() {
        FirestoreCatalog.init();
        // With persistence disabled, reads are not served from an offline cache. Firestore throws
        // if settings are changed after the instance has already been used.
        getCatalogFirestore().setFirestoreSettings(new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build());
        loginFlow.start(this::startAuthentication);
    }

    /**
     * The script's wallet arrives as text. A null or non-numeric value makes parseInt throw, so 0
     * is returned.
     */
    private int getLuaWalletValue() {
        try {
            return Integer.parseInt(BigFishNativeBridge.getInstance().getValue("GameApp_GetWalletValue"));
        } catch (Exception e) {
            return 0;
        }
    }
}
