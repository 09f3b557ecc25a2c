// Stand-in for Facebook login's callback manager: it holds the callback that login answers reach.
package com.facebook;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
