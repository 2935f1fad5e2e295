/*
 * Stand-in for Crashlytics (not served): exceptions go to the log only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "exception", throwable);
    }
}
