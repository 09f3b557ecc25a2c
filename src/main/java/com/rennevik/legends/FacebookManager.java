package com.rennevik.legends;

import h1.m_2;
import h1.n_2;
import h1.o_2;
import h1.r_2;

import h2.e0_2;
import h2.g0_2;

import java.util.Arrays;

/**
 * Singleton. The login callback is registered once in the constructor and serves every later
 * getFacebookToken call.
 */
public final class FacebookManager {
    private static FacebookManager instance;
    private final m_2 callbackManager;
    private MainActivity activity;

    private FacebookManager() {
        this.callbackManager = m_2.a_2.a();
        // Callback registration
        e0_2.i().q(this.callbackManager, new o_2<g0_2>() {
            @Override
            public void onCancel() {
                // Status codes match GoogleManager: 0 means success, -2 means cancelled, and -4
                // means error.
                finishLogin(FacebookManager.this, null, -2);
            }
            @Override
            public void b(r_2 error) {
                if (error instanceof n_2) {
                    if (h1.a_2.d() != null)
                        e0_2.i().m();
                }
                finishLogin(FacebookManager.this, null, -4);
            }
            @Override
            public void a(g0_2 loginResult) {
                finishLogin(FacebookManager.this, loginResult.a(), 0);
            }
        });
    }

    public void getFacebookToken() {
        if (h1.a_2.o())
            h1.a_2.p();

        // setActivity must run first, because the login call uses the stored activity. It requests
        // only the "email" permission.
        e0_2.i().l(activity, callbackManager, Arrays.asList("email"));
    }

    private void sendLoginToken(h1.a_2 result, int errorCode) {
        // Native code gets an empty token unless a result is present and the code is 0.
        onGotLoginToken(result != null && errorCode == 0 ? result.m() : "", errorCode);
    }

    public native void onGotLoginToken(String token, int errorCode);
    private static native void nativeInit();

    static {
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

    static void finishLogin(FacebookManager obj, h1.a_2 result, int errorCode) {
        obj.sendLoginToken(result, errorCode);
    }
}
