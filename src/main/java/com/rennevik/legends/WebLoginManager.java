/*
 * Runs a web login and hands the result to native code through onGotLoginToken. attachActivity
 * must be called first with the MainActivity: it stores the activity and registers the result
 * launcher that getToken uses to start WebViewActivity with the auth and redirect URLs as extras.
 * The result callback turns the returned intent into a token, an ERROR_CODE value and a
 * description. Only one instance exists, and loading the class runs nativeInit.
 */
package com.rennevik.legends;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Locale;

public class WebLoginManager {
    /**
     * These values are passed as the errorCode argument of onGotLoginToken: 0 for success, -2 for
     * a cancel, -3 for an error from the page or missing data, and -4 for any other result code.
     */
    public enum ERROR_CODE {
        NONE (0),
        CANCEL (-2),
        ERROR (-3),
        UNKNOWN_ERROR (-4);

        private final int errorCode;
        ERROR_CODE (int code) {
            this.errorCode = code;
        }
        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Stays null until attachActivity runs, and getToken launches through it.
     */
    androidx.activity.result.ActivityResultLauncher<android.content.Intent> loginLauncher;

    private static final WebLoginManager instance = new WebLoginManager();
    private MainActivity activity;

    static {
        nativeInit();
    }

    /**
     * These extra keys are shared with WebViewActivity, which reads AUTH_URL and REDIRECT_URL from
     * its launch intent and fills the others in its result intent.
     */
    public static final String TOKEN = "com.rennevik.legends.TOKEN";
    public static final String ERROR = "com.rennevik.legends.ERROR";
    public static final String ERROR_DESCRIPTION = "com.rennevik.legends.ERROR_DESCRIPTION";
    public static final String PLATFORM_ERROR_CODE = "com.rennevik.legends.ERROR_CODE";
    public static final String REDIRECT_URL = "com.rennevik.legends.REDIRECT_URL";
    public static final String AUTH_URL = "com.rennevik.legends.AUTH_URL";
    public static WebLoginManager getInstance() { return instance; }
    private WebLoginManager() {}

    private static native void nativeInit();

    public void getToken(String authUrl, String redirectUrl) {
        Intent authIntent = new Intent(activity, WebViewActivity.class);
        authIntent.putExtra(AUTH_URL, authUrl);
        authIntent.putExtra(REDIRECT_URL, redirectUrl);
        loginLauncher.launch(authIntent);
    }

    void attachActivity(MainActivity activity) {
        this.activity = activity;
        // The activity-result API requires this registration before the activity is started, so
        // call attachActivity before then; a second call replaces both the activity and the
        // launcher.
        loginLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        int resultCode = result.getResultCode();
                        if (resultCode == Activity.RESULT_OK) {
                            Intent intentData = result.getData();
                            if (intentData == null) {
                                onGotLoginToken("", ERROR_CODE.ERROR.getErrorCode(), "empty data");
                                return;
                            }
                            String error = intentData.getStringExtra(ERROR);

                            // An ERROR extra takes precedence over any token. Example: error
                            // "access_denied" with no description or code gives "Error code: null;
                            // Error: access_denied; Error Description: null".
                            if (error != null) {
                                String errorDescription = intentData.getStringExtra(ERROR_DESCRIPTION);
                                String errorCode = intentData.getStringExtra(PLATFORM_ERROR_CODE);
                                String errorText = String.format(Locale.ENGLISH, "Error code: %s; Error: %s; Error Description: %s",
                                        errorCode, error, errorDescription);
                                onGotLoginToken("", ERROR_CODE.ERROR.getErrorCode(), errorText);
                                return;
                            }
                            String token = intentData.getStringExtra(TOKEN);
                            // A missing token is sent as an empty string with code 0, so a success
                            // code does not guarantee a token.
                            if (token == null)
                                token = "";
                            onGotLoginToken(token, ERROR_CODE.NONE.getErrorCode(), "");
                        } else {
                            // Leaving the page with the default RESULT_CANCELED gives -2; any
                            // other non-OK code gives -4.
                            int errorCode = resultCode == Activity.RESULT_CANCELED ? ERROR_CODE.CANCEL.getErrorCode() : ERROR_CODE.UNKNOWN_ERROR.getErrorCode();
                            onGotLoginToken("", errorCode, "");
                        }
                    }
                });

    }

    public native void onGotLoginToken(String token, int errorCode, String errorDescription);
}
