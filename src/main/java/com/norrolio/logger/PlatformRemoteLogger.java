/*
 * Base class for a file-backed remote logger whose storage, shipping and system-logging steps are
 * supplied by subclasses through abstract platform methods. log() passes each event to the outside
 * logger, then appends it as a JSON line to the active log until the file size limit is reached.
 * Once the log grows past the dump threshold, log() requests one deferred dump. dumpNow() turns
 * the active log into a shippable log and sends it when connected, otherwise deferring. upload()
 * moves to DUMPING, uploads, then deletes or backs up the file, returns to ACTIVE and replays any
 * dump requested meanwhile, increasing the retry delay after failures.
 */
package com.norrolio.logger;

import android.app.Activity;

import com.playscape.playscapeapp.PlayscapeConfig;
import com.playscape.utils.AndroidUtils;

import java.io.IOException;

public abstract class PlatformRemoteLogger {
    /**
     * When true, log() echoes entries to the system log and upload() backs up the shipped file
     * instead of only deleting it.
     */
    private static boolean sDebug = false;

    /**
     * Log levels, lowest to highest, passed unchanged to platformBuildLogMessageJson and
     * platformSystemLog.
     */
    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_ASSERT = 5;

    /**
     * Short field keys exposed as public constants; this class itself reads none of them.
     */
    public static final String OS_KEY = "OS";
    public static final String EVENT_ATTRS_KEY = "EVENT_ATTRS";
    public static final String MESSAGE_KEY = "MS";
    public static final String LOG_LEVEL_KEY = "LL";
    public static final String TIME_STAMP_KEY = "TS";
    public static final String ANDROID_VERSION_KEY = "OV";
    public static final String PHONE_MODEL_KEY = "PM";
    public static final String APP_VERSION_KEY = "AV";
    public static final String APP_PACKAGE_KEY = "PK";
    public static final String CAMPAIGN_ID_KEY = "CI";
    public static final String IMSI_KEY = "IM";
    public static final String ANDROID_ID_KEY = "AI";
    public static final String COMPILER_VERSION_KEY = "CV";
    public static final String CLIENT_TOKEN = "CT";
    public static final String LANGUAGE_KEY = "LA";
    public static final String ADVERTISER_ID = "AD";

    public static final String PLAYSCAPE_AUX_VARS = "PSAUX";
    public static final String GAME_SESSION_ID = "GMSID";

    public static final String NET_SESSION_ID = "NETSID";
    public static final String LEVEL_SESSION_ID = "LVSID";
    public static final String NET_TIME = "NETTIME";

    public static final String GAME_AUX_VARS = "GMAUX";

    /**
     * Defaults: 2,048 bytes per entry and 2,097,152 bytes per file.
     */
    public static final int DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES = 2*1024;

    public static final int DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES = 2*1024*1024;

    /** Time delta between dumps that should elapse before we dump again */
    public static final int DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS = -1;
    /** Size threshold after which we dump */
    public static final int DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES = 2*1024;

    /**
     * Log-type arguments for platformLogFileExists and platformLogFileHasData.
     */
    public static final int ACTIVE_LOG_TYPE = 0;
    public static final int SHIPPABLE_LOG_TYPE = 1;

    /**
     * Written after every entry, so the active log holds one JSON entry per line.
     */
    private static final String LOG_MESSAGE_DELIMITER = "\r\n";

    /**
     * 60,000 ms, available to subclasses.
     */
    protected static final int INITIAL_REPEATING_DUMP_ALARM_DELAY_MS = 60*1000; // default = 1 minute
    /**
     * 86,400,000 ms, the upper bound for the penalized deferred-dump delay; it fits in an int.
     */
    protected static final int DAY_MS = 24*60*60*1000;
    /**
     * 10,000 ms, the starting deferred-dump delay and the value restored by
     * resetDumpDeferredDelay().
     */
    protected static final int INITIAL_DEFERRED_DELAY_MS = 10*1000; // default = 10 seconds

    /** execute the size check every this time interval */
    protected static final long SIZE_CHECK_EXECUTOR_DELAY_SECONDS = 5; // default = 5 seconds

