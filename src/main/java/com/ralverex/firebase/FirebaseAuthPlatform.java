/*
 * Signs the player in to the Firebase app named "Catalog" through either Google One Tap or
 * Facebook, then reports success to the controller's registerUser along with the provider used.
 * Both sign-in entry points first check connectivity: when offline they send NO_CONNECTION to Lua
 * and stop, otherwise they show the long-operation UI and initialize FirestoreCatalog. The Google
 * path is beginSignIn, then startOneTapUi, then the host activity forwarding onActivityResult,
 * then handleSignInIntent, then onGoogleSignInComplete. The Facebook path reuses a cached token or
 * clicks a hidden LoginButton whose callback feeds handleFacebookAccessToken. Failure branches
 * hide the long-operation UI.
 */
package com.ralverex.firebase;

import auth.AuthPlatform;

import logging.Logger;

import account.ErrorReporter;
import account.LoginProvider;

import android.content.Intent;
import android.content.IntentSender;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.cocos2dx.lib.Cocos2dxHelper;

public class FirebaseAuthPlatform implements AuthPlatform
{
    private final Logger logger = Logger.getLogger("FirebaseAuthPlatform");
    /**
     * Receives registerUser only after the Firebase credential sign-in succeeds.
     */
    private final FirebaseAuthController controller;
    // Request code for the One Tap sign-in intent.
    private final int requestCode = 421;

    /**
     * Stays null until the first Facebook sign-in that has no usable token; onActivityResult
     * forwards to it only when it is non-null.
     */
    private CallbackManager callbackManager;
    /**
     * Created once in code and used only to call performClick.
     */
    private LoginButton loginButton;
    /**
     * Shared by Google sign-in, signOut and handleSignInIntent; handleSignInIntent reads it
     * without a null check, so it relies on signInWithGoogle having created it.
     */
    private SignInClient oneTapClient;
    /**
     * Built on first use and reused for every later Google sign-in.
     */
    private BeginSignInRequest signInRequest;

    public FirebaseAuthPlatform(FirebaseAuthController controller)
    {
        this.controller = controller;
    }

