// Stand-in for Google sign-in's client. q() is the sign-in screen's intent, which carries the
// server client id; whoever answers that screen returns GoogleSignIn.SERVER_AUTH_CODE.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import h4.i_2;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "gms.auth.SIGN_IN";
    public static final String SERVER_CLIENT_ID = "serverClientId";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Signs out; no account is kept here, so it succeeds. */
    public i_2<Void> s() {
        return new i_2<>(null, null);
    }

    public Intent q() {
        return new Intent(SIGN_IN_ACTION).putExtra(SERVER_CLIENT_ID, options.serverClientId);
    }
}
