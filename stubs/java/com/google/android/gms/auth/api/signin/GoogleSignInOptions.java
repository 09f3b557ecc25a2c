// Stand-in for Google sign-in's options: they keep the server client id that the auth code is for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The default sign-in. */
    public static final GoogleSignInOptions x = new GoogleSignInOptions(null);
    public final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
        }

        /** Asks for a server auth code for this client id. */
        public Builder f(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /** Asks for the e-mail address; the stand-in's account has none to give. */
        public Builder b() {
            return this;
        }

        /** Asks for the profile; the stand-in's account has none to give. */
        public Builder d() {
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
