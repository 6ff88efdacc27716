// Stand-in for Google Play services' analytics, which no registry here serves. No analytics
// service is rebuilt: each call the logger makes is written to the Android log under TAG.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    public static final String TAG = "AnalyticsStandIn";

    /**
     * Each call builds a new object, unlike the library, whose getInstance hands back one shared
     * instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void enableAutoActivityReports(Application application) {
        Log.i(TAG, "auto activity reports on");
    }

    public void setLocalDispatchPeriod(int seconds) {
        Log.i(TAG, "dispatch period " + seconds + " s");
    }

    public void dispatchLocalHits() {
        Log.i(TAG, "dispatch");
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "tracker " + trackingId);
        return new Tracker();
    }

    public void setDryRun(boolean dryRun) {
        Log.i(TAG, "dry run " + dryRun);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "activity start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "activity stop " + activity.getClass().getName());
    }
}
