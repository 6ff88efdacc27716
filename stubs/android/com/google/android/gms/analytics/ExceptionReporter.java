// Stand-in for Google Play services' analytics exception reporter: it writes the uncaught
// exception to the Android log, then hands it on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mNext;

    /**
     * The tracker is ignored here; the library sends an exception hit through it.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        mNext = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.i(GoogleAnalytics.TAG, "exception " + throwable);
        if (mNext != null) {
            mNext.uncaughtException(thread, throwable);
        }
    }
}
