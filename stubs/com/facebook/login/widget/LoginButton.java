package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/** Stand-in for Facebook's login button: a click opens the login screen for a result. */
public class LoginButton extends Button {

    public static final String ACTION_LOGIN = "facebook.LOGIN";

    private String[] permissions = {};

    public LoginButton(Context context) {
        super(context);
        // Needs an Activity context here; the SDK's button logs in through LoginManager instead.
        setOnClickListener(v -> ((Activity) getContext()).startActivityForResult(
                new Intent(ACTION_LOGIN).putExtra("permissions", permissions), CallbackManager.LOGIN_REQUEST_CODE));
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
    }
}
