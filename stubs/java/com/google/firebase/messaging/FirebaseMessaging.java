// Stand-in for the push service's client: it keeps the topics subscribed and this install's
// token, made once at random. Nothing leaves the machine.
package com.google.firebase.messaging;

import h4.i_2;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = new HashSet<>();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging m() {
        return instance;
    }

    /** Subscribes to a topic. */
    public void F(String topic) {
        topics.add(topic);
    }

    /** This install's token. */
    public i_2<String> p() {
        return new i_2<>(token, null);
    }
}
