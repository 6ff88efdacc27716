// Stand-in for Google Play services' analytics tracker: it writes each hit and setting to the
// Android log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void setReferrer(String referrer) {
        Log.i(GoogleAnalytics.TAG, "referrer " + referrer);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, "advertising id collection " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, "auto activity tracking " + enabled);
    }

    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "hit " + hit);
    }
}
