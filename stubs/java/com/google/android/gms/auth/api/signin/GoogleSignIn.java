// Stand-in for Google sign-in's entry point.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import h3.b_2;
import h4.i_2;

public final class GoogleSignIn {
    public static final String SERVER_AUTH_CODE = "serverAuthCode";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The account in the sign-in screen's answer, or a task failed with b_2 when there is none. */
    public static i_2<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(SERVER_AUTH_CODE);
        if (code == null)
            return new i_2<>(null, new b_2("No signed-in account in the answer"));
        return new i_2<>(new GoogleSignInAccount(code), null);
    }
}
