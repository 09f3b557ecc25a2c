/*
 * Holds the helpers the other tests use to read what MainActivity's code sent to the engine,
 * namely the messages logged under the "Engine" tag since the test began, and to start the
 * activity. One test launches the activity as the home screen would and checks that the managers
 * it calls in onCreate have set up notifications, push topics, AppsFlyer and the push token.
 */
package com.rennevik.legends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The lines that reached the engine stand-in since the test began. */
    static List<String> engine() {
        return ShadowLog.getLogsForTag("Engine").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The arguments, "(a, b)", of each call of this native method, such as "PyLog.pyLogNative". */
    static List<String> calls(String method) {
        // Matches "method(" so a method whose name starts the same way is not counted, then drops
        // the name and keeps the bracketed arguments.
        return engine().stream().filter(line -> line.startsWith(method + "("))
                .map(line -> line.substring(method.length())).collect(Collectors.toList());
    }

    /** Waits up to 10 s for this many calls from other threads, and answers them. */
    static List<String> await(String method, int count) throws InterruptedException {
        // Polls 200 times at 50 ms; unlike BillingTest.await it does not run the main looper, so
        // it only suits calls made on other threads.
        for (int i = 0; i < 200 && calls(method).size() < count; i++)
            Thread.sleep(50);
        return calls(method);
    }

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so onCreate and every
        // manager in it have run.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchSetsTheManagersGoing() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = start(launch);

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Four notification channels were created at launch.
        assertEquals(4, shadowOf(notifications).getNotificationChannels().size());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("global"));
        assertEquals("stand-in", AppsFlyerLib.getInstance().devKey);
        // The push token reached the engine exactly once.
        assertEquals(1, calls("FirebaseService.onGotFCMToken").size());
    }
}