    @Override
    public void signInWithGoogle()
    {
        // The check runs before any UI change, so no spinner is shown when offline.
        if (!BigFishNativeBridge.IsInternetConnectionPresent())
        {
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            return;
        }

        BigFishNativeBridge.ShowLongOperationUI();
        FirestoreCatalog.init();

        if (oneTapClient == null)
        {
            oneTapClient = Identity.getSignInClient(Cocos2dxHelper.getActivity());
        }

        if (signInRequest == null)
        {
            // Accepts both saved passwords and Google ID tokens;
            // setFilterByAuthorizedAccounts(false) offers any Google account on the device, not
            // only accounts that signed in before.
            signInRequest = BeginSignInRequest.builder()
                    .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                            .setSupported(true)
                            .build())
                    .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                            .setSupported(true)
                            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                            .setFilterByAuthorizedAccounts(false)
                            .build())
                    .build();
        }

        // Asynchronous: success launches the One Tap UI, and failure reports the error and hides
        // the spinner; the credential itself arrives later through onActivityResult.
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(this::startOneTapUi)
                .addOnFailureListener(this::handleOneTapError);
    }

    @Override
    public void signInWithFacebook()
    {
        if (!BigFishNativeBridge.IsInternetConnectionPresent())
        {
            BigFishNativeBridge.callLuaWithArg("g_LoginErrorWithCode", "NO_CONNECTION");
            return;
        }

        BigFishNativeBridge.ShowLongOperationUI();
        FirestoreCatalog.init();

        // An unexpired cached token skips the Facebook UI and goes straight to the Firebase
        // exchange.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired())
        {
            handleFacebookAccessToken(token);
            return;
        }

        // The button and callback are registered once, so later calls reuse the callback bound
        // here for every Facebook result.
        if (loginButton == null)
        {
            loginButton = new LoginButton(Cocos2dxHelper.getActivity());
            loginButton.setReadPermissions("email", "public_profile");

            callbackManager = CallbackManager.Factory.create();

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    handleFacebookAccessToken(loginResult.getAccessToken());
                }

                @Override
                public void onCancel()
                {
                    logger.info("onCancel");
                    BigFishNativeBridge.HideLongOperationUI();
                }

                @Override
                public void onError(FacebookException exception)
                {
                    BigFishNativeBridge.HideLongOperationUI();
                    logger.error(exception.getLocalizedMessage());
                    ErrorReporter.report(exception.getLocalizedMessage());
                }
            });
        }

        // Starts the Facebook login flow; its result comes back through onActivityResult into
        // callbackManager.
        loginButton.performClick();
    }

    @Override
    public void signOut()
    {
        // Logs out of each provider only when it has a session; the Firebase auth session itself
        // is left signed in.
        if (AccessToken.getCurrentAccessToken() != null)
        {
            LoginManager.getInstance().logOut();
        }

        if (GoogleSignIn.getLastSignedInAccount(Cocos2dxHelper.getActivity()) != null)
        {
            if (oneTapClient == null)
            {
                oneTapClient = Identity.getSignInClient(Cocos2dxHelper.getActivity());
            }

            oneTapClient.signOut();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result with code 421 is One Tap; any other code goes to the Facebook callbackManager,
        // or is dropped if Facebook was never set up.
        if (requestCode == this.requestCode)
        {
            handleSignInIntent(data);
        }
        else if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleFacebookAccessToken(AccessToken token)
    {
        // Exchanges the Facebook token string for a Firebase credential on the "Catalog" app
        // instance.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog"))
                .signInWithCredential(credential)
                .addOnCompleteListener(this::onFacebookSignInComplete);
    }

    private void handleSignInIntent(Intent data)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog"));
        SignInCredential credential;

        try
        {
            // Throws ApiException when the intent holds no usable credential; that branch hides
            // the spinner and sends nothing to Lua.
            credential = oneTapClient.getSignInCredentialFromIntent(data);
        }
        catch (ApiException e)
        {
            ErrorReporter.report(e.getLocalizedMessage());
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        String idToken = credential.getIdToken();
        // A saved-password credential carries no ID token, so only the Google ID token branch
        // signs in to Firebase.
        if (idToken != null)
        {
            // The second argument is the access token, passed as null because only the ID token is
            // used.
            AuthCredential authCredential = GoogleAuthProvider.getCredential(idToken, null);
            auth.signInWithCredential(authCredential).addOnCompleteListener(this::onGoogleSignInComplete);
        }
    }

    private void startOneTapUi(BeginSignInResult result)
    {
        try
        {
            // Passing requestCode lets onActivityResult route this result to handleSignInIntent;
            // the zero arguments mean no extra intent flags and no options.
            Cocos2dxHelper.getActivity()
                    .startIntentSenderForResult(result.getPendingIntent().getIntentSender(), requestCode, null, 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            logger.error("Couldn't start One Tap UI: " + e.getLocalizedMessage());

            ErrorReporter.report(e.getLocalizedMessage());
            BigFishNativeBridge.HideLongOperationUI();
        }
    }

    private void handleOneTapError(Exception e)
    {
        logger.info(e.getLocalizedMessage());

        ErrorReporter.report(e.getLocalizedMessage());
        BigFishNativeBridge.HideLongOperationUI();
    }

    private void onFacebookSignInComplete(Task<AuthResult> task)
    {
        // A true result takes the failure path: the Facebook session is dropped so the next
        // attempt starts fresh.
        if (ErrorReporter.reportIfFailed(task, "HandleFacebookAccessToken. "))
        {
            LoginManager.getInstance().logOut();
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        logger.info("HandleFacebookAccessToken:success");
        ErrorReporter.report("Facebook log-in success!");

        // registerUser runs before the logout below, so the Facebook session ends on success as
        // well, and the next signInWithFacebook finds no cached token.
        controller.registerUser(LoginProvider.Facebook);

        LoginManager.getInstance().logOut();
    }

    private void onGoogleSignInComplete(Task<AuthResult> task)
    {
        if (ErrorReporter.reportIfFailed(task, "HandleGoogleAccessToken. "))
        {
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        logger.info("HandleGoogleAccessToken:success");
        ErrorReporter.report("Google log-in success!");
        // Unlike the Facebook path, no provider sign-out follows a Google success.
        controller.registerUser(LoginProvider.Google);
    }
}
