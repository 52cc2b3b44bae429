// Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase:firebase-messaging).
// No push channel exists on the host: messages are delivered by calling onMessageReceived (tests or
// a debug tool), and a new token by onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, unlike Firebase, which turns delivered intents into
        // onMessageReceived calls.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
