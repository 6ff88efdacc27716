package norrolio.common.logger.faults;

/**
 * The uncaught exception handler that records a crash in the remote log.
 */
public interface LoggedExceptionHandler extends Thread.UncaughtExceptionHandler {
}
