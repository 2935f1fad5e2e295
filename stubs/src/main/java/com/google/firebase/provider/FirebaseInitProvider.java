/*
 * Stand-in for Firebase's start-up provider (Firebase is not served): the manifest registers it,
 * and it hands the application context to the Firebase stand-ins, as the real one does at start;
 * where the host creates no providers, they take the application the host runs.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    private static Context context;

    /** The context it was handed, or else the application the host runs (a host that creates no providers). */
    public static Context getApplicationContext() {
        if (context != null) {
            return context;
        }
        // Real Firebase has no such method. Here a hidden framework call, found by reflection,
        // takes its place, and a null from it leaves FirebaseInstanceId without a token and
        // setDefaults loading nothing.
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        context = super.getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
