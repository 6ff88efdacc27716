/*
 * Exercises the path from logged lines to the server. dumpNow and the alarms start LoggingService,
 * which uploads the shippable file. A failure, or no connection, sets a deferred alarm whose delay
 * grows. Size and time thresholds trigger dumps by themselves, and IsAliveService adds periodic
 * reports.
 */
package com.norrolio.logger;

import static com.norrolio.logger.PlatformRemoteLogger.LOG_LEVEL_INFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logserver.LogServer;
import norrolio.common.logger.LoggingService;

public class LogShippingTest extends AndroidHost {
    private static final String DEFERRED = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED";
    private static final String REPEATING = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING";

    /**
     * Robolectric's clock stands still unless advanced, so the time left equals the delay that was
     * just set.
     */
    private long deferredDelayMs() {
        return alarm(DEFERRED).triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void dumpNowShipsTheLogToTheServer() throws Exception {
        init();
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "one");
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "two");
        RemoteLogger.dumpNow();
        Intent started = runStartedService(LoggingService.class);

        // The intent names the file that was prepared for shipping.
        assertEquals("shippableLog.txt", started.getStringExtra("shippable.log.filename"));
        assertEquals(Arrays.asList("one", "two"), messages(sServer.received()));
        // After a successful upload the shippable file is deleted, log.txt is emptied and no retry
        // is scheduled.
        assertFalse(logFile("shippableLog.txt").exists());
        assertEquals(0, logFile("log.txt").length());
        assertNull(alarm(DEFERRED));
    }

    @Test
    public void aFailedUploadKeepsTheLogAndDefersWithAGrowingDelay() throws Exception {
        // Replacing LogServer.PATH points the upload at a path the server does not accept, so
        // every attempt fails.
        init(sServer.url().replace(LogServer.PATH, "/elsewhere"), 1024 * 1024, -1, 1024 * 1024, 1024);
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "kept");
        RemoteLogger.dumpNow();
        runStartedService(LoggingService.class);

        assertTrue(logFile("shippableLog.txt").length() > 0);
        // The first retry is set 10 s out. After it fires and fails again, the next is set 100 s
        // out, ten times longer here.
        assertEquals(10 * 1000, deferredDelayMs());
        fireAlarm(DEFERRED);
        runStartedService(LoggingService.class);
        assertEquals(100 * 1000, deferredDelayMs());
        // Nothing reached the server, and the failed log is kept in shippableLog.txt.
        assertTrue(sServer.received().isEmpty());
    }

    @Test
    public void theSizeThresholdSetsADeferredDumpThatShipsTheLog() throws Exception {
        init(sServer.url(), 2048, -1, 1024 * 1024, 1024);
        List<String> logged = new ArrayList<String>();
        // Logs until the 2048-byte size threshold sets the deferred alarm. The alarm is checked
        // after each line, so logged holds exactly the lines written before the dump.
        for (int i = 0; alarm(DEFERRED) == null; i++) {
            logged.add("event " + i);
            RemoteLogger.log(LOG_LEVEL_INFO, "t", "event " + i);
        }
        fireAlarm(DEFERRED);
        runStartedService(LoggingService.class);

        // Every line arrives in order, so crossing the threshold loses none.
        assertEquals(logged, messages(sServer.received()));
    }

    @Test
    public void aDumpTimeThresholdSetsARepeatingDumpThatShipsTheLog() throws Exception {
        init(sServer.url(), 1024 * 1024, 5 * 60 * 1000, 1024 * 1024, 1024);
        // The repeating alarm's interval equals the 5-minute time threshold given to init.
        assertEquals(5 * 60 * 1000, alarm(REPEATING).interval);
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "on time");
        fireAlarm(REPEATING);
        runStartedService(LoggingService.class);

        assertEquals(Arrays.asList("on time"), messages(sServer.received()));
    }

    @Test
    public void withoutAConnectionNothingIsSentAndTheDumpIsDeferred() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isConnected false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        init();
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "offline");
        RemoteLogger.dumpNow();

        // runStartedService throws AssertionError because no LoggingService was started.
        assertThrows(AssertionError.class, () -> runStartedService(LoggingService.class));
        assertNotNull(alarm(DEFERRED));
        assertTrue(sServer.received().isEmpty());
    }

    @Test
    public void isAliveReportsOncePerDelayOrAlarmAndShipsTheLog() throws Exception {
        init();
        // init starts IsAliveService itself. Its first run reports and starts LoggingService,
        // which ships the report.
        runStartedService(IsAliveService.class); // started by init
        runStartedService(LoggingService.class);
        app.startService(new Intent(app, IsAliveService.class));
        // A start within the reschedule delay does nothing.
        runStartedService(IsAliveService.class); // too early: nothing
        // The ACTION_SYNC alarm lets the next start report again, so the count becomes 2.
        fireAlarm(Intent.ACTION_SYNC);
        runStartedService(IsAliveService.class);
        runStartedService(LoggingService.class);

        List<String> reports = messages(sServer.received());
        assertEquals(2, reports.size());
        // The shadow ConnectivityManager's default network is mobile, hence conn=MOBILE.
        assertTrue(reports.get(0), reports.get(0).matches("track:/game_1/PS2/Sync/Timely/.*/conn=MOBILE/count=1"));
        assertTrue(reports.get(1), reports.get(1).endsWith("/conn=MOBILE/count=2"));
    }
}
