// Stand-in for Facebook login's login manager. logInWithReadPermissions() opens the login screen (an
// intent with LOGIN_ACTION and the permissions asked for) for a result through the owner's
// ActivityResultRegistry; whoever answers that screen returns TOKEN, or ERROR for an authorization
// error, or cancels. The answer reaches the callback registered with registerCallback().
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    public static final String PERMISSIONS = "permissions";
    public static final String TOKEN = "access_token";
    public static final String ERROR = "error";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.callback = callback;
    }

    /**
     * Only the access token is cleared here; the Facebook SDK's logOut also clears the current
     * authentication token and profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(ActivityResultRegistryOwner owner, CallbackManager callbackManager,
                                         Collection<String> permissions) {
        // The login screen here is only this intent, answered by whatever activity handles it; the
        // Facebook SDK opens its own login activity or a browser page instead.
        Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra(PERMISSIONS, new ArrayList<>(permissions));
        owner.getActivityResultRegistry()
                .register(LOGIN_ACTION, new ActivityResultContracts.StartActivityForResult(),
                        result -> deliver(callbackManager, result))
                .launch(login);
    }

    private static void deliver(CallbackManager callbackManager, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            callbackManager.callback.onCancel();
        } else if (data != null && data.hasExtra(TOKEN)) {
            AccessToken token = new AccessToken(data.getStringExtra(TOKEN));
            AccessToken.setCurrentAccessToken(token);
            callbackManager.callback.onSuccess(new LoginResult(token));
        } else if (data != null && data.hasExtra(ERROR)) {
            callbackManager.callback.onError(new FacebookAuthorizationException(data.getStringExtra(ERROR)));
        } else {
            callbackManager.callback.onError(new FacebookException("Login failed with result " + result.getResultCode()));
        }
    }
}
