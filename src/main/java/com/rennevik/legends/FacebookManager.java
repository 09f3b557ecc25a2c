/*
 * Obtains a Facebook login token for native code. The lazily created singleton registers one login
 * callback in its constructor. getFacebookToken starts a login with the email read permission from
 * the activity given to setActivity. Each outcome reaches onGotLoginToken as a token and a status:
 * the token with 0 on success, an empty string with -2 on cancel, and an empty string with -4 on
 * error.
 */
package com.rennevik.legends;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public final class FacebookManager {
    private static FacebookManager instance;
    private final CallbackManager callbackManager;
    private MainActivity activity;

    private FacebookManager() {
        this.callbackManager = CallbackManager.Factory.create();
        // Callback registration
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                finishLogin(FacebookManager.this, null, -2);
            }
            @Override
            public void onError(FacebookException error) {
                // On an authorization error while a current token exists, that session is logged
                // out before -4 is reported.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null)
                        LoginManager.getInstance().logOut();
                }
                finishLogin(FacebookManager.this, null, -4);
            }
            @Override
            public void onSuccess(LoginResult loginResult) {
                finishLogin(FacebookManager.this, loginResult.getAccessToken(), 0);
            }
        });
    }

    public void getFacebookToken() {
        // An active token is refreshed in the background; the login below starts either way.
        if (AccessToken.isCurrentAccessTokenActive())
            AccessToken.refreshCurrentAccessTokenAsync();

        LoginManager.getInstance().logInWithReadPermissions(activity, callbackManager, Arrays.asList("email"));
    }

    private void sendLoginToken(AccessToken result, int errorCode) {
        // Native code gets a non-empty token only when the status is 0 and a token exists.
        onGotLoginToken(result != null && errorCode == 0 ? result.getToken() : "", errorCode);
    }

    public native void onGotLoginToken(String token, int errorCode);
    private static native void nativeInit();

    static {
        // Runs at class load, so the native library must already be loaded.
        nativeInit();
    }

    void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public static synchronized FacebookManager getInstance() {
        if(instance == null) {
            instance = new FacebookManager();
        }
        return instance;
    }

    static void finishLogin(FacebookManager manager, AccessToken result, int errorCode) {
        manager.sendLoginToken(result, errorCode);
    }
}
