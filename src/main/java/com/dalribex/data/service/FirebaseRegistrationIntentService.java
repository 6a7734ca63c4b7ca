package com.dalribex.data.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Registers the device's push token for messaging pushes. Push registration is not part of this
 * build yet; the service stops once started.
 */
public class FirebaseRegistrationIntentService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
