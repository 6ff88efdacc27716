/*
 * Implements the Android hooks of PlatformRemoteLogger. Each log line becomes a JSON string with
 * device and app identity, and is appended through a buffered writer to an active log file. That
 * file is renamed to a shippable file, which is then uploaded through the ISyncLogUploader or
 * named to a package-local service by intent. Dumps are started by AlarmManager broadcasts, either
 * one-shot deferred or repeating. activate must run first: it fills the identity fields, opens the
 * writer and creates the GARemoteLogger that getOutsideRemoteLogger and onReferrerUpdated depend
 * on. All state lives in one process-wide singleton.
 */
package norrolio.common.logger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.norrolio.logger.IOutsideRemoteLogger;
import com.norrolio.logger.PlatformRemoteLogger;
import com.playscape.analytics.AdvertiserIdGetter;
import com.playscape.utils.AndroidUtils;
import com.playscape.utils.FileUtils;
import com.playscape.utils.L;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote logging class.
 * The class is a singleton, and is activated via a call to {@link #activate}
 * Logging to the remote log is done by calling the overloads of {@link #log}
 */
public class AndroidRemoteLogger extends PlatformRemoteLogger {

	/**
	 * OS name for the outgoing json.
	 */
	private static final String OS_NAME = "Android";
	// Buffer size of the log writer
	private static final int DEFAULT_BUFFER_SIZE = 2048;

	/**
	 * Name of the log file written to while the app runs
	 */
	public static final String LOG_FILE_NAME = "log.txt";

	/**
	 * Name of log file used as buffer before its content gets
	 * sent to server
	 */
	private static final String SHIPPABLE_LOG_FILENAME = "shippableLog.txt";

	/**
	 * Null until activate assigns LOG_FILE_NAME, so the file helpers below depend on activation
	 * having happened.
	 */
	public static String mLogFileName;
	private static String mShippableLogFileName;

	private Application mContext;

	// Log file to send
	private File mShippableLogFile;
	// Log file to write to while app runs
	private File mActiveLogFile;
	/**
	 * Appending writer over mActiveLogFile. It stays null before activation or when opening the
	 * file failed, and platformActiveLogAvailable and platformForceFlush check for that.
	 */
	private BufferedWriter mWriter;

	// Device/app identifying information
	private String mCampaignId;
	private String mPubkitVersion;
	private String mPackageKey;
	private String mAppVersion;
	private String mPhoneModel;
	private String mAndroidVersion;
	private String mAndroidId;
	private String mLanguage;
	private String mLevelSessionId;
	private String mGameSessionId;
	private String mNetSessionId;


	/**
	 * Set once in activate and used synchronously by platformUploadShippableLog.
	 */
	private ISyncLogUploader mSyncUploader;

	/**
	 * A singleton instance of the AndroidRemoteLogger
	 */
	private static AndroidRemoteLogger sInstance = new AndroidRemoteLogger();

	/**
	 *
	 * @return the singleton instance of the remote logger
	 */
	public static AndroidRemoteLogger getInstance() {
		return sInstance;
	}

	/**
	 * A single thread, so at most one advertiser lookup runs at a time. The volatile flag is set
	 * before the task is queued and never cleared in this class, so only one lookup is ever
	 * started.
	 */
	private Executor mAdvertiserIdsRetrievalExecutor = Executors.newSingleThreadExecutor();
	private volatile boolean mAdvertiserIdsRetrievalExecutorRunning = false;

	private String mGameAuxVars;
	private String mClientToken;
	private static final String DEFAULT_ADVERTISER_ID = "N/A";
	/**
	 * The "N/A" sentinel doubles as the trigger: while the id still equals it, building a message
	 * may start the background lookup.
	 */
	private String mAdvertiserId = DEFAULT_ADVERTISER_ID;
	private IOutsideRemoteLogger mGALogger;

	/**
	 * Get the matching remote logger log level for an Android log level
	 *
	 * @param logLevel the Android log level
	 * @return the matching log level of the remote logger
	 */
	public static int fromAndroidLogLevel(int logLevel) {
		// Unknown Android levels fall to the default, so any value outside VERBOSE..ASSERT is
		// reported as LOG_LEVEL_ASSERT.
		switch (logLevel) {
		case Log.VERBOSE:
			return LOG_LEVEL_VERBOSE;
		case Log.DEBUG:
			return LOG_LEVEL_DEBUG;
		case Log.INFO:
			return LOG_LEVEL_INFO;
		case Log.WARN:
			return LOG_LEVEL_WARN;
		case Log.ERROR:
			return LOG_LEVEL_ERROR;
		case Log.ASSERT:
			return LOG_LEVEL_ASSERT;
		default:
			return LOG_LEVEL_ASSERT;
		}
	}

	/**
	 * Return the Android log level matching a remote logger log level
	 */
	public static int toAndroidLogLevel(int logLevel) {
		// Inverse of fromAndroidLogLevel, with the same ASSERT fallback for unrecognised levels.
		switch (logLevel) {
		case LOG_LEVEL_VERBOSE:
			return Log.VERBOSE;
		case LOG_LEVEL_DEBUG:
			return Log.DEBUG;
		case LOG_LEVEL_INFO:
			return Log.INFO;
		case LOG_LEVEL_WARN:
			return Log.WARN;
		case LOG_LEVEL_ERROR:
			return Log.ERROR;
		case LOG_LEVEL_ASSERT:
			return Log.ASSERT;
		default:
			return Log.ASSERT;
		}
	}

	/**
	 * Activates the remote logger and passes the platform-specific info retrieved.<br>
	 * The remote logger will not be activated if it's already active, or deactivating
	 *
	 * @param context
	 * @param campaignId
	 * @param packageKey
	 * @param dumpSizeThresholdBytes
	 * @param dumpTimeThresholdMs
	 * @param uploader
	 */
	public synchronized void activate(Application context, String campaignId, final String pubkitVersion, final String packageKey,
			int dumpSizeThresholdBytes, int dumpTimeThresholdMs, int fileSizeLimitBytes, int logEntrySizeLimitBytes, ISyncLogUploader uploader,
			String referrer) {
		L.e("-----Woot-----");

		// Any state other than inactive returns before the argument checks. A repeated call, even
		// with different or null arguments, is ignored and keeps the first configuration.
		if (mState != STATE_INACTIVE) {
			return;
		}

		if (context == null) {
			throw new IllegalArgumentException("context must not be null!");
		}

		if (campaignId == null) {
			throw new IllegalArgumentException("campaignId must not be null!");
		}

		if (uploader == null) {
			throw new IllegalArgumentException("uploader must not be null!");
		}

		L.e("-----Woot2-----");

		mLogFileName = LOG_FILE_NAME;
		mShippableLogFileName = SHIPPABLE_LOG_FILENAME;

		mContext = context;
		mCampaignId = campaignId;

		mPubkitVersion = pubkitVersion;

		mDumpSizeThresholdBytes = dumpSizeThresholdBytes;
		mDumpTimeThresholdMs = dumpTimeThresholdMs;
		mFileSizeLimitBytes = fileSizeLimitBytes;
		mLogEntrySizeLimitBytes = logEntrySizeLimitBytes;

		mSyncUploader = uploader;

		// The state becomes active before the repeating alarm, identity fields and log files below
		// are set up.
		mState = STATE_ACTIVE;

		// TAG comes from the superclass and gets the package name appended as a suffix after an
		// underscore.
		TAG += "_" + mContext.getPackageName();

		// A value of -1 turns the repeating alarm off. Any other value is also used as the repeat
		// interval in platformScheduleRepeatingDump.
		if (dumpTimeThresholdMs != -1) {
			// Set up the repeating dump only if a time threshold is set
			scheduleRepeatingDump();
		}

		// Android specific
		mAndroidId = AndroidUtils.getAndroidId(mContext);
		// Turn a null android id into an empty string
		if (mAndroidId == null) {
			L.e("ANROID_ID is null!");
			// An empty string keeps the android id key present in every JSON message. A null value
			// would drop the key when put.
			mAndroidId = "";
		}

		// An empty language code is replaced so the JSON always carries a readable value.
		mLanguage = AndroidUtils.getLanguageCode();
		if (mLanguage.equals("")) {
			L.e("LANGUAGE CODE is empty!");
			mLanguage = "Unknown";
		}

		// The time threshold is printed in whole seconds, so 90500 ms shows as 90.
		L.d("Log is active! campaignId = %s, dumpSizeThreshold: (%d bytes) dumpTimeThreshold (%d seconds) fileSizeLimit (%d bytes) logEntryLimit (%d bytes)",
				campaignId, dumpSizeThresholdBytes, dumpTimeThresholdMs / 1000, fileSizeLimitBytes, logEntrySizeLimitBytes);

		// Create log files if needed
		createActiveLogFileIfMissing();

		// Only a File handle is obtained here. The shippable file itself appears on disk when the
		// active log is renamed onto it.
		mShippableLogFile = FileUtils.getFile(mContext, mShippableLogFileName, false);

		// Get package app version name
		PackageManager pm = mContext.getPackageManager();
		// On NameNotFoundException mAppVersion stays null, and JSONObject.put with a null value
		// leaves the app version key out of every message.
		try {
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

			if (pi != null) {
				mAppVersion = pi.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			L.e("Error getting package info!", e.getMessage());
		}

		mPackageKey = packageKey;
		mPhoneModel = Build.MODEL;
		mAndroidVersion = Build.VERSION.RELEASE;

		// Created last, so getOutsideRemoteLogger throws and onReferrerUpdated has no logger until
		// activation has finished.
		mGALogger = new GARemoteLogger(context, referrer);

		L.e("-----Woot END -----");
	}

	@Override
	public void onReferrerUpdated(String referrer) {
		mGALogger.setReferrer(referrer);
	}

	@Override
	public void platformForceFlush() {
		// With no writer there is nothing buffered, and the flush is skipped.
		if (mWriter != null) {
			try {
				mWriter.flush();
			} catch (IOException e) {
				L.e(e, "Unable to flush writer");
			}
		}
	}

	@Override
	protected void createActiveLogFileIfMissing() {
		// Any existing writer is closed first, so later writes never go to a handle left over from
		// an earlier file, such as one that was just renamed to the shippable log.
		File file = FileUtils.getFile(mContext, mLogFileName, false);
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
				L.e("Unable to close writer. %s", e.getMessage());
			}

			mWriter = null;
		}

		if (file != null) {
			try {
				if (!file.exists()) {
					L.d("Creating new log file %s", mLogFileName);
					file.createNewFile();
				}
				// The writer opens in append mode, so a log.txt left from an earlier run keeps its
				// content. The 2048-char buffer means file length reflects only flushed text,
				// which affects platformActiveLogGetLength and platformLogFileHasData.
				mWriter = new BufferedWriter(new FileWriter(file, true), DEFAULT_BUFFER_SIZE);
			} catch (IOException e) {
				L.e("Failure to create log file! %s", e.getMessage());
			}
		}

		// Assigned even when file is null or the writer failed to open. platformActiveLogAvailable
		// therefore checks both fields.
		mActiveLogFile = file;
	}

	@Override
	protected void platformDeleteShippableLog() {
		// The boolean result of delete is not checked.
		mShippableLogFile.delete();
	}

	@Override
	protected boolean platformChangeActiveLogToShippable() {
		// Moves the active file onto the shippable name. A new log.txt and a new writer come only
		// from a later createActiveLogFileIfMissing call.
		return mActiveLogFile.renameTo(mShippableLogFile);
	}

	@Override
	protected boolean platformBackupAndDeleteShippableLog() {
		// Keeps the old shippable content under a timestamped name, for example
		// 12345_shippableLog.txt. mShippableLogFile keeps pointing at the plain name, which is now
		// free.
		String newShippableLogFileName = System.currentTimeMillis() + "_" + mShippableLogFileName;
		return mShippableLogFile.renameTo(FileUtils.getFile(mContext, newShippableLogFileName, false));
	}

	// logType 0 is the active log, 1 the shippable log
	@Override
	protected boolean platformLogFileExists(int logType) {
		// Checks only that the File handle was assigned, not that the file exists on disk.
		if (logType == ACTIVE_LOG_TYPE) {
			return (mActiveLogFile != null);
		} else if (logType == SHIPPABLE_LOG_TYPE) {
			return (mShippableLogFile != null);
		} else {
			return false;
		}
	}

	@Override
	protected boolean platformLogFileHasData(int logType) {
		if (logType == ACTIVE_LOG_TYPE) {
			// File.length returns 0 for a file that does not exist, so a shippable file not yet
			// renamed into place reports no data.
			return mActiveLogFile.length() > 0;
		} else if (logType == SHIPPABLE_LOG_TYPE) {
			return mShippableLogFile.length() > 0;
		} else {
			return false;
		}
	}

	// Write to log
	@Override
	protected boolean platformActiveLogAvailable() {
		return (mWriter != null && mActiveLogFile != null);
	}

	@Override
	protected void platformWriteToActiveLog(String logMessage) throws IOException {
		// Text is buffered with no newline or flush added here. It reaches disk when the 2048-char
		// buffer fills or platformForceFlush runs.
		mWriter.write(logMessage);
	}

	@Override
	protected long platformActiveLogGetLength() {
		// must be available by this point
		return mActiveLogFile.length();
	}

	// Start the deferred dump through an alarm. Set it to trigger {@link
	// mDeferredDumpDelayMs} from now
	@Override
	protected void platformDumpDeferred() {
		PendingIntent pi = getDeferredDumpPendingIntent();
		AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and can wake the device. The
		// delay mDeferredDumpDelayMs comes from the superclass.
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mDeferredDumpDelayMs, pi);
	}

	// Schedule a repeating dump to trigger 60 seconds from now and every
	// mDumpTimeThreshold afterwards
	@Override
	protected void platformScheduleRepeatingDump() {
		PendingIntent pi = getRepeatingScheduledDumpPendingIntent();
		AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		// The first broadcast fires INITIAL_REPEATING_DUMP_ALARM_DELAY_MS after now, then every
		// mDumpTimeThresholdMs. For example, a threshold of 300000 gives one broadcast every five
		// minutes.
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INITIAL_REPEATING_DUMP_ALARM_DELAY_MS,
				mDumpTimeThresholdMs, pi);
	}

	@Override
	protected boolean platformSendShippableLog() {
		Intent intent = new Intent("com.norrolio.gameconsole.logger.START_LOGGER_SERVICE");

		// Setting the package limits the service lookup to components of this application.
		intent.setPackage(mContext.getPackageName());

		// add the log file name to the intent
		intent.putExtra("shippable.log.filename", mShippableLogFileName);

		// startService returns a ComponentName only when a matching service was found, so true
		// means the request was delivered, not that the log was sent.
		return mContext.startService(intent) != null;
	}

	@Override
	protected boolean platformUploadShippableLog() {
		// Runs on the caller's thread, and the uploader's result is passed straight back.
		return mSyncUploader.upload(mShippableLogFile);
	}

	@Override
	protected boolean platformHasConnection() {
		return AndroidUtils.isConnected(mContext);
	}

	@Override
	protected String platformBuildLogMessageJson(int logLevel, String message) {
		// The null attributes mean the event attributes key is left out of this message.
		return platformBuildLogMessageJson(logLevel, message, null);
	}


	@Override
	protected String platformBuildLogMessageJson(int logLevel, String message, String attributes) {
		// Keys whose value is null, such as a missing app version, are dropped by JSONObject.put.
		// A JSONException only logs, and the fields added before it are still returned.
		JSONObject messageJson = new JSONObject();
		try {
			messageJson.put(OS_KEY, OS_NAME);
			messageJson.put(MESSAGE_KEY, message);
			messageJson.put(LOG_LEVEL_KEY, logLevelToString(logLevel));
			messageJson.put(TIME_STAMP_KEY, System.currentTimeMillis());
			messageJson.put(CAMPAIGN_ID_KEY, mCampaignId);


			messageJson.put(PHONE_MODEL_KEY, mPhoneModel);
			messageJson.put(APP_VERSION_KEY, mAppVersion);
			messageJson.put(APP_PACKAGE_KEY, mPackageKey);
			messageJson.put(ANDROID_VERSION_KEY, mAndroidVersion);
			messageJson.put(ANDROID_ID_KEY, mAndroidId);
			messageJson.put(COMPILER_VERSION_KEY, mPubkitVersion);

			messageJson.put(LANGUAGE_KEY, mLanguage);
			messageJson.put(ADVERTISER_ID, mAdvertiserId);

			// Both null and empty attribute strings leave the key out.
			if (attributes != null && !attributes.isEmpty()) {
				messageJson.put(EVENT_ATTRS_KEY, attributes);
			}


			// The lookup is asynchronous, so this message and any built before it finishes still
			// carry "N/A". Later messages pick up the id once the executor thread has stored it.
			if (!mAdvertiserIdsRetrievalExecutorRunning && DEFAULT_ADVERTISER_ID.equals(mAdvertiserId)) {
				mAdvertiserIdsRetrievalExecutorRunning = true;
				mAdvertiserIdsRetrievalExecutor.execute(new Runnable() {
					@Override
					public void run() {
						mAdvertiserId = AdvertiserIdGetter.getAdvertiserId(mContext);
					}
				});
			}


			// The auxiliary object is attached only when at least one of its values is set. A
			// message without session ids or network time has no such key.
			JSONObject psaux = new JSONObject();
			if(mLevelSessionId != null) {
				psaux.put(LEVEL_SESSION_ID, mLevelSessionId);
			}

			if(mNetSessionId != null) {
				psaux.put(NET_SESSION_ID, mNetSessionId);
			}

			if(mGameSessionId != null) {
				psaux.put(GAME_SESSION_ID, mGameSessionId);
			}

			// mNetworkTime comes from the superclass, and a negative value means unset. For
			// example, 42 is stored as the string "42", not as a number.
			if(mNetworkTime >= 0) {
				psaux.put(NET_TIME, Integer.toString(mNetworkTime));
			}

			if(psaux.keys().hasNext()) {
				messageJson.put(PLAYSCAPE_AUX_VARS,psaux);
			}

			if(mGameAuxVars != null) {
				messageJson.put(GAME_AUX_VARS, mGameAuxVars);
			}

			if(mClientToken != null) {
				messageJson.put(CLIENT_TOKEN, mClientToken);
			}

		} catch (JSONException e) {
			// Exception constructing JSON
			L.e(e, "buildLogMessageJson() Json exception!");
		}

		// Unescape the "\/" sequences that JSONObject produces for "/"
		return messageJson.toString().replace("\\/", "/");
	}

	@Override
	protected void platformSystemLogDebug(String message) {
		L.d(message);
	}

	@Override
	protected void platformSystemLogError(String message) {
		L.e(message);
	}

	@Override
	protected void platformSystemLog(int logLevel, String tag, String message) {
		// Converts the remote level back to an Android priority, so an unknown level prints at
		// ASSERT.
		android.util.Log.println(AndroidRemoteLogger.toAndroidLogLevel(logLevel), tag, message);
	}

	@Override
	protected void platformReleaseStringIfNotInConstPool(final String str) {
		// Do nothing
	}

	private PendingIntent getDeferredDumpPendingIntent() {
		Intent i = new Intent("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED");

		// Restrict the intent to this package so other packages can't intercept it
		i.setPackage(mContext.getPackageName());

		// Request code 0 with this action names one PendingIntent. FLAG_CANCEL_CURRENT drops any
		// pending one before creating a new one, and FLAG_ONE_SHOT lets it be used once.
		return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_ONE_SHOT
				| PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent getRepeatingScheduledDumpPendingIntent() {
		Intent i = new Intent("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING");

		// Restrict the intent to this package so other packages can't intercept it
		i.setPackage(mContext.getPackageName());

		// FLAG_UPDATE_CURRENT reuses the same PendingIntent, so setRepeating replaces an earlier
		// repeating alarm instead of adding another. The different action keeps it apart from the
		// deferred intent, even though both use request code 0.
		return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Values outside the six known levels are reported as "ASSERT", matching the other level
	 * mappings.
	 */
	private String logLevelToString(int logLevel) {
		switch (logLevel) {
		case LOG_LEVEL_VERBOSE:
			return "VERBOSE";
		case LOG_LEVEL_DEBUG:
			return "DEBUG";
		case LOG_LEVEL_INFO:
			return "INFO";
		case LOG_LEVEL_WARN:
			return "WARN";
		case LOG_LEVEL_ERROR:
			return "ERROR";
		case LOG_LEVEL_ASSERT:
			return "ASSERT";
		default:
			return "ASSERT";
		}
	}

	@Override
	public void setGameAuxVars(String varsJsonInStringified) {
		// Kept as a raw string and put as a JSON string value, so it appears escaped rather than
		// as a nested object.
		mGameAuxVars = varsJsonInStringified;
	}

	@Override
	public void setGameSessionId(String sessionId) {
		mGameSessionId = sessionId;
	}

	@Override
	public void setNetSessionId(String sessionId) {
		mNetSessionId = sessionId;
	}

	@Override
	public void internalSetLevelSessionId(String sessionId) {
		mLevelSessionId = sessionId;
	}

	@Override
	protected IOutsideRemoteLogger getOutsideRemoteLogger() {
		// Before activate, this throws instead of returning null.
		if (mGALogger == null) {
			throw new NullPointerException("First of all you should activate!");
		}
		return mGALogger;
	}
}
