/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. A push reaches it as Android
 * delivers one, an intent with the action com.google.firebase.MESSAGING_EVENT whose extras are the
 * push's data, and goes on to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> data = new HashMap<>();
        if (intent != null && intent.getExtras() != null)
            for (String key : intent.getExtras().keySet()) data.put(key, String.valueOf(intent.getExtras().get(key)));
        onMessageReceived(new RemoteMessage(data));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
