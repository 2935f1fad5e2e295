/*
 * Stand-in for Google Mobile Ads (not served): no ad service; initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
