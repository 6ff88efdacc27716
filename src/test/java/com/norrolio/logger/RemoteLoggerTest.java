/*
 * Checks what init sets up and what each logged line holds. The tests cover the JSON fields and
 * session context, analytics lines, the entry size and file size limits, PersistentPrint through
 * MoDi, and activity and referrer reports to the analytics library.
 */
package com.norrolio.logger;

import static com.norrolio.logger.PlatformRemoteLogger.LOG_LEVEL_INFO;
import static com.norrolio.logger.PlatformRemoteLogger.LOG_LEVEL_WARN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.playscape.analytics.ReferrerProvider;
import com.playscape.utils.Ln;
import com.playscape.utils.MoDi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import norrolio.common.Initializer;
import norrolio.common.logger.PersistentPrint;

public class RemoteLoggerTest extends AndroidHost {

    @Test
    public void initActivatesTheLoggerAndInstallsTheCrashHandler() throws Exception {
        // Captured before init so the test can check that init replaces the default handler and
        // keeps the old one in Initializer.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        init();

        assertTrue(logFile("log.txt").exists());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertSame(before, Initializer.getDefaultExceptionHandler());
        // init starts IsAliveService, which is the first service in the started queue.
        assertEquals(IsAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "active");
        assertEquals("active", flushedLogLines().get(0).getString("MS"));
    }

    @Test
    public void initRefusesANullCampaignIdAndAnHttpUrl() {
        // A null campaign id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> RemoteLogger.init(app, sServer.url(), null, "2.1", "game-key", 2048, -1, 4096, 512));
        // The same URL with http instead of https is refused as well.
        assertThrows(IllegalArgumentException.class,
                () -> init(sServer.url().replace("https:", "http:"), 2048, -1, 4096, 512));
    }

    @Test
    public void eachEventIsAJsonLineAlsoSentToTheTracker() throws Exception {
        init();
        RemoteLogger.log(LOG_LEVEL_INFO, "tag", "first");
        // A null tag is accepted, and the fourth argument is stored as EVENT_ATTRS.
        RemoteLogger.log(LOG_LEVEL_WARN, null, "second", "{\"gold\":3}");
        // A null message writes no line, which is why only 2 lines are expected.
        RemoteLogger.log(LOG_LEVEL_INFO, "tag", null);

        List<JSONObject> lines = flushedLogLines();
        assertEquals(2, lines.size());
        JSONObject first = lines.get(0);
        assertEquals("Android", first.getString("OS"));
        assertEquals("first", first.getString("MS"));
        assertEquals("INFO", first.getString("LL"));
        assertEquals("campaign-7", first.getString("CI"));
        assertEquals("1.0", first.getString("AV"));
        assertEquals("game-key", first.getString("PK"));
        assertEquals("2.1", first.getString("CV"));
        // Only their presence is checked, because these values depend on time and device.
        for (String key : new String[] {"TS", "PM", "OV", "AI", "LA", "AD"}) {
            assertTrue(key, first.has(key));
        }
        assertFalse(first.has("EVENT_ATTRS"));
        assertEquals("WARN", lines.get(1).getString("LL"));
        assertEquals("{\"gold\":3}", lines.get(1).getString("EVENT_ATTRS"));
        // The analytics action carries the whole JSON line. Android's org.json writes '/' as "\/",
        // so the escapes are undone before matching.
        assertEquals(1, trackerLogsContaining("action=" + first.toString().replace("\\/", "/")));
    }