    /**
     * In INACTIVE, log() drops everything. In DUMPING, dump requests are only recorded for later.
     */
    protected static final int STATE_INACTIVE = 0;
    protected static final int STATE_ACTIVE = 1;
    protected static final int STATE_DUMPING = 2;
    
    /**
     * Volatile because upload() writes it under mUploadSync while log() and dumpNow() read it
     * under the object monitor.
     */
    protected volatile int mState = STATE_INACTIVE;
    
    /**
     * log() requests a deferred dump once the active log length exceeds this.
     */
    protected int mDumpSizeThresholdBytes;

    protected int mDumpTimeThresholdMs;

    /**
     * Once the active log is longer than this, log() stops writing entries, though the outside
     * logger still gets them.
     */
    protected int mFileSizeLimitBytes;

    /**
     * Records a dump requested while not ACTIVE or already deferred; upload() consumes it and
     * calls dumpDeferred().
     */
    private volatile boolean mScheduleDumpForLater = false;

    /**
     * Grows tenfold after each failed upload, up to DAY_MS, and is reset after a successful one.
     */
    protected int mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;


    public static String TAG  = "NorrolioRemoteLogger";
    
    /** A limit to one log entry */
    protected int mLogEntrySizeLimitBytes;

    /**
     * Allows one deferred dump at a time; later requests only set mScheduleDumpForLater until
     * enableDeferredDump() clears it.
     */
    private boolean mWasDumpDeferred;

    /**
     * Serializes upload() without taking the object monitor, so log() can keep writing during a
     * slow upload.
     */
    private final Object mUploadSync = new Object();

    /**
     * Held around entry writes in log() and around the active-to-shippable rename in dumpNow().
     */
    private final Object mWriterLock = new Object();

    /**
     * Makes the over-limit error print once per episode; it is cleared when a later call finds the
     * file under the limit.
     */
    private boolean mSeenCantWriteAnymoreMessage;

    private boolean mIsInLevelSession;

    /**
     * -1 until setNetworkTimeReporter() is called.
     */
    protected int mNetworkTime = -1;

    static {
        // Read once at class load; later config changes are not seen.
        sDebug = PlayscapeConfig.getInstance().getDebugMode();
    }

    public void logStartActivity(Activity activity) {
        getOutsideRemoteLogger().startActivity(activity);
    }

    public void logStopActivity(Activity activity) {
        getOutsideRemoteLogger().stopActivity(activity);
    }

    /**
     * Logs at INFO with system-log echo allowed, prefixing the formatted text with "track:/game_",
     * the reporter id and a slash.
     */
    public void logAnalytics(String format, Object ... args) {
        String reporterId = PlayscapeConfig.getInstance().getReporterId();
        log(LOG_LEVEL_INFO, TAG, "track:/game_" + reporterId + "/" + AndroidUtils.usFormat(format, args), true);
    }

    public synchronized void log(int logLevel, String tag, String message, boolean outputToPlatform) {
        log(logLevel, tag, message, null, outputToPlatform);
    }

