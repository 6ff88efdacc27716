/*
 * RemoteLoggerFactory implements this single accessor by returning the shared AndroidRemoteLogger.
 */
package com.norrolio.logger;

/**
 * Hands out the remote logger that the library's own parts log through.
 */
public interface RemoteLoggerServices {
    PlatformRemoteLogger getRemoteLogger();
}
