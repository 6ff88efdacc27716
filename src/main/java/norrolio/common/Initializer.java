/*
 * Installs remote logging for an application. It saves whatever default uncaught-exception handler
 * was set before it, then installs a LoggedExceptionHandler taken from the MoDi injector. Finally
 * it activates the AndroidRemoteLogger singleton with the given thresholds and an uploader bound
 * to url.
 */
package norrolio.common;

import android.app.Application;

import com.playscape.utils.MoDi;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.faults.LoggedExceptionHandler;

public class Initializer {
	private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;

	public static void initRemoteLogger(Application application, String url, String campaignId, String pubkitVersion,
			String packageKey, int dumpSizeThresholdBytes, int dumpTimeThresholdMs, int fileSizeLimitBytes, int logEntrySizeLimitBytes, String ref) {
		// Captured before the replacement below so getDefaultExceptionHandler can return the
		// previous handler. A second call would capture the LoggedExceptionHandler installed by
		// the first, so this should run once.
		sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		LoggedExceptionHandler loggedExceptionHandler = MoDi.getInjector(application).getInstance(
				LoggedExceptionHandler.class);
		Thread.setDefaultUncaughtExceptionHandler(loggedExceptionHandler);
		AndroidRemoteLogger remoteLogger = AndroidRemoteLogger.getInstance();
		remoteLogger.activate(application, campaignId, pubkitVersion, packageKey, dumpSizeThresholdBytes, dumpTimeThresholdMs,
				fileSizeLimitBytes, logEntrySizeLimitBytes, new SSLAcceptAllLogSyncUploader(application, url), ref);
	}

	/**
	 * Returns null until initRemoteLogger has run, because the static field starts unset.
	 */
	public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
		return sDefaultExceptionHandler;
	}
}
