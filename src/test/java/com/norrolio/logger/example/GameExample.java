/*
 * Runs the example end to end. It checks that there is exactly one argument and that it names an
 * existing file, then starts a LogServer. It passes the server's URL and the file's absolute path
 * to GameExampleRun through system properties and runs that class under JUnit. Finally it prints
 * any failure traces and every line the server received. The exit code is 2 for bad usage, 1 if
 * the run failed and 0 otherwise.
 */
package com.norrolio.logger.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

import logserver.LogServer;

/**
 * The example: starts the log server stand-in, has GameExampleRun play the game's and Android's
 * parts under Robolectric, then prints what the server received.
 * Usage: GameExample TEXT_FILE (each line of it is logged).
 */
public class GameExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !new File(args[0]).isFile()) {
            System.err.println("usage: GameExample TEXT_FILE");
            System.exit(2);
        }
        LogServer server = new LogServer(0);
        // Both properties must be set before runClasses, because the test reads them only while it
        // runs.
        System.setProperty(GameExampleRun.URL_PROPERTY, server.url());
        System.setProperty(GameExampleRun.FILE_PROPERTY, new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(GameExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println("The log server received " + server.received().size() + " lines:");
        for (String line : server.received()) {
            System.out.println(line);
        }
        server.stop();
        // Robolectric leaves a thread running
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
