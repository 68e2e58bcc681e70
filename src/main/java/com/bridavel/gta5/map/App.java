/*
 * Sets up the whole process once at start-up and stores itself in a static, so any code can reach
 * it through get(). It starts Crashlytics, records the display size in pixels, builds the
 * analytics tracker from an XML config, and plants a Crashlytics-backed Timber tree. The other
 * statics are process-wide flags. Premium status is held only in memory here; BillingHelper sets
 * it, and other code reads it through isPremium().
 */
package com.bridavel.gta5.map;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.utils.CrashlyticsTree;

import timber.log.Timber;

public class App extends Application {

    private static App sInstance;
    private static boolean sIsPremium;

    private static Tracker sTracker;

    public static boolean locationsDownloaded;
    /**
     * Set in onCreate from the whole display's metrics, in pixels.
     */
    public static int DEVICE_HEIGHT, DEVICE_WIDTH;
    public static boolean IS_PORTRAIT;
    public static boolean IS_TABLET;

    public static boolean CHECKED_PREMIUM = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, so get() returns this instance to anything that runs after start-up.
        sInstance = this;

        // Start Crashlytics
        Crashlytics.start(this);

        // Load device data
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        DEVICE_HEIGHT = dm.heightPixels;
        DEVICE_WIDTH = dm.widthPixels;
        // Set to true without measuring the display.
        IS_PORTRAIT = true;

        // Prepare analytics
        sTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);

        // Start logging
        Timber.plant(new CrashlyticsTree());
    }

    public static boolean isInternetConnected(Context ctx) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
        // Returns true whenever the system reports an active network; that network's connection
        // state is not checked.
        return (activeNetwork != null);
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    public static boolean isPremium() {
        return sIsPremium;
    }

    public static void setPremium(boolean premium) {
        sIsPremium = premium;
    }

    public static App get() {
        return sInstance;
    }
}
