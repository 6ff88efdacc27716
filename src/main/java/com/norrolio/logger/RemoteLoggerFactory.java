/*
 * Returns the one AndroidRemoteLogger instance as the PlatformRemoteLogger that
 * RemoteLoggerServices asks for.
 */
package com.norrolio.logger;

import norrolio.common.logger.AndroidRemoteLogger;

public class RemoteLoggerFactory implements RemoteLoggerServices {
    @Override
    public PlatformRemoteLogger getRemoteLogger() {
        return AndroidRemoteLogger.getInstance();
    }
}
