/*
 * Drives the crash handler that init installs through two uncaught exceptions with one logger. The
 * first is logged as a crash, flushed, scheduled for shipping and reported to analytics, and the
 * process is killed. The second is logged as a crash loop and passed to the earlier handler, with
 * no kill.
 */
package com.norrolio.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

public class CrashHandlingTest extends AndroidHost {

    @Test
    public void aCrashIsLoggedAndShippedAndASecondOneIsACrashLoop() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // This recording handler is set before init, so init keeps it as the earlier handler that
        // a crash loop is passed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        init();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // Robolectric keeps killed process ids, so they are cleared before each crash to make
        // wasKilled reflect only that crash.
        ShadowProcess.clearKilledProcesses();

        // Called directly on the test thread, so the crash path runs to its end before the
        // assertions below.
        installed.uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
        List<JSONObject> lines = logLines(); // flushed by the handler
        String crash = lines.get(lines.size() - 1).getString("MS");
        // The message is the prefix, the exception message and the stack trace; the trace's first
        // frame is this test class because the exception is created here.
        assertTrue(crash, crash.startsWith("CRASH - UNCAUGHT EXCEPTION message = first, stacktrace = "
                + "java.lang.IllegalStateException: first\n\tat " + getClass().getName()));
        assertEquals("ASSERT", lines.get(lines.size() - 1).getString("LL"));
        // A crash sets the deferred shipping alarm so the log is sent later.
        assertNotNull(alarm("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The first crash is not handed to the earlier handler.
        assertTrue(passedOn.isEmpty());
        assertEquals(1, trackerLogsContaining("exception java.lang.IllegalStateException: first"));

        ShadowProcess.clearKilledProcesses();
        IllegalStateException second = new IllegalStateException("second");
        // A second crash on the same logger takes the crash-loop path: it is passed to the earlier
        // handler, which records it, and the process is not killed.
        installed.uncaughtException(Thread.currentThread(), second);
        lines = logLines();
        assertTrue(lines.get(lines.size() - 1).getString("MS").startsWith("CRASHLOOP - UNCAUGHT EXCEPTION message = second"));
        assertEquals(1, passedOn.size());
        assertEquals(second, passedOn.get(0));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
