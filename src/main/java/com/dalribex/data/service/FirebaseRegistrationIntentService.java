package com.dalribex.data.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

import app.command.RegisterPusherCommand;
import app.resources2.ResponseCallback;
import chat.ChatManager;
import core.LivePersonCore;
import logging.Logger;
import sdkapi.InitLivePersonProperties;

/**
 * Registers the device's push token for messaging pushes with the brand's push service, once the
 * consumer is signed in to messaging, then stops. Firebase's token service cannot be reached here,
 * so the device's token is an id made once and kept (as the push stand-in does for its channel).
 */
public class FirebaseRegistrationIntentService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        InitLivePersonProperties properties = LivePersonCore.getInstance().getConfig().getProperties();
        new RegisterPusherCommand(ChatManager.getInstance().getController(), properties.getBrand(), properties.getAppId(),
                pushToken(), null, new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                stopSelf(startId);
            }

            @Override
            public void onError(Exception error) {
                Logger.warn("FirebaseRegistration", "Push registration failed: " + error.getMessage());
                stopSelf(startId);
            }
        }).execute();
        return START_NOT_STICKY;
    }

    private String pushToken() {
        SharedPreferences preferences = getSharedPreferences("push_registration", MODE_PRIVATE);
        if (!preferences.contains("token")) {
            preferences.edit().putString("token", UUID.randomUUID().toString()).apply();
        }
        return preferences.getString("token", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
