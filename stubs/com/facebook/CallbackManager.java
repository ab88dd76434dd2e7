package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.Date;

/**
 * Stand-in for Facebook's callback manager: hands the login screen's result to the registered
 * callback. The result carries the token under EXTRA_TOKEN, or an error under EXTRA_ERROR.
 */
public class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_TOKEN = "facebook.ACCESS_TOKEN";
    public static final String EXTRA_ERROR = "facebook.ERROR";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            // The SDK takes expiry from the login response; this stub fixes it a set lifetime
            // ahead.
            AccessToken accessToken = new AccessToken(token, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
