/*
 * An Ln print sink that persists messages through the AndroidRemoteLogger singleton and, in debug
 * mode, echoes them to the Android log. A per-thread guard keyed by thread id marks a thread as
 * inside println. A nested println on the same thread still echoes but is not persisted, which
 * stops logging from re-entering the remote logger. Only the outermost call clears the guard.
 */
package norrolio.common.logger;

import android.util.Log;

import com.playscape.playscapeapp.PlayscapeConfig;
import com.playscape.utils.Ln;

import java.util.Hashtable;

/**
 * Ln print that stores messages through the remote logger and, in debug mode, echoes them to the Android log.
 */
public class PersistentPrint extends Ln.Print {

	Hashtable<Long, Boolean> mThreadLocks = new Hashtable<Long, Boolean>();
	private final Object mSyncObject = new Object();

	private final AndroidRemoteLogger mRemoteLogger ;

	private boolean mIsDebug;

	public PersistentPrint() {
		mRemoteLogger = AndroidRemoteLogger.getInstance();
		mIsDebug = PlayscapeConfig.getInstance().getDebugMode();
	}

	@Override
	public int println(int priority, String msg) {
		long id = Thread.currentThread().getId();
		Boolean isLogging;
		synchronized (mSyncObject) {
			// put returns the previous value, so a non-null result means this thread is already
			// inside println.
			isLogging = mThreadLocks.put(id, true);

		}

		if (isLogging == null)
			isLogging = false;

		try {
			int result = 0;
			String procMsg = processMessage(msg);

			// Echo to the Android log in debug mode
			if (mIsDebug) {
				result = Log.println(priority, getScope(5), procMsg);
			}

			// Nested call while this thread is already logging, skip persisting
			if (isLogging) {
				return result;
			}


			// Persist messages above verbose level
			if (priority > Log.VERBOSE) {
				// Android VERBOSE is the lowest level, so every message except verbose is stored.
				storeLogMessage(priority, getScope(0), procMsg);
			}

			// The return value is twice the processed length, regardless of what Log.println
			// returned. For example, "abc" returns 6.
			return procMsg.length() * 2;
		} finally {
			// Only the outermost call releases the guard
			if (!isLogging) {
				// Nested calls leave the entry in place, and the outer frame removes it when it
				// finishes.
				synchronized (mSyncObject) {
					mThreadLocks.remove(id);
				}
			}
		}

	}

	private void storeLogMessage(int priority, String tag, String message) {
		mRemoteLogger.log(AndroidRemoteLogger.fromAndroidLogLevel(priority), tag, message, false);
	}

}
