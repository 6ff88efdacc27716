package com.norrolio.logger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.playscape.analytics.ReferrerProvider;

import norrolio.common.Initializer;
import norrolio.common.logger.AndroidRemoteLogger;

public class RemoteLogger {

    /**
     * Created at class load, so getFactory() never returns null.
     */
    private static final RemoteLoggerFactory factory = new RemoteLoggerFactory();

    public static final RemoteLoggerServices getFactory() {
        return factory;
    }

    private static ReferrerProvider sReferrerProvider;

    /**
     * Must run before getReferrer(), which dereferences the provider created here. The provider is
     * built first because its referrer is passed into the logger setup.
     */
    public static void init(Application app, String urlPathName, String campaignId,
                            String pubKitVersion, String packageKey, int dumpSizeThresholdBytes,
                            int dumpTimeThresholdMS, int fileSizeLimitBytes, int logEntrySizeLimitBytes) {
        sReferrerProvider = new ReferrerProvider(app);
        Initializer.initRemoteLogger(app, urlPathName, campaignId, pubKitVersion, packageKey, dumpSizeThresholdBytes,
                dumpTimeThresholdMS, fileSizeLimitBytes, logEntrySizeLimitBytes, sReferrerProvider.getReferrer());
        // Started on every init. The service itself skips reporting until its reschedule delay has
        // passed, unless it was woken by its own alarm.
        startIsAliveService(app);
    }

    private static void startIsAliveService(Application app) {
        final Intent isAliveService = new Intent(app, IsAliveService.class);
        app.startService(isAliveService);
    }

    public static void log(int logLevel, String tag, String message) {
        // Always asks for output to the platform log too. That output still happens only in debug
        // mode.
        AndroidRemoteLogger.getInstance().log(logLevel, tag, message, true);
    }

    public static void log(int logLevel, String tag, String message, String eventAttrs) {
        AndroidRemoteLogger.getInstance().log(logLevel, tag, message, eventAttrs, true);
    }

    /**
     * Dump the log now
     */
    public static void dumpNow() {
        AndroidRemoteLogger.getInstance().dumpNow();
    }

    /**
     * Sets the unique ID for the current game session 
     * The recommended way to generate your ID is by calling UUID.randomUUID().toString()
     * Care should be taken to ensure proper uniqueness when introducing alternative ID.
     */
    public static void setGameSessionId(String gameSessionId) {
        AndroidRemoteLogger.getInstance().setGameSessionId(gameSessionId);
    }

    /**
     * Sets the net session ID for the current leg
     * The recommended way to generate your ID is by calling UUID.randomUUID().toString()
     * Care should be taken to ensure proper uniqueness when introducing alternative ID.
     */
    public static void setNetSessionId(String netSessionId) {
        AndroidRemoteLogger.getInstance().setNetSessionId(netSessionId);
    }

    /**
     * Setup game's auxilary vars which will appear in any other event from now on.
     * Please make sure not to flood with information since it's also sent with all telemetry to the server.
     * Do not change its content without an appropriate reason.
     * @param varsJsonInStringified A JSON map of key-values -- {"key1":"val1", "key2":"val2", ...}
     *                              hence, just a JSON string.
     *
     */
    public static void setGameAuxVars(String varsJsonInStringified) {
        AndroidRemoteLogger.getInstance().setGameAuxVars(varsJsonInStringified);
    }

    /**
     * Sets time reporter
     * @param netTime The network time
     */
    public static void setNetworkTime(int netTime) {
        AndroidRemoteLogger.getInstance().setNetworkTimeReporter(netTime);
    }

    /**
     * Sets the unique ID for the current level session; a null ID ends the level session.
     * The recommended way to generate your ID is by calling UUID.randomUUID().toString()
     * Care should be taken to ensure proper uniqueness when introducing alternative ID.
     */
    public static void setLevelSessionId(String levelSessionId) {
        AndroidRemoteLogger.getInstance().setLevelSessionId(levelSessionId);
    }

    public static void startActivity(Activity activity) {
        AndroidRemoteLogger.getInstance().logStartActivity(activity);
    }

    public static void stopActivity(Activity activity) {
        AndroidRemoteLogger.getInstance().logStopActivity(activity);
    }

    /**
     * Returns the referrer from the provider created in init().
     */
    public static String getReferrer() {
        return sReferrerProvider.getReferrer();
    }
}
