/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that Firebase
 * hands new tokens and received messages to. FCM's servers cannot be reached here, so the host
 * (a test) delivers them by calling onNewToken and onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
