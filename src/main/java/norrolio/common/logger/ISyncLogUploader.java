package norrolio.common.logger;

import java.io.File;

/**
 * Uploads a log file and returns only when done.
 */
public interface ISyncLogUploader {
	/**
	 * @return true when the server accepted the file
	 */
	boolean upload(File logFile);
}
