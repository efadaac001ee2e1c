/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, with only the members that the app calls.
 * The served firebase-messaging AAR cannot get a token here: it needs Google Play services and Google's
 * servers. This one issues a random token, keeps it until deleteToken, and completes each task on the
 * main looper.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return instance; }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return new Task<>(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(null);
    }
}
