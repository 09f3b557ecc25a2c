/*
 * Checks FirebaseService, AppsFlyerService and DeepLinkDelegate as they act once MainActivity has
 * launched in setUp. Push messages are handed straight to a FirebaseService built through its
 * lifecycle, and the notifications it posts are read from the NotificationManager. Deep links come
 * from launch and new intents, from both the app scheme and a web host, and are seen as
 * DeepLinkDelegate.handleDeepLink calls with path and query. Events go through
 * AppsFlyerService.sendEvent, whose third argument picks how often an event may be sent.
 */
package com.rennevik.legends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.wg.wowslegends.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushEventsAndLinksTest {
    /**
     * The app's own scheme and host; links sent in messages are built on it.
     */
    private static final String APP_LINK = "com.wg.wowslegends://app";
    private ActivityController<MainActivity> controller;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        notifications = controller.get().getSystemService(NotificationManager.class);
    }

    /** The push server delivers a message to the app's FirebaseService. */
    private static void deliver(Map<String, String> data, RemoteMessage.Notification notification) {
        // onMessageReceived is called directly on a created service, the same entry point the push
        // library uses.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data, notification));
    }

    @Test
    public void initializeMakesTheChannelsSubscribesAndHandsTheTokenOn() {
        Map<String, Uri> sounds = shadowOf(notifications).getNotificationChannels().stream()
                .collect(HashMap::new, (map, channel) -> map.put(channel.getId(), channel.getSound()), Map::putAll);
        String resources = "android.resource://com.wg.wowslegends/";
        assertEquals(Set.of("global", "event_start", "store_update", "content_update"), sounds.keySet());
        // The global channel keeps a sound that is not one of the app's raw resources.
        assertFalse(String.valueOf(sounds.get("global")).startsWith(resources));
        // Each event channel plays its raw resource, addressed as the package's resource URI
        // followed by the resource id.
        assertEquals(Uri.parse(resources + R.raw.event_start), sounds.get("event_start"));
        assertEquals(Uri.parse(resources + R.raw.store_update), sounds.get("store_update"));
        assertEquals(Uri.parse(resources + R.raw.content_update), sounds.get("content_update"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("global"));
        assertEquals(List.of("(" + FirebaseMessaging.getInstance().getToken().getResult() + ")"), MainActivityTest.calls("FirebaseService.onGotFCMToken"));

        // A token refresh is passed on to AppsFlyer as its uninstall token.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", AppsFlyerLib.getInstance().uninstallToken);
    }

    @Test
    public void messageIsPostedOnItsChannelAndOpensTheAppOrItsLink() {
        deliver(Map.of(), new RemoteMessage.Notification("event_start", "Event", "It starts"));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("event_start", posted.getChannelId());
        assertEquals("Event", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It starts", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // With no channel named, the message goes to the global channel, and the deeplink_action
        // value "app/shop" becomes a link on the app scheme.
        deliver(Map.of(FirebaseService.DEEPLINK_ACTION, "app/shop"), new RemoteMessage.Notification(null, "Sale", "Now"));
        posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("global", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Uri.parse(APP_LINK + "/shop"), tap.getData());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The tap intent is handled at launch; the engine gets path "/shop" and a null query.
        assertEquals(List.of("(/shop, null)"), MainActivityTest.calls("DeepLinkDelegate.handleDeepLink"));
    }

    @Test
    public void messagesThatCannotBeShownPostNothing() {
        // An unknown channel, an AppsFlyer uninstall-tracking message and a message without a
        // notification part each post nothing.
        deliver(Map.of(), new RemoteMessage.Notification("no_such_channel", "Title", "Text"));
        deliver(Map.of("af-uinstall-tracking", "true"), new RemoteMessage.Notification(null, "Title", "Text"));
        deliver(Map.of(), null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(MainActivityTest.calls("FirebaseService.writeToLog").contains("(AppsFlyer af-uinstall-tracking message)"));
    }

    @Test
    public void eventsAreSentOncePerNameOrPerValueSet() {
        AppsFlyerService events = AppsFlyerService.getInstance();
        HashMap<String, Object> values = new HashMap<>(Map.of("a", 1, "b", 2));
        assertTrue(events.sendEvent("install", values, 1));
        // Mode 1 sends a name only once, whatever its values.
        assertFalse(events.sendEvent("install", new HashMap<>(), 1));
        assertTrue(events.sendEvent("level", values, 2));
        // Mode 2 sends once per set of values: {1, 3} differs from {1, 2}, so it goes out.
        assertTrue(events.sendEvent("level", new HashMap<>(Map.of("a", 1, "b", 3)), 2));
        assertTrue(events.sendEvent("tap", values, 0));
        // Mode 0 sends every time.
        assertTrue(events.sendEvent("tap", values, 0));

        // A new MainActivity initializes the service again, yet what has been sent is still
        // remembered.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertFalse(events.sendEvent("install", values, 1));
        // Keys are ignored: {x=1, y=2} has the values {1, 2}, already sent for "level".
        assertFalse(events.sendEvent("level", new HashMap<>(Map.of("y", 2, "x", 1)), 2));
        // One log line for each of the five sends that returned true.
        assertEquals(5, ShadowLog.getLogsForTag("AppsFlyer").size());

        events.setCustomerId("player-7");
        // Starting uses the customer id set before and the same dev key that launch set.
        events.start(controller.get());
        assertEquals("player-7", AppsFlyerLib.getInstance().customerUserId);
        assertEquals("stand-in", AppsFlyerLib.getInstance().startedWithKey);
    }

    @Test
    public void deepLinksReachTheEngineFromLaunchAndNewIntents() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK + "/shop?id=3"))).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplinks.example/offer")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("deeplink_action", "app/news?x=1"));
        // The app link, the web link and the deeplink_action extra each give the path and query,
        // or null when there is none.
        assertEquals(List.of("(/shop, id=3)", "(/offer, null)", "(/news, x=1)"), MainActivityTest.calls("DeepLinkDelegate.handleDeepLink"));
    }

    @Test
    public void otherIntentsAreDropped() {
        // A web link on another host, an extra not starting with "app/", a plain launch, a send
        // and a view without data.
        for (Intent other : new Intent[] {new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/offer")),
                new Intent(Intent.ACTION_MAIN).putExtra("deeplink_action", "web/shop"),
                new Intent(Intent.ACTION_MAIN), new Intent(Intent.ACTION_SEND), new Intent(Intent.ACTION_VIEW)})
            controller.newIntent(other);
        assertTrue(MainActivityTest.calls("DeepLinkDelegate.handleDeepLink").isEmpty());
    }
}
