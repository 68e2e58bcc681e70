// Stand-in for Crashlytics (not served): writes to android.util.Log under tag "Crashlytics" instead of reporting.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "logException", t);
    }
}
