/*
 * Stand-in for Firebase Instance ID (not served): one random id per installation, kept in the
 * app's preferences, is both the instance id and the push token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /**
     * This never throws here, even before Firebase starts, whereas Firebase's own getInstance
     * throws IllegalStateException when there is no default app.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The installation's id, made on first use; null before Firebase starts. */
    public String getToken() {
        Context context = FirebaseInitProvider.getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String value = getToken();
        if (value == null) {
            return Tasks.forException(new IllegalStateException("Firebase is not initialized"));
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return value;
            }

            @Override
            public String getToken() {
                return value;
            }
        });
    }
}
