// Stand-in for a push message: a data map and an optional notification, built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    /** The data. */
    public Map<String, String> l() {
        return data;
    }

    /** The notification, or null. */
    public Notification m() {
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

        public String b() {
            return channelId;
        }

        public String d() {
            return title;
        }

        public String a() {
            return body;
        }
    }
}
