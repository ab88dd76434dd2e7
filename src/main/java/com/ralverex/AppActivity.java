/*
 * Forwards every activity result to AuthBridge after the Cocos2d-x base has handled it. The tests
 * feed Google chooser and Facebook login results through this path.
 */
package com.ralverex;

import android.content.Intent;

import com.ralverex.firebase.AuthBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity. */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This throws NullPointerException if no controller is registered yet.
        // FriendsApplication.onCreate registers one before any activity starts.
        AuthBridge.onActivityResult(requestCode, resultCode, data);
    }
}
