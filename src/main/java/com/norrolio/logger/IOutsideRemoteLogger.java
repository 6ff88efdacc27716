/*
 * Declares the hooks an external event logger must provide: activity lifecycle, events, debug flag
 * and referrer.
 */
package com.norrolio.logger;

import android.app.Activity;

public interface IOutsideRemoteLogger {
    void startActivity(Activity activity);
    void sendEvent(String message);
    void stopActivity(Activity activity);
    void setDebug(boolean debug);
    void setReferrer(String referrer);
}
