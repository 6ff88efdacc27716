/*
 * Plays both sides of the logger inside one Robolectric test. It initialises RemoteLogger with the
 * URL from the url property and the library's default thresholds, then logs each line of the named
 * file at info level. It then requests a dump and runs the started LoggingService, in that order.
 * GameExample must set both properties first; run alone, getProperty gives null and the test
 * fails.
 */
package com.norrolio.logger.example;

import static com.norrolio.logger.PlatformRemoteLogger.DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES;
import static com.norrolio.logger.PlatformRemoteLogger.DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS;
import static com.norrolio.logger.PlatformRemoteLogger.DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES;
import static com.norrolio.logger.PlatformRemoteLogger.DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES;
import static com.norrolio.logger.PlatformRemoteLogger.LOG_LEVEL_INFO;

import android.app.Application;

import com.norrolio.logger.AndroidHost;
import com.norrolio.logger.LoggerTestRunner;
import com.norrolio.logger.RemoteLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.LoggingService;

/**
 * The game's part (init, a log line per line of the file, dumpNow) and Android's (running the
 * service that the library asked to start). Run by GameExample, not as a test.
 */
@RunWith(LoggerTestRunner.class)
public class GameExampleRun {
    /**
     * These keys are shared with GameExample, which sets both of them before it runs this class.
     */
    static final String URL_PROPERTY = "example.url";
    static final String FILE_PROPERTY = "example.file";

    @Test
    public void playAndShip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteLogger.init(app, System.getProperty(URL_PROPERTY), "example-campaign", "1.0", "example-key",
                DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES, DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS,
                DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES, DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES);
        // readAllLines loads the whole file at once and throws if the file is not valid UTF-8.
        // Each line, empty ones included, becomes one log call.
        for (String line : Files.readAllLines(Paths.get(System.getProperty(FILE_PROPERTY)), StandardCharsets.UTF_8)) {
            RemoteLogger.log(LOG_LEVEL_INFO, "example", line);
        }
        RemoteLogger.dumpNow();
        // This runs after dumpNow, so the service starts only once every line has been logged and
        // the dump has been asked for.
        AndroidHost.runStartedService(LoggingService.class);
        System.out.println("The app's log file: " + new File(app.getFilesDir(), AndroidRemoteLogger.LOG_FILE_NAME));
    }
}
