/*
 * Sets up notification channels and push messaging, and turns incoming push notifications into
 * system notifications. initialize creates the default channel and three custom ones, subscribes
 * to the default channel's topic and passes the messaging token to native code once it is fetched.
 * onMessageReceived drops AppsFlyer uninstall-tracking messages and data-only messages. It then
 * builds a tap intent that opens the app or a deep link, and posts the notification only if its
 * channel already exists, so it relies on initialize having run. New tokens from onNewToken go to
 * AppsFlyer.
 */
package com.rennevik.legends;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.android.gms.tasks.Task;
import com.wg.wowslegends.R;

public final class FirebaseService extends FirebaseMessagingService {

    /**
     * Zero marks "no sound"; Android resource IDs are never zero, so this value cannot clash with
     * a real sound.
     */
    public static final int NO_SOUND_RESOURCE = 0;

    public static final class ChannelDefinition {
        public String channelId;
        public String title;
        public String description = "";
        public int soundResource = NO_SOUND_RESOURCE;
        public boolean shouldVibrate = false;
        private ChannelDefinition() { }

        /**
         * Each builder fills one definition in place, and build returns that same object, so
         * calling build twice yields one shared instance.
         */
        public static class Builder {
            private final ChannelDefinition definition = new ChannelDefinition();
            /**
             * Package-private, so only code in this package can start a definition.
             */
            Builder(String channelId, String title) {
                definition.channelId = channelId;
                definition.title = title;
            }
            public Builder enableVibration(boolean shouldVibrate) {
                definition.shouldVibrate = shouldVibrate;
                return this;
            }
            public Builder setDescription(String description) {
                definition.description = description;
                return this;
            }
            public Builder setSound(int soundResource) {
                definition.soundResource = soundResource;
                return this;
            }
            public ChannelDefinition build() {
                return definition;
            }
        }
    }

    /**
     * Its channelId "global" is also the topic subscribed in initialize and the fallback channel
     * in onMessageReceived.
     */
    public static final ChannelDefinition DEFAULT_CHANNEL = new ChannelDefinition.Builder("global", "Legends")
            .setDescription("")
            .setSound(NO_SOUND_RESOURCE)
            .enableVibration(false)
            .build();

    public static final ChannelDefinition CUSTOM_CHANNELS[] = new ChannelDefinition[] {
            new ChannelDefinition.Builder("event_start", "Event Start")
                    .setDescription("")
                    .setSound(R.raw.event_start)
                    .enableVibration(false)
                    .build(),
            new ChannelDefinition.Builder("store_update", "Store Updates")
                    .setDescription("")
                    .setSound(R.raw.store_update)
                    .enableVibration(false)
                    .build(),
            new ChannelDefinition.Builder("content_update", "Content Update")
                    .setDescription("")
                    .setSound(R.raw.content_update)
                    .enableVibration(false)
                    .build()
    };

    private static native void writeToLog(String message);
    private static native void onGotFCMToken(String token);

    public static void initialize(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        createChannel(DEFAULT_CHANNEL, notificationManager, context);

        for (ChannelDefinition definition : CUSTOM_CHANNELS) {
            createChannel(definition, notificationManager, context);
        }

        FirebaseMessaging.getInstance().subscribeToTopic(DEFAULT_CHANNEL.channelId);

        // The token arrives asynchronously; on failure it is only logged and native code gets
        // nothing.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> onTokenFetched(task));
    }

    private static void createChannel(ChannelDefinition definition,
                                      NotificationManager notificationManager,
                                      Context context) {
        // Every channel uses high importance. Android keeps a channel's sound and vibration from
        // its first creation, so changing these definitions does not affect channels already
        // created on a device.
        NotificationChannel channel = new NotificationChannel(
                definition.channelId,
                definition.title,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(definition.description);
        channel.enableVibration(definition.shouldVibrate);
        if (definition.soundResource != NO_SOUND_RESOURCE) {
            channel.setSound(
                    Uri.parse("android.resource://" + context.getPackageName() + "/" + definition.soundResource),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
        }
        notificationManager.createNotificationChannel(channel);
    }

    private static void onTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("WOWSC.Firebase", "Fetching FCM registration token failed", task.getException());
            return;
        }
        String token = task.getResult();
        onGotFCMToken(token);
        writeToLog("FCM device token: " + token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // This check comes before the notification check, so a tracking message is dropped even if
        // it also carries a notification.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            writeToLog("AppsFlyer af-uinstall-tracking message");
            return;  // It's for af-uinstall-tracking, not user notification
        }

        // Data-only messages produce no notification here.
        if (notification == null) {
            return;
        }

        // This is the extra key DeepLinkDelegate reads. Here it becomes a VIEW intent with the
        // app's custom scheme, which DeepLinkDelegate then handles as a VIEW link.
        String action = remoteMessage.getData().get(DEEPLINK_ACTION);

        Intent intent;
        if (action == null) {
            intent = new Intent(this, MainActivity.class);
        } else {
            String uriString = String.format("%s://%s", "com.wg.wowslegends", action);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE states the mutability that newer Android versions require, and
        // FLAG_ONE_SHOT lets the intent fire only once; request code 0 is used for every
        // notification.
        int intentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, intentFlags);

        // A notification without a channel ID falls back to "global".
        String channelId = notification.getChannelId();
        if (channelId == null) {
            channelId = DEFAULT_CHANNEL.channelId;
        }

        Context context = getApplicationContext();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // If initialize never created the channel, no notification is shown and only a log line is
        // written.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            PyLog.logInfo("WOWSC.Firebase",
                    "Cannot build notification: requested channel '" + channelId + "' does not exist.");
            return;
        }

        // Notification might have no sound/vibro. That depends on how the channel has been configured in
        // createChannel method.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_wowsc_notification)
                    .setColorized(true)
                    .setColor(ContextCompat.getColor(context, R.color.notification_color))
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

        // With the fixed ID 0, each new notification replaces any that is still shown.
        int notificationId = 0;
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // onGotFCMToken is not called here; it runs only from the token fetch started in
        // initialize.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }

    /**
     * Key of the data field that holds the deep-link action.
     */
    public static final String DEEPLINK_ACTION = "deeplink_action";
}
