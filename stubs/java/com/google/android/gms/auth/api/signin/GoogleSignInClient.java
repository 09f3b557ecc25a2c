// Stand-in for Google sign-in's client. getSignInIntent() is the sign-in screen's intent, which carries the
// server client id; whoever answers that screen returns GoogleSignIn.SERVER_AUTH_CODE.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "gms.auth.SIGN_IN";
    public static final String SERVER_CLIENT_ID = "serverClientId";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** No account is kept here, so signing out succeeds. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION).putExtra(SERVER_CLIENT_ID, options.serverClientId);
    }
}
