package com.rennevik.legends;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.wg.wowslegends.R;

import h4.d_2;
import h4.i_2;

/**
 * Eager singleton. setActivity must run before getGoogleAuthCode, which uses both the activity and
 * the launcher.
 */
public final class GoogleManager {
    private static final GoogleManager instance = new GoogleManager();
    private MainActivity activity;
    private GoogleSignInClient signInClient;
    private ActivityResultLauncher<Intent> signInLauncher;

    private GoogleManager() {
    }

    public void getGoogleAuthCode() {
        // The client is built once, on first use, with the server client id from resources, and is
        // reused afterwards.
        if (signInClient == null) {
            String clientId = activity.getString(R.string.google_server_client_id);
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.x)
                                                                      .f(clientId)
                                                                      .b()
                                                                      .d()
                                                                      .a();
            signInClient = GoogleSignIn.getClient(activity, options);
        }

        // The sign-in intent launches only after the task from s() succeeds. Otherwise native code
        // gets status -4.
        signInClient.s().b(activity, new d_2<Void>() {
            @Override
            public void a(@NonNull i_2<Void> task) {
                if (!task.p()) {
                    deliverSignInResult(GoogleManager.this, null, -4);
                    return;
                }
                Intent intent = signInClient.q();
                signInLauncher.launch(intent);
            }
        });
    }

    /**
     * The incoming status is kept unless reading the account throws, which turns it into -4. A
     * null task yields an empty token.
     */
    private void handleSignInTask(i_2<GoogleSignInAccount> task, int errorCode) {
        String token = "";

        if (task != null) {
            try {
                GoogleSignInAccount account = task.m(h3.b_2.class);
                token = account.y();
            } catch (h3.b_2 e) {
                Log.w("WOWSC.GoogleManager", "Sign-in failed: " + e.getMessage());
                errorCode = -4;
            }
        }

        onGotLoginToken(token, errorCode);
    }

    public static GoogleManager getInstance() {
        return instance;
    }

    private static native void nativeInit();
    public native void onGotLoginToken(String token, int status);

    static {
        nativeInit();
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;

        // registerForActivityResult must be called before the activity reaches STARTED, so call
        // setActivity early, for example from onCreate.
        signInLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A result of OK carries the account data. Cancelled maps to -2, and any
                        // other result maps to -4.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            i_2<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                            deliverSignInResult(GoogleManager.this, task, 0);
                        }
                        else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            deliverSignInResult(GoogleManager.this, null, -2);
                        }
                        else {
                            deliverSignInResult(GoogleManager.this, null, -4);
                        }
                    }
                }
        );
    }

    static void deliverSignInResult(GoogleManager obj, i_2<GoogleSignInAccount> task, int status) {
        obj.handleSignInTask(task, status);
    }
}