    @Test
    public void linesCarryTheSessionContext() throws Exception {
        init();
        // These values go under PSAUX as GMSID, NETSID, LVSID and NETTIME, and the aux vars go in
        // GMAUX.
        RemoteLogger.setGameSessionId("game-1");
        RemoteLogger.setNetSessionId("net-1");
        RemoteLogger.setLevelSessionId("level-1");
        RemoteLogger.setNetworkTime(42);
        RemoteLogger.setGameAuxVars("{\"mode\":\"hard\"}");
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "in level");
        // Setting the level id to null removes LVSID from later lines while the other ids stay.
        RemoteLogger.setLevelSessionId(null);
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "level over");

        List<JSONObject> lines = flushedLogLines();
        JSONObject aux = lines.get(0).getJSONObject("PSAUX");
        assertEquals("game-1", aux.getString("GMSID"));
        assertEquals("net-1", aux.getString("NETSID"));
        assertEquals("level-1", aux.getString("LVSID"));
        // The network time 42 is written as the string "42".
        assertEquals("42", aux.getString("NETTIME"));
        assertEquals("{\"mode\":\"hard\"}", lines.get(0).getString("GMAUX"));
        assertFalse(lines.get(1).getJSONObject("PSAUX").has("LVSID"));
        assertTrue(lines.get(1).getJSONObject("PSAUX").has("GMSID"));
    }

    @Test
    public void analyticsEventsAreTrackLinesAtInfo() throws Exception {
        init();
        RemoteLogger.getFactory().getRemoteLogger().logAnalytics("level=%d/result=%s", 3, "won");

        JSONObject line = flushedLogLines().get(0);
        // The format "level=%d/result=%s" with 3 and "won" becomes "level=3/result=won", prefixed
        // with "track:/game_1/".
        assertEquals("track:/game_1/level=3/result=won", line.getString("MS"));
        assertEquals("INFO", line.getString("LL"));
    }

    @Test
    public void aLongMessageIsChoppedAndAFullFileStopsWritingUntilADump() throws Exception {
        // Entries are limited to 10 bytes and the file to 3000 bytes.
        init(sServer.url(), 1024 * 1024, -1, 3000, 10);
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "0123456789abcdef");
        // The 16-character message keeps its first 10 characters and gains the " (chopped)"
        // suffix.
        assertEquals("0123456789 (chopped)", flushedLogLines().get(0).getString("MS"));

        // The writer's buffers reach the file some 10 KB at a time
        for (int i = 0; i < 100; i++) {
            RemoteLogger.log(LOG_LEVEL_INFO, "t", "line " + i);
        }
        // The 3000-byte limit stops writing before all 101 lines reach the file.
        int written = flushedLogLines().size();
        assertTrue(written < 101);
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            errors += item.msg.contains("Can't write anymore") ? 1 : 0;
        }
        // The "Can't write anymore" error is logged once, not once per refused line.
        assertEquals(1, errors);

        RemoteLogger.dumpNow();
        RemoteLogger.log(LOG_LEVEL_INFO, "t", "after dump");
        // "after dump" is the first line, so dumpNow alone, without running LoggingService,
        // emptied log.txt and writing resumed.
        assertEquals("after dump", flushedLogLines().get(0).getString("MS"));
    }

    @Test
    public void persistentPrintStoresMessagesAboveVerbose() throws Exception {
        init();
        // MoDi binds Ln.Print to PersistentPrint.
        Ln.Print print = MoDi.getInjector(app).getInstance(Ln.Print.class);
        print.println(Log.WARN, "stored");
        // VERBOSE is below the stored levels and writes no line.
        print.println(Log.VERBOSE, "not stored");
        // Calls made while a message is being stored are not stored
        new PersistentPrint() {
            @Override
            protected String processMessage(String msg) {
                if (msg.equals("outer")) {
                    println(Log.WARN, "nested 1");
                    println(Log.WARN, "nested 2");
                }
                return msg;
            }
        }.println(Log.WARN, "outer");

        List<JSONObject> lines = flushedLogLines();
        // Two lines: "stored" and "outer"; both nested messages were dropped.
        assertEquals(2, lines.size());
        assertEquals("stored", lines.get(0).getString("MS"));
        assertEquals("WARN", lines.get(0).getString("LL"));
        assertEquals("outer", lines.get(1).getString("MS"));
    }

    @Test
    public void theTrackerReportsActivityStartAndStop() {
        init();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RemoteLogger.startActivity(activity);
        // A start and a stop give exactly one analytics report each.
        RemoteLogger.stopActivity(activity);

        assertEquals(1, trackerLogsContaining("activity start"));
        assertEquals(1, trackerLogsContaining("activity stop"));
    }

    @Test
    public void theInstallReferrerIsStoredAndHandedToTheTracker() throws Exception {
        init();
        app.sendBroadcast(new Intent(ReferrerProvider.ACTION_INSTALL_REFERRER).putExtra("referrer", "utm_source=ads"));
        // The broadcast is queued on the main looper, so idling runs the receiver before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=ads", RemoteLogger.getReferrer());
        assertEquals(1, trackerLogsContaining("referrer utm_source=ads"));

        // A later start makes its tracker with the stored referrer
        newLogger();
        init();
        assertEquals(2, trackerLogsContaining("referrer utm_source=ads"));
    }
}
