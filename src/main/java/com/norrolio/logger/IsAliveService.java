/*
 * Reports an analytics "is alive" event with the network connection type and a persistent run
 * count, then forces a log dump. Each run reads the last trigger time from private shared
 * preferences. A run proceeds only if the configured delay has passed since then, or if the intent
 * came from the service's own alarm. A run that proceeds sets a one-shot alarm one delay ahead,
 * reports, and stores the current time. The alarms keep the service waking, while plain starts
 * inside the delay do nothing.
 */
package com.norrolio.logger;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.playscape.playscapeapp.PlayscapeConfig;
import com.playscape.utils.AndroidUtils;
import com.playscape.utils.L;

import java.util.Date;

/**
 * This service should be started when the application is initialized.
 * It is awakened periodically, the delay is configurable.
 * Each time it reschedules itself and reports an "is alive" analytics event
 * with the connection type and a running count.
 */
public class IsAliveService extends IntentService {
    private static final String NAME = "IsAliveService";

    public IsAliveService() {
        super(NAME);
    }

    private static final String PREF_LAST_TRIGGERED = "lastTimeTriggered";
    private static final String PREF_COUNT = "count";

    protected void onHandleIntent(Intent intent) {
        if(intent == null){
            return;
        }

        if(L.isEnabled()) { L.d("%s service is awake!", NAME); }
        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // A missing value gives 0, so the first run always passes the delay check.
        long lastTimeTriggered = prefs.getLong(PREF_LAST_TRIGGERED, 0);
        // The config value is in seconds; for example, 3600 becomes 3,600,000 ms.
        long triggerDelay = PlayscapeConfig.getInstance().getIsAliveServiceRescheduleDelaySeconds()*1000;
        // For example, with a 3,600,000 ms delay and a last trigger at T, a start at T plus
        // 1,000,000 ms fails this check and does nothing unless it came from the alarm.
        boolean hasTriggerDelayBeenReached = (System.currentTimeMillis()-triggerDelay >= lastTimeTriggered);
        // Alarm intents carry ACTION_SYNC and always run, even if they fire slightly early.
        boolean serviceStartedByAnAlarm = Intent.ACTION_SYNC.equals(intent.getAction());
        if(hasTriggerDelayBeenReached || serviceStartedByAnAlarm) {
            long triggerTimeStamp = System.currentTimeMillis() + triggerDelay;
            if(L.isEnabled()){
                L.d("%s rescheduling to %s", NAME, new Date(triggerTimeStamp));
            }
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake a sleeping device. Scheduling an equal PendingIntent replaces the
            // previous alarm, so only one is pending at a time.
            alarmManager.set(AlarmManager.RTC, triggerTimeStamp, createPendingIntentForAlarm());
            reportAlive(prefs);
            prefs.edit().putLong(PREF_LAST_TRIGGERED, System.currentTimeMillis()).commit();
        }
    }

    private void reportAlive(SharedPreferences prefs){
        // The count defaults to 1, so the first report sends count=1 and then stores 2.
        int count = prefs.getInt(PREF_COUNT, 1);
        AndroidUtils.CONNECTION_TYPE connectionType = AndroidUtils.getConnectionType(this);
        Log.d(NAME, "IsAliveServicereport alive");

        RemoteLogger.getFactory()
                .getRemoteLogger()
                .logAnalytics("PS2/Sync/Timely/userDataUp=Blocked/userDataDown=Blocked/catalog=Blocked/missions=Blocked/remote-vars=Blocked/cross-promotions=Blocked/notifications=Blocked/conn=%s/count=%d", connectionType, count);

        // Dumps right away so the event is shipped without waiting for a size threshold.
        RemoteLogger.getFactory()
                .getRemoteLogger()
                .dumpNow();
        count++;
        prefs.edit().putInt(PREF_COUNT, count).commit();
    }

    private PendingIntent createPendingIntentForAlarm(){
        final Intent intent = new Intent();
        intent.setClass(this, getClass());
        intent.setAction(Intent.ACTION_SYNC);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call yield the same PendingIntent
        // for this service.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
