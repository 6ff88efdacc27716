/*
 * The IntentService worker thread passes each delivered intent to the shared logger's upload.
 * Queued intents run one at a time.
 */
package norrolio.common.logger;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by {@link AndroidRemoteLogger#dumpNow()} once the shippable log is ready; uploads it off
 * the main thread.
 */
public class LoggingService extends IntentService {
	private static final String NAME = "LoggingService";

	public LoggingService() {
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can arrive when the system restarts the service; it is skipped.
		if (intent == null) {
			return;
		}
		AndroidRemoteLogger.getInstance().upload();
	}
}
