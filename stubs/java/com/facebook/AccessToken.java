// Stand-in for Facebook login's access token; it keeps the current one.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static boolean isCurrentAccessTokenActive() {
        return current != null;
    }

    /** With no server behind the stand-in the current token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }
}
