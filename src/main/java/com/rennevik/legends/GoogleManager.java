/*
 * Obtains a Google server auth code for native code. setActivity stores the activity and registers
 * the result launcher, so it must come before getGoogleAuthCode. getGoogleAuthCode builds the
 * sign-in client once, signs out, then launches the sign-in screen. The activity result is mapped
 * to a status (0 for OK, -2 for cancel, -4 otherwise), and handleSignInTask sends the code, or an
 * empty string, with that status to onGotLoginToken.
 */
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
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.wg.wowslegends.R;

public final class GoogleManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final GoogleManager instance = new GoogleManager();
    private MainActivity activity;
    private GoogleSignInClient signInClient;
    private ActivityResultLauncher<Intent> signInLauncher;

    private GoogleManager() {
    }

    public void getGoogleAuthCode() {
        // The client is built on first use from the server client ID resource and then reused; a
        // later setActivity call does not rebuild it.
        if (signInClient == null) {
            String clientId = activity.getString(R.string.google_server_client_id);
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                                      .requestServerAuthCode(clientId)
                                                                      .requestEmail()
                                                                      .requestProfile()
                                                                      .build();
            signInClient = GoogleSignIn.getClient(activity, options);
        }

        // The sign-in intent launches only after the task from signOut() succeeds. Otherwise native code
        // gets status -4.
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    deliverSignInResult(GoogleManager.this, null, -4);
                    return;
                }
                Intent intent = signInClient.getSignInIntent();
                signInLauncher.launch(intent);
            }
        });
    }

    /**
     * On status 0 the task yields the account's server auth code; if it throws ApiException, the
     * status becomes -4 and the token stays empty. With a null task, the given status is passed
     * through with an empty token.
     */
    private void handleSignInTask(Task<GoogleSignInAccount> task, int errorCode) {
        String token = "";

        if (task != null) {
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                token = account.getServerAuthCode();
            } catch (ApiException e) {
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
        // Runs when the class loads, after the instance field above is initialized; the native
        // library must already be loaded.
        nativeInit();
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;

        // AndroidX throws IllegalStateException if registerForActivityResult is called after the
        // activity has started. Each call registers a new launcher, which replaces the stored one.
        signInLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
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

    static void deliverSignInResult(GoogleManager manager, Task<GoogleSignInAccount> task, int status) {
        manager.handleSignInTask(task, status);
    }
}
