/*
 * Base for the Robolectric tests. One LogServer serves each test class. Before each test the
 * server's received list is cleared, a new AndroidRemoteLogger is forced into the singleton field,
 * and the default crash handler is saved so it can be restored afterwards. Subclasses call init to
 * start the logger against the server, then use the helpers to read log.txt as JSON, count
 * analytics reports in ShadowLog, run a started IntentService synchronously, and fire a scheduled
 * alarm through the main looper.
 */
package com.norrolio.logger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import logserver.LogServer;
import norrolio.common.logger.AndroidRemoteLogger;

/**
 * Plays the game's and Android's parts around the library: a fresh logger and app for each test, the
 * log server stand-in for each class, and the services and alarms run as Android runs them.
 */
@RunWith(LoggerTestRunner.class)
public abstract class AndroidHost {
    /**
     * Static and shared by every test in a class. It is started once in startServer and stopped
     * once in stopServer.
     */
    protected static LogServer sServer;
    protected Application app;
    /**
     * Saved before each test and put back after it, so the crash handler that init installs does
     * not carry into the next test.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new LogServer(0);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void newLogger() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that messages(sServer.received()) shows only the uploads of the running test.
        sServer.received().clear();
        // The logger is a singleton that outlives a test in Robolectric's sandbox
        Field instance = AndroidRemoteLogger.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Overwriting the private static field through reflection means nothing a previous test
        // set on the logger carries over.
        instance.set(null, new AndroidRemoteLogger());
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    protected void init(String url, int dumpSizeThresholdBytes, int dumpTimeThresholdMs, int fileSizeLimitBytes,
                        int logEntrySizeLimitBytes) {
        // Every test uses the same campaign id, version and key; RemoteLoggerTest checks them as
        // the CI, CV and PK fields.
        RemoteLogger.init(app, url, "campaign-7", "2.1", "game-key", dumpSizeThresholdBytes, dumpTimeThresholdMs,
                fileSizeLimitBytes, logEntrySizeLimitBytes);
    }

    protected void init() {
        // The defaults are a 1 MiB dump size threshold, a time threshold of -1, a 2 MiB file limit
        // and a 2 KiB entry limit. A test's few short lines stay far below the size threshold, so
        // no dump starts on its own.
        init(sServer.url(), 1024 * 1024, -1, 2 * 1024 * 1024, 2 * 1024);
    }

    protected File logFile(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** The lines in log.txt, as the logger has flushed them */
    protected List<JSONObject> logLines() throws Exception {
        // Reads the file directly, so lines still held in the writer's buffer are missing;
        // flushedLogLines flushes first.
        return json(Files.readAllLines(logFile(AndroidRemoteLogger.LOG_FILE_NAME).toPath(), StandardCharsets.UTF_8));
    }

    protected List<JSONObject> flushedLogLines() throws Exception {
        // Forces buffered lines out to log.txt so the read below sees every line logged so far.
        AndroidRemoteLogger.getInstance().platformForceFlush();
        return logLines();
    }

    protected static List<JSONObject> json(List<String> lines) throws Exception {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (String line : lines) {
            objects.add(new JSONObject(line));
        }
        return objects;
    }

    /** The MS field of each line */
    protected static List<String> messages(List<String> lines) throws Exception {
        List<String> messages = new ArrayList<String>();
        for (JSONObject line : json(lines)) {
            // getString throws JSONException if a line has no MS field, which fails the test.
            messages.add(line.getString("MS"));
        }
        return messages;
    }

    /** How many of the analytics stand-in's reports hold this text */
    protected static int trackerLogsContaining(String text) {
        int count = 0;
        // Counts items logged under GoogleAnalytics.TAG that contain the text, so the tests assert
        // on what the analytics library logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleAnalytics.TAG)) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs the service that the app asked to start, resolved through the manifest, on this thread.
     * The other started services before it are passed over.
     */
    public static Intent runStartedService(Class<? extends IntentService> service) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent it returns, so started services that are
        // passed over here cannot be run later.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            // Resolving through the package manager means only a service the manifest declares can
            // match; intents that resolve to nothing are skipped.
            if (resolved != null && service.getName().equals(resolved.serviceInfo.name)) {
                // setupService builds the service through Robolectric and runs its create step
                // before the handler is invoked.
                IntentService instance = Robolectric.setupService(service);
                // getDeclaredMethod finds only a method declared on the given class, so that class
                // must override onHandleIntent itself. The call runs on the test thread and
                // completes before this method returns.
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, intent);
                return intent;
            }
        }
        // LogShippingTest relies on this error to show that no upload service was started while
        // offline.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** The latest alarm set whose intent has this action, or null */
    protected ScheduledAlarm alarm(String action) {
        // Later matches overwrite earlier ones, so the last matching alarm in the shadow's list is
        // returned.
        ScheduledAlarm found = null;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Reads the action from the intent saved in the alarm's PendingIntent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    protected void fireAlarm(String action) throws Exception {
        // Throws NullPointerException if no alarm with this action is scheduled.
        alarm(action).operation.send();
        // The broadcast is delivered on the main looper, so idling it runs the receiver before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