    /**
     * Order matters: the outside logger receives the event before the size-limit check, so it gets
     * events even after file writing stops.
     */
    public synchronized void log(int logLevel, String tag, String message, String eventAttrs, boolean outputToPlatform) {
        try {
            // Checked inside try, so the finally block still runs for dropped calls.
            if (mState == STATE_INACTIVE) {
                return;
            }
            if (message == null) {
                platformSystemLogDebug("log() Message is null, ignoring.");
                return;
            }
            // Built from the full message first; rebuilt below only if the message is chopped.
            String jsonString = platformBuildLogMessageJson(logLevel, message, eventAttrs);

            final IOutsideRemoteLogger outsideRemoteLogger = getOutsideRemoteLogger();
            outsideRemoteLogger.sendEvent(jsonString);
            // For example, with a 2,097,152-byte limit, a 2,100,000-byte log makes every call
            // return here until the file shrinks.
            if (platformActiveLogAvailable() && platformActiveLogGetLength() > mFileSizeLimitBytes) {
                if (!mSeenCantWriteAnymoreMessage) { // Only output the message once
                    mSeenCantWriteAnymoreMessage = true;

                    platformSystemLogError("log() Can't write anymore, file size ("
                            + platformActiveLogGetLength() + " bytes) has surpassed the limit ("
                            + mFileSizeLimitBytes + " bytes)");
                }

                return;
            }

            mSeenCantWriteAnymoreMessage = false;

            // A null or empty tag falls back to TAG.
            String usedTag = tag == null || tag.length() == 0 ? TAG : tag;

            if(outputToPlatform && sDebug){
                // pass copies of the tag and message to the platform logger
                platformSystemLog(logLevel, new String(usedTag), new String(message));
            }

            synchronized (mWriterLock) {

                if (platformActiveLogAvailable()) {
                    // Compares character count, not encoded bytes. With a 2,048 limit, a
                    // 3,000-character message becomes its first 2,048 characters plus "
                    // (chopped)", 2,058 in all.
                    if (message.length() > mLogEntrySizeLimitBytes) {
                        platformSystemLogError("Message is too large (" + message.length()
                                + " bytes), chopping to " + mLogEntrySizeLimitBytes + " bytes");
                        message = message.substring(0, mLogEntrySizeLimitBytes) + " (chopped)";
                        jsonString = platformBuildLogMessageJson(logLevel, message, eventAttrs);
                    }
                    try {
                        platformWriteToActiveLog(jsonString);
                        platformWriteToActiveLog(LOG_MESSAGE_DELIMITER);
                    } catch (IOException e) {
                        platformSystemLogError("log() Failed to write \"" + jsonString + "\"");
                    }

                    // Availability is checked again after writing, before the length is read.
                    if (!platformActiveLogAvailable()) {
                        return;
                    }

                    long size = platformActiveLogGetLength();
                    if (size > mDumpSizeThresholdBytes) {
                        // Only the first trigger is reported; dumpDeferred() itself ignores
                        // repeats until re-enabled.
                        if (!mWasDumpDeferred) {
                            platformSystemLogDebug("Trigger: size threshold reached! (size: " + size + " bytes, threshold: "
                                    + mDumpSizeThresholdBytes + " bytes)");
                        }
                        dumpDeferred();
                    }
                } else {
                    platformSystemLogError("log() - mWriter is null!");
                }
            }

        } finally {
            // Runs on every exit path, including the INACTIVE and over-limit returns.
            if(tag != null) {
                platformReleaseStringIfNotInConstPool(tag);
            }

            if(message != null) {
                platformReleaseStringIfNotInConstPool(message);
            }
        }
    }


    
    /**
     * Returns true only when platformSendShippableLog() does; every other path returns false.
     * Outside ACTIVE it only records the request for upload() to replay.
     */
    public synchronized boolean dumpNow() {        
        if (mState == STATE_ACTIVE) {
            platformSystemLogDebug("dumpNow() invoked");
            // Flushes first so buffered entries count as data in the checks below.
            platformForceFlush();
            boolean activeLogFileHasData = platformLogFileExists(ACTIVE_LOG_TYPE)
                    && platformLogFileHasData(ACTIVE_LOG_TYPE);
            boolean shippablelogFileHasData = platformLogFileExists(SHIPPABLE_LOG_TYPE) && platformLogFileHasData(SHIPPABLE_LOG_TYPE);
            if (activeLogFileHasData || shippablelogFileHasData) {
                // Do we need to convert the active log to shippable?
                if (activeLogFileHasData && !shippablelogFileHasData) {
                    // The active log is renamed only when no shippable log is pending, so an older
                    // shippable file ships first while the active log keeps growing. Flushing
                    // again under the lock keeps buffered entries from being left behind, and a
                    // new active log is created so later log() calls have a file.
                    synchronized (mWriterLock) {
                        platformForceFlush();
                        if (platformChangeActiveLogToShippable()) {                            
                            createActiveLogFileIfMissing();
                            shippablelogFileHasData = true;
                        } else {
                            platformSystemLogDebug("dumpNow() no shippable file pending, renaming active log file to shippable log failed.");
                        }
                    } // synchronized
                }

                if (shippablelogFileHasData) {
                    platformSystemLogDebug("dumpNow() Found a pending shippable file!");
                    
                    // Sends only when connected; otherwise falls back to a deferred dump, which
                    // may later be penalized.
                    if (shippablelogFileHasData && platformHasConnection()) {
                        platformSystemLogDebug("dumpNow(): connected, starting LoggingService.");
                        return platformSendShippableLog();
                    } else {
                        platformSystemLogDebug("dumpNow() Not connected to the internet, deferring dump...");
                        dumpDeferred();
                    }
                }
            } else {
                platformSystemLogDebug("dumpNow() active log file is empty and no pending shippable file found, doing nothing.");
                return false;
            }
        } else {
            // Picked up by upload() when it returns to ACTIVE.
            platformSystemLogDebug("dumpNow(): scheduling dump for later (state == " + stateToString(mState) + ")");
            mScheduleDumpForLater = true;
        }

        return false;
    }

