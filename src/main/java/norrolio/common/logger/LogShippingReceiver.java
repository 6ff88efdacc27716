/*
 * Does no work of its own: every broadcast, whatever its action, goes straight to the shared
 * logger's dumpNow.
 */
package norrolio.common.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the deferred and the repeating dump alarms and ships the log.
 */
public class LogShippingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AndroidRemoteLogger.getInstance().dumpNow();
	}
}
