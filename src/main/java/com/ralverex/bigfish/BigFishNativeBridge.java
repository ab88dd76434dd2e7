/*
 * Java end of the game link. A singleton keeps the string values the game publishes, and static
 * helpers call global Lua functions by name with one string argument, formatting any numbers into
 * it. The connectivity check reads the network through the application context.
 */
package com.ralverex.bigfish;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralverex.FriendsApplication;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/** The Java end of the game's bridge: calls into the game's Lua and the values the game publishes. */
public class BigFishNativeBridge {

    private static final BigFishNativeBridge instance = new BigFishNativeBridge();

    /**
     * Values stay for the life of the process. Storing null makes getValue return null, as if the
     * key were never published, and the tests use this to reset keys.
     */
    private final Map<String, String> values = new HashMap<>();

    public static BigFishNativeBridge getInstance() {
        return instance;
    }

    // Null when the game has not published the key.
    public String getValue(String key) {
        return values.get(key);
    }

    // Called by the game.
    public static void setValue(String key, String value) {
        instance.values.put(key, value);
    }

    public static void callLua(String fn) {
        // Passes an empty string, so every Lua function receives exactly one argument.
        callLuaWithArg(fn, "");
    }

    public static void callLuaWithArg(String fn, String arg) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(fn, arg);
    }

    public static void ShowLongOperationUI() {
        callLua("ShowLongOperationUI");
    }

    public static void HideLongOperationUI() {
        callLua("HideLongOperationUI");
    }

    public static void setWalletValue(int value) {
        callLuaWithArg("GameApp_SetWalletValue", Integer.toString(value));
    }

    public static void ReportEventEarnVirtualCurrency(int amount, String currency) {
        // An amount of 100 with currency "LOGGED" becomes the single argument "100,LOGGED".
        callLuaWithArg("ReportEventEarnVirtualCurrency", amount + "," + currency);
    }

    public static boolean IsInternetConnectionPresent() {
        // Needs FriendsApplication.onCreate to have run first. Otherwise getAppContext is null and
        // this line throws.
        ConnectivityManager cm = (ConnectivityManager) FriendsApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
