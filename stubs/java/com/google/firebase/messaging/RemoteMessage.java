// Stand-in for a push message: a data map and an optional notification, built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The library builds a message from a Bundle; this stub takes the data map and notification
     * directly.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification, or null. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String channelId;
        private final String title;
        private final String body;

        public Notification(String channelId, String title, String body) {
            this.channelId = channelId;
            this.title = title;
            this.body = body;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
