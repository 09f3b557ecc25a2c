/*
 * Checks the three sign-in routes, web login, Google and Facebook, by catching the screen each
 * opens for a result and handing an answer back to MainActivity, where the result launchers were
 * registered. Web login also runs WebViewActivity itself and steers its page through the
 * WebViewClient, so a redirect URL, a back press or a bad URL decides the result. Each route
 * reports to the engine a token, or an empty string, with a result code, and web login adds an
 * error message.
 */
package com.rennevik.legends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.wg.wowslegends.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
    }

    /** The screen that the app opened for a result. */
    private Intent opened() {
        // Runs posted main thread work first, since the screen is started from a task posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Android hands the screen's answer back to MainActivity. */
    private void answer(Intent screen, int resultCode, Intent data) {
        // The answer goes to the launcher MainActivity registered for this screen.
        shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    /** Opens the web login screen and answers with what WebViewActivity, driven by the test, returned. */
    private void webLogin(String authUrl, java.util.function.Consumer<WebViewActivity> drive) {
        // The second URL is the redirect that carries the result back.
        WebLoginManager.getInstance().getToken(authUrl, "https://game.example/done");
        Intent screen = opened();
        WebViewActivity login = Robolectric.buildActivity(WebViewActivity.class, screen).setup().get();
        drive.accept(login);
        // Whatever WebViewActivity set as its result is passed back unchanged, including when it
        // set none.
        answer(screen, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The page shown, once the enter animation has ended. */
    static WebView page(Activity login) {
        login.onEnterAnimationComplete();
        // The WebView is the first child of the first view placed in the content frame.
        return (WebView) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** A request for this URL, of the main frame or of a part of the page. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl answers a URL; every other method answers mainFrame, which serves
        // isForMainFrame and the other boolean queries.
        return (WebResourceRequest) Proxy.newProxyInstance(SignInTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** The page navigates to this URL; true when the navigation is refused. */
    static boolean navigate(WebView page, String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(url, true));
    }

    @Test
    public void webLoginHandsTheCodeOn() {
        CookieManager.getInstance().setCookie("https://login.example/auth", "session=old");
        webLogin("https://login.example/auth", login -> {
            // Cookies from earlier sessions are cleared before the page loads.
            assertNull(CookieManager.getInstance().getCookie("https://login.example/auth"));
            WebView page = page(login);
            assertEquals("https://login.example/auth", shadowOf(page).getLastLoadedUrl());
            // Reaching the redirect URL with code=abc ends the screen with that code.
            navigate(page, "https://game.example/done?code=abc");
        });
        assertEquals(List.of("(abc, 0, )"), MainActivityTest.calls("WebLoginManager.onGotLoginToken"));
    }

    @Test
    public void webLoginErrorsBackAndBadUrls() {
        webLogin("https://login.example/auth", login -> navigate(page(login), "https://game.example/done?error=denied&error_description=no"));
        webLogin("https://login.example/auth", login -> login.getOnBackPressedDispatcher().onBackPressed());
        webLogin("not a url", login -> { });
        // An error in the redirect and a bad auth URL give -3 with the error text; back gives -2
        // with no message.
        assertEquals(List.of("(, -3, Error code: null; Error: denied; Error Description: no)", "(, -2, )",
                        "(, -3, Error code: null; Error: Wrong auth urls format; Error Description: null)"),
                MainActivityTest.calls("WebLoginManager.onGotLoginToken"));
    }

    @Test
    public void googleSignInHandsTheAuthCodeOn() {
        GoogleManager.getInstance().getGoogleAuthCode();
        Intent screen = opened();
        // The sign-in screen asks for a server auth code for the app's server client id.
        assertEquals(activity.getString(R.string.google_server_client_id), screen.getStringExtra(GoogleSignInClient.SERVER_CLIENT_ID));
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.SERVER_AUTH_CODE, "4/code"));
        assertEquals(List.of("(4/code, 0)"), MainActivityTest.calls("GoogleManager.onGotLoginToken"));
    }

    @Test
    public void googleSignInCancelAndFailures() {
        int[] results = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_FIRST_USER};
        for (int result : results) {
            GoogleManager.getInstance().getGoogleAuthCode();
            answer(opened(), result, new Intent());
        }
        // Cancel gives -2; OK without an auth code and any other result give -4.
        assertEquals(List.of("(, -2)", "(, -4)", "(, -4)"), MainActivityTest.calls("GoogleManager.onGotLoginToken"));
    }

    @Test
    public void facebookLoginHandsTheTokenOn() {
        FacebookManager.getInstance().getFacebookToken();
        Intent screen = opened();
        // Only the email permission is requested.
        assertEquals(List.of("email"), screen.getStringArrayListExtra(LoginManager.PERMISSIONS));
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.TOKEN, "fb-token"));
        assertEquals(List.of("(fb-token, 0)"), MainActivityTest.calls("FacebookManager.onGotLoginToken"));
    }

    @Test
    public void facebookLoginCancelAndErrors() {
        FacebookManager facebook = FacebookManager.getInstance();
        AccessToken.setCurrentAccessToken(new AccessToken("old-token"));
        facebook.getFacebookToken();
        answer(opened(), Activity.RESULT_CANCELED, null);
        facebook.getFacebookToken();
        answer(opened(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.ERROR, "expired"));
        // The error answer also clears the access token stored earlier.
        assertNull(AccessToken.getCurrentAccessToken());
        facebook.getFacebookToken();
        answer(opened(), Activity.RESULT_FIRST_USER, null);
        // Cancel gives -2; an error and an unknown result code give -4.
        assertEquals(List.of("(, -2)", "(, -4)", "(, -4)"), MainActivityTest.calls("FacebookManager.onGotLoginToken"));
    }
}
