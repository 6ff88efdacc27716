/*
 * Sends analytics to Google Analytics through one tracker. The constructor does all the setup in
 * one pass from PlayscapeConfig: activity reporting, the local dispatch period, an immediate
 * dispatch of queued hits, the tracker id, an optional referrer, advertising-id collection and
 * activity tracking. It can also install a crash reporter. After that, the methods forward
 * activity start/stop, referrer changes and events to the analytics objects.
 */
package norrolio.common.logger;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norrolio.logger.IOutsideRemoteLogger;
import com.playscape.playscapeapp.PlayscapeConfig;
import com.playscape.utils.L;

/**
 * Remote logger that reports to Google Analytics
 */
public class GARemoteLogger implements IOutsideRemoteLogger {
	// Analytics
	private static final String CATEGORY = "PlayscapeLog";

	private Tracker mGATracker;

	private GoogleAnalytics mAnalytics;

	public GARemoteLogger(Application application, String referrer) {

		L.v("-----Initializing GARemoteLogger -----");
		PlayscapeConfig config = PlayscapeConfig.getInstance();
		L.v("-----Initializing GARemoteLogger GoogleAnalytics.getInstance-----");
		mAnalytics = GoogleAnalytics.getInstance(application);

		L.v("-----Initializing GARemoteLogger enableAutoActivityReports-----");
		mAnalytics.enableAutoActivityReports(application);

		L.v("-----Initializing GARemoteLogger setLocalDispatchPeriod-----");
		mAnalytics.setLocalDispatchPeriod(config.getGADispatchPeriod());
		
		L.v("-----Initializing GARemoteLogger dispatchLocalHits-----");
		// Sends any hits already queued on the device right away, instead of waiting for the
		// dispatch period.
		mAnalytics.dispatchLocalHits();

		L.v("-----Initializing GARemoteLogger newTracker-----");
		mGATracker = mAnalytics.newTracker(config.getGATrackingId());
		
		L.v("-----Initializing GARemoteLogger enableAdvertisingIdCollection-----");
		if (referrer != null) {
			mGATracker.setReferrer(referrer);
		}
		
		L.v("-----Initializing GARemoteLogger enableAutoActivityTracking-----");
		mGATracker.enableAdvertisingIdCollection(true);

		L.v("-----Initializing GARemoteLogger enableAutoActivityTracking-----");
		mGATracker.enableAutoActivityTracking(config.getGAAutoActivityTracking());

		L.v("-----Initializing GARemoteLogger getGAReportUncaughtExceptions-----");
		// ExceptionReporter wraps whatever default handler is current. When built from
		// AndroidRemoteLogger.activate during Initializer.initRemoteLogger, that is the
		// LoggedExceptionHandler installed just before, so both see uncaught exceptions.
		if (config.getGAReportUncaughtExceptions()) {
			Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(mGATracker,
					Thread.getDefaultUncaughtExceptionHandler(), application);

			Thread.setDefaultUncaughtExceptionHandler(myHandler);
		}

	}

	@Override
	public void setDebug(boolean debug) {
		mAnalytics.setDryRun(debug);
	}

	@Override
	public void startActivity(Activity activity) {
		L.d("GARemoteLogger::%s", "startActivity");
		mAnalytics.reportActivityStart(activity);
	}

	@Override
	public void sendEvent(String action) {
		// Uses the fixed "PlayscapeLog" category, no label and a value of 0.
		sendEvent(CATEGORY, action, null);
	}

	@Override
	public void stopActivity(Activity activity) {
		L.d("GARemoteLogger::%s", "stopActivity");
		mAnalytics.reportActivityStop(activity);
	}

	public final void sendEvent(String category, String action, String label) {
		sendEvent(category, action, label, 0L);
	}

	public final void sendEvent(String category, String action, String label,
								long value) {
		L.d("GARemoteLogger::%s %s=%s %s=%s %s=%s", "sendEvent", "category", category,
				"action", action, "label", label);
		// Category and action are checked before any builder is made, so a null in either throws
		// and sends nothing.
		if (category == null) {
			throw new NullPointerException("category == null");
		}
		if (action == null) {
			throw new NullPointerException("action == null");
		}

		// Build and send an Event.
		HitBuilders.EventBuilder data = new HitBuilders.EventBuilder();
		data.setCategory(category);
		data.setAction(action);
		data.setValue(value);

		// A null label is simply not set, and the event is still sent.
		if (label != null) {
			data.setLabel(label);
		}

		mGATracker.send(data.build());
	}

	@Override
	public void setReferrer(final String referrer) {
		mGATracker.setReferrer(referrer);
	}
}
