// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain stand-in, not
// Google's code. No push service is rebuilt; a message reaches the service only when something
// in the process (a test) starts it with the MESSAGING_EVENT intent or calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

/**
 * A service that receives push messages. Starting it with an intent whose action is
 * com.google.firebase.MESSAGING_EVENT hands the intent's extras to onMessageReceived as the
 * message's data, on the calling thread, then stops that start.
 */
public abstract class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Called for each message; the base does nothing. */
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Runs on the calling thread; Firebase calls this on a background thread.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Not bindable. */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
