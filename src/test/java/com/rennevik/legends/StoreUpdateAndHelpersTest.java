/*
 * Robolectric tests for the store web page, opening a browser, sharing text, the in-app update
 * checks, engine logging and two small utilities. Each test starts the main activity and resets
 * the static AppUpdateManager fields, so one test's result or failure does not leak into the next.
 * Answers meant for the engine are read back through MainActivityTest.calls by method name, after
 * the main looper has been drained so that posted answers have arrived.
 */
package com.rennevik.legends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StoreUpdateAndHelpersTest {
    /**
     * Links under this prefix count as inside the store page, and links to other hosts as outside
     * it.
     */
    private static final String STORE = "https://store.example/shop";
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        // These fields are static, so each test starts from the same published update info, with
        // no check failure and with a cancelled flow, unless it sets its own.
        AppUpdateManager.published = new AppUpdateInfo(1);
        AppUpdateManager.checkFailure = null;
        AppUpdateManager.flowResult = Activity.RESULT_CANCELED;
    }

    /**
     * WebManager starts the store screen for a result and does not build it. The test takes that
     * queued intent and runs StoreWebViewActivity through create, start and resume with it.
     */
    private StoreWebViewActivity openStore(String url) {
        WebManager.openWebView(activity, url);
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(StoreWebViewActivity.class, screen).setup().get();
    }

    @Test
    public void storePageShowsItsUrlAndStaysInsideIt() {
        // A cookie set before the page opens must be gone afterwards, so opening the store clears
        // the cookies for this address.
        CookieManager.getInstance().setCookie(STORE, "session=old");
        StoreWebViewActivity store = openStore(STORE);
        assertNull(CookieManager.getInstance().getCookie(STORE));
        assertEquals(0, ((ViewGroup) store.findViewById(android.R.id.content)).getChildCount());
        WebView page = SignInTest.page(store);
        assertEquals(STORE, shadowOf(page).getLastLoadedUrl());
        assertFalse(SignInTest.navigate(page, STORE + "/item?id=1"));
        assertTrue(SignInTest.navigate(page, "https://elsewhere.example/"));
    }

    @Test
    public void storePageClosesOnABadUrlOrAMainFrameError() {
        // An address that does not parse finishes the store screen during its start-up.
        assertTrue(openStore("not a url").isFinishing());

        StoreWebViewActivity store = openStore(STORE);
        WebView page = SignInTest.page(store);
        // Both calls below get the same complete error; they differ only in whether the request
        // was for the main frame.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "host lookup failed";
            }
        };
        // An error on a sub-resource such as an image leaves the page open; only an error on the
        // main-frame request finishes the activity.
        shadowOf(page).getWebViewClient().onReceivedError(page, SignInTest.request(STORE + "/logo.png", false), error);
        assertFalse(store.isFinishing());
        shadowOf(page).getWebViewClient().onReceivedError(page, SignInTest.request(STORE, true), error);
        assertTrue(store.isFinishing());
    }

    @Test
    public void browserOpensOnlyWhenAnAppTakesTheUrl() {
        WebManager.launchExternalBrowser(activity, "https://news.example/");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Before this, no activity resolved the intent, and nothing was started.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        WebManager.launchExternalBrowser(activity, "https://news.example/");
        // filterEquals compares action, data, type and categories but ignores extras and flags, so
        // the launcher may add flags.
        assertTrue(view.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void shareOpensTheChooserWithTheText() {
        ShareManager.shareTextMobile(activity, "Join me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void updateAvailabilityReachesTheEngine() {
        // All four checks are queued before the looper is drained once. The second value of each
        // pair is the id passed in, so answers can be matched to requests. A plain exception
        // reports 0, while the InstallException reports 4.
        UpdateServiceBackend.checkUpdateAvailabilityAsync(activity, 1);
        AppUpdateManager.published = new AppUpdateInfo(2, 0, 1);
        UpdateServiceBackend.checkUpdateAvailabilityAsync(activity, 2);
        AppUpdateManager.checkFailure = new IllegalStateException("store unreachable");
        UpdateServiceBackend.checkUpdateAvailabilityAsync(activity, 3);
        AppUpdateManager.checkFailure = new InstallException(-10);
        UpdateServiceBackend.checkUpdateAvailabilityAsync(activity, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("(1, 1)", "(2, 2)", "(0, 3)", "(4, 4)"), MainActivityTest.calls("UpdateServiceBackend.onGotUpdateAvailability"));
    }

    @Test
    public void immediateUpdateFlowReportsHowItEnded() {
        // Each id is the result code plus 10. RESULT_OK is -1, RESULT_CANCELED is 0 and
        // RESULT_FIRST_USER is 1, which gives ids 9, 10 and 11 with outcomes 0, 1 and 2.
        AppUpdateManager.published = new AppUpdateInfo(2, 1);
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER}) {
            AppUpdateManager.flowResult = result;
            UpdateServiceBackend.startNativeUpdateFlowAsync(activity, result + 10);
            // The looper is drained inside the loop, so each round's posted work runs while
            // flowResult still holds that round's value.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With 0 in place of 1 as the second argument, and then with a failing check, the flow
        // ends with outcome 2, the same as for RESULT_FIRST_USER.
        AppUpdateManager.published = new AppUpdateInfo(2, 0);
        UpdateServiceBackend.startNativeUpdateFlowAsync(activity, 20);
        AppUpdateManager.checkFailure = new IllegalStateException("store unreachable");
        UpdateServiceBackend.startNativeUpdateFlowAsync(activity, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("(0, 9)", "(1, 10)", "(2, 11)", "(2, 20)", "(2, 30)"), MainActivityTest.calls("UpdateServiceBackend.onUpdateFlowFinished"));
    }

    @Test
    public void logsReachTheEngineAndWarningsTheAndroidLog() {
        // All four levels reach the engine in call order; only the warning also goes to the
        // Android log at WARN level.
        PyLog.logInfo("T", "info");
        PyLog.logDebug("T", "debug");
        PyLog.logTrace("T", "trace");
        PyLog.logWarning("T", "warning");
        // This transaction id matches no owned purchase, so the miss is reported through
        // BillingDataSource's own log call.
        BillingDataSource.getInstance().consumePurchaseWithTransactionId("GPA.none");
        assertEquals(List.of("(T, info)", "(T, debug)", "(T, trace)", "(T, warning)"), MainActivityTest.calls("PyLog.pyLogNative"));
        assertEquals(List.of("warning"), ShadowLog.getLogsForTag("T").stream().filter(log -> log.type == Log.WARN).map(log -> log.msg).toList());
        assertTrue(MainActivityTest.calls("BillingDataSource.pyLogNative").contains(
                "([WOWSC.BillingDataSource] consumePurchaseWithTokenAsync: Purchase with the specified transaction id is not found)"));
    }

    @Test
    public void listOfKeepsItsOrderAndRefusesChangesAndNulls() {
        // As with List.of, order and mixed types are kept, changes throw, and a null element
        // throws at creation.
        List<?> list = ListUtils.listOf("a", 2);
        assertEquals(List.of("a", 2), list);
        assertThrows(UnsupportedOperationException.class, () -> list.clear());
        assertThrows(NullPointerException.class, () -> ListUtils.listOf("a", null));
    }

    @Test
    public void singleThreadExecutorRunsItsTasksOneAtATimeInOrder() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(5);
        SingleThreadExecutor executor = new SingleThreadExecutor();
        for (int i = 0; i < 5; i++) {
            int task = i;
            executor.submitToExecutor(() -> {
                // A task records its number only when it is the only one running, and any overlap
                // records -1. Thread.yield widens the window in which a second task could start.
                order.add(running.incrementAndGet() == 1 ? task : -1);
                Thread.yield();
                running.decrementAndGet();
                done.countDown();
            });
        }
        // The timeout keeps a stuck executor from hanging the run.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdownExecutor();
        assertEquals(List.of(0, 1, 2, 3, 4), order);
    }
}