    /**
     * This function will schedule a repeating dump.
     */
    public void scheduleRepeatingDump() {
        platformSystemLogDebug("Scheduling repeating dump...");
        platformScheduleRepeatingDump();
    }
    
    /**
     * Only the first request after enableDeferredDump() reaches platformDumpDeferred(); the rest,
     * and any made outside ACTIVE, set mScheduleDumpForLater.
     */
    public synchronized void dumpDeferred()  {
        if (mState == STATE_ACTIVE && !mWasDumpDeferred) {
            platformDumpDeferred();
            mWasDumpDeferred = true;
        } else {
            mScheduleDumpForLater = true;
        }
    }

    public void upload() {
        synchronized (mUploadSync) {
            // Uploads are already serialized by mUploadSync; this guard rejects a call while the
            // state is DUMPING.
            if (mState == STATE_DUMPING) {
                platformSystemLogError("Cannot upload, busy for now...");
                return;
            }

            try {
                // While DUMPING, log() still writes, but dumpNow() and dumpDeferred() only set
                // mScheduleDumpForLater.
                mState = STATE_DUMPING;
                platformSystemLogDebug("upload() Uploading file...");
                // The result decides whether the file is deleted, or backed up in debug mode, and
                // whether the delay is reset or penalized.
                boolean uploadResult = platformUploadShippableLog();                
                
                if(uploadResult){
                    platformSystemLogDebug("upload() Shippable Log Upload done!");
                    if(sDebug){
                        if(platformBackupAndDeleteShippableLog()){
                            platformSystemLogDebug("upload() debug mode, backup the shippable log and delete it");
                        }else{
                            platformSystemLogError("upload() debug mode, failed to backup shippable log");
                        }
                    }else{
                        // Remove the shippable log            
                        platformDeleteShippableLog();
                    }
                    resetDumpDeferredDelay();
                }else{
                    platformSystemLogError("upload() Shippable Log Upload FAILED!");
                    // Ensures a deferred dump is requested below, so the failed file is retried.
                    mScheduleDumpForLater = true;
                }
                
                // dumpDeferred() below schedules only when ACTIVE.
                mState = STATE_ACTIVE;
                // Clears mWasDumpDeferred so the dumpDeferred() call below reaches the platform.
                enableDeferredDump();
                
                if(mScheduleDumpForLater){
                    mScheduleDumpForLater = false;
                    dumpDeferred();
                }
                if(!uploadResult){
                    // For example, failures starting from 10 s raise the delay to 100 s, 1,000 s,
                    // 10,000 s, then 86,400 s.
                    penalizeDumpDeferredDelay("due to upload failure");
                }

            } finally {
                // Restores ACTIVE even if an upload step throws, so dumps are not blocked forever.
                mState = STATE_ACTIVE;
            } // finally
        } // synchronized
    }
    
  
    public void penalizeDumpDeferredDelay(String reason) {
        // Worked values: 10,000 to 100,000 to 1,000,000 to 10,000,000 to 100,000,000 ms, which is
        // capped to 86,400,000. The largest product is 864,000,000, which fits in an int.
        mDeferredDumpDelayMs = mDeferredDumpDelayMs * 10; //penalize mult 10. increase x10 the interval
        if(mDeferredDumpDelayMs >= DAY_MS) {mDeferredDumpDelayMs = DAY_MS;} //max is once a day
        platformSystemLogError("Future deferredDump() call is penalized. Alarm interval will be: "+(mDeferredDumpDelayMs/1000)+" seconds. (penalty reason: "+reason+")");       
    }

