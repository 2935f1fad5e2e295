/*
 * Stand-in for Google Cloud Messaging's base service (not served): turns the GCM intents it is
 * handed (registration results and messages) into calls of the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * The sender ids are ignored here.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (REGISTRATION.equals(intent.getAction())) {
            // Every error, SERVICE_NOT_AVAILABLE included, goes straight to onError, where the
            // real service retries that one with backoff.
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.store(context, "");
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else {
                GCMRegistrar.store(context, intent.getStringExtra("registration_id"));
                onRegistered(context, intent.getStringExtra("registration_id"));
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
