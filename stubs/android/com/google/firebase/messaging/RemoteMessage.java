package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase's RemoteMessage: a push message and its data. */
public class RemoteMessage {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The message's data. */
    public Map<String, String> getData() {
        return data;
    }
}
