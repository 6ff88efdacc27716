package norrolio.common.logger.faults;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;
import com.playscape.utils.AndroidUtils;
import com.playscape.utils.Inject;
import com.playscape.utils.L;
import com.playscape.utils.Ln;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.Initializer;

public class LoggedExceptionHandlerImpl implements LoggedExceptionHandler {

	private static final String PREF_NAME = "Playscape.LoggedExceptionHandler";
	private static final long DELAY_BETWEEN_CRASHES_MS = 3000L; 
	private static final String LAST_CRASH_TIME_MS_PREF = "lastCrashTime";

	private boolean mCrashing; // flag to indicate if we're in the process of crashing
	private final Context mContext;
	private final Ln.Print mPrint;
	private final PlatformRemoteLogger mRemoteLogger;

	@Inject
	public LoggedExceptionHandlerImpl(Context context, Ln.Print print) {
		mContext = context;
		mRemoteLogger = RemoteLogger.getFactory().getRemoteLogger();
		mPrint = print;
	}

	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		SharedPreferences pref = null;
		boolean handledInDefaultHandler = false;

		try {
			// If there are no preferences, lastTimeCrashed stays 0, so a crash is never seen as a
			// crashloop.
			pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		} catch (Exception e) {
			// ignored, crash time tracking is skipped without preferences
		}

		try
		{
			// The return still runs the finally block, so a reentrant call skips only the logging.
			// It still records the crash time and kills the process.
			if (mCrashing) {
				return; // reentrant-safety
			}
			mCrashing = true;

			printAssert(throwable, "CRASH");

			flush();
		}
		catch (Throwable t)
		{
			// This top-level handler makes sure we log all the exceptions in the app.
			try {
				Ln.e(t, "Unexpected error in MyExceptionHandler!");
			} catch (Throwable t2) {
				// at least we tried...
			}
		}
		finally
		{
			try {
				// Before killing the process, we check if we don't have a crashloop. that is -
				// did we crash probably moments ago, and if we did - let the default handler handle it.
				try {
					long lastTimeCrashed = 0;
					if (pref != null) {
						lastTimeCrashed = pref.getLong(LAST_CRASH_TIME_MS_PREF, 0);
					}

					// The stored time survives process restarts. For example, a last crash at
					// 10,000 ms and now at 12,500 ms gives 2,500 < 3,000, so this is a crashloop.
					// The default handler then takes over and the process is not killed here.
					if (System.currentTimeMillis() - lastTimeCrashed < DELAY_BETWEEN_CRASHES_MS) {
						printAssert(throwable, "CRASHLOOP");

						flush();

						Initializer.getDefaultExceptionHandler().uncaughtException(thread, throwable);
						handledInDefaultHandler = true;
					}
				} catch (Exception e) {
					L.e(e, "Unexpected error in uncuaght exception handler");
				}

				// make sure we always have the time we last crashed.
				if (pref != null) {
					// This is written even after the default handler runs, so the next crash
					// compares against this one. commit() writes synchronously before the kill.
					pref.edit().putLong(LAST_CRASH_TIME_MS_PREF, System.currentTimeMillis()).commit();	
				}
			} finally {
				if (!handledInDefaultHandler) {
					// This sits in finally, so the kill happens even if the preference write
					// throws.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	}

	private void flush() {
		mRemoteLogger.resetDumpDeferredDelay();
		mRemoteLogger.enableDeferredDump();
		mRemoteLogger.platformForceFlush();
		mRemoteLogger.dumpDeferred();
	}
	
	private void printAssert(Throwable throwable, String title) {
		Log.e(title, "UNHANDLED EXCEPTION" , throwable);
		Writer output = new StringWriter();
		PrintWriter printWriter = new PrintWriter(output);
		throwable.printStackTrace(printWriter);
		String stacktrace = output.toString();
		printWriter.close();
		String msg = AndroidUtils.usFormat("%s - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", title, throwable.getMessage(), stacktrace);
		mPrint.println(Log.ASSERT, msg);
	}

}
