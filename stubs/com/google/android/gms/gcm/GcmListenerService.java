// Stand-in for GCM's GcmListenerService (push service shut down): a message is delivered by
// starting the service with an intent whose extras are the message data; the extra "from", if
// present, is the sender. onMessageReceived runs on the thread that starts the service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            // In this stub, onMessageReceived runs on the thread running onStartCommand, while
            // GCM's GcmListenerService calls it on a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