    public void resetDumpDeferredDelay() {
        mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS; //restore to initial state
        platformSystemLogDebug("Deferred dump delay reset to " + (mDeferredDumpDelayMs / 1000) + " seconds");
    }

    public void enableDeferredDump() {
        // Re-enable delivering new calls to dumpDeferred()
        mWasDumpDeferred = false;
    }
    
    /**
     * Unknown values print as INACTIVE.
     */
    private String stateToString(int state) {
        switch (state) {
        case STATE_INACTIVE:
            return "INACTIVE";
        case STATE_ACTIVE:
            return "ACTIVE";
        case STATE_DUMPING:
            return "DUMPING";
        default:
            return "INACTIVE";
        }
    }

    public abstract void onReferrerUpdated(String referrer);

    /**
     * Called before data checks and before the rename in dumpNow().
     */
    public abstract void platformForceFlush();

    protected abstract boolean platformLogFileExists(int logType);

    protected abstract boolean platformLogFileHasData(int logType);

    // =============================================================
    // The Platform layer interface

    // /////////////////////////////////////////////////////////////
    // Storage
    protected abstract void createActiveLogFileIfMissing();

    protected abstract void platformDeleteShippableLog();

    /**
     * A false result leaves the active log in place, and dumpNow() just logs it.
     */
    protected abstract boolean platformChangeActiveLogToShippable();

    protected abstract boolean platformBackupAndDeleteShippableLog();

    protected abstract boolean platformActiveLogAvailable();

    /**
     * An IOException is caught in log(), which reports it and continues.
     */
    protected abstract void platformWriteToActiveLog(String logMessage) throws IOException;

    protected abstract long platformActiveLogGetLength();

    // /////////////////////////////////////////////////////////////
    // Connection and Shipping
    protected abstract void platformDumpDeferred();

    protected abstract void platformScheduleRepeatingDump();

    /**
     * Its result becomes dumpNow()'s return value.
     */
    protected abstract boolean platformSendShippableLog();

    /**
     * Called only from upload(), with the state set to DUMPING.
     */
    protected abstract boolean platformUploadShippableLog();

    protected abstract boolean platformHasConnection();

    protected abstract String platformBuildLogMessageJson(int logLevel, String message);

    protected abstract String platformBuildLogMessageJson(int logLevel, String message, String eventAttrs);

    // /////////////////////////////////////////////////////////////
    // System logging
    protected abstract void platformSystemLogDebug(String message);

    protected abstract void platformSystemLogError(String message);

    protected abstract void platformSystemLog(int logLevel, String finalTag, String message);

    /**
     * Called on the tag and the message, whichever it is at that point, in log()'s finally block.
     */
    protected abstract void platformReleaseStringIfNotInConstPool(String s);

    public abstract void setGameSessionId(String gameSessionId);

    public abstract void setNetSessionId(String netSessionId);

    /**
     * A null id ends the level session; any non-null id, even an empty one, starts one.
     */
    public final void setLevelSessionId(String levelSessionId) {
        mIsInLevelSession = levelSessionId != null;
        internalSetLevelSessionId(levelSessionId);
    }

    public final boolean isInLevelSession() {
        return mIsInLevelSession;
    }

    protected abstract void internalSetLevelSessionId(String levelSessionId);

    public void setNetworkTimeReporter(int netTime) {
        mNetworkTime = netTime;
    }

    public abstract void setGameAuxVars(String jsonStringifiedPairsMap);

    /**
     * Called on every log() that gets past the null-message check, and by both activity methods.
     */
    protected abstract IOutsideRemoteLogger getOutsideRemoteLogger();
}
