/*
 * Stand-in for Google Cloud Messaging's registrar (not served): a registration id is made on this
 * device and handed to the app's GCM receiver as a registration result.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** Every device here can take GCM messages. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is the app's; nothing to check here. */
    public static void checkManifest(Context context) {
    }

    /** The stored registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("registration_id", "");
    }

    /**
     * The senderIds are ignored and no server is reached: the broadcast comes back at once, with a
     * new random id on every call.
     */
    public static void register(Context context, String... senderIds) {
        context.sendBroadcast(new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", UUID.randomUUID().toString()));
    }

    static void store(Context context, String registrationId) {
        context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("registration_id", registrationId).apply();
    }
}
