/*
 * Stand-in for Amazon's app-store SDK (Kiwi; not served): the screens hand it their lifecycle and
 * it does nothing with it. It keeps no dialogs and takes no activity results.
 */
package com.amazon.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

public class Kiwi {

    public static void onCreate(Activity activity, boolean drm) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static Dialog onCreateDialog(Activity activity, int id) {
        return null;
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
