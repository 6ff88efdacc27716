package norrolio.common.logger;

import android.app.Application;

import com.playscape.utils.FileUtils;
import com.playscape.utils.L;
import com.playscape.utils.StreamUtils;

import com.playscape.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * SSLAcceptAllLogSyncUploader is a sync log uploader 
 * which uploads a zipped log file (stored as AndroidRemoteLogger.mLogFileName) 
 * to an https endpoint. This uploader validates SSL security certificates with the platform's default trust settings.
 * 
 */
public class SSLAcceptAllLogSyncUploader implements ISyncLogUploader {

	private final String mUploadUrl;
	private Application mContext;

	/**
	 * @param context - Application context. This can not be null.
	 * @param uploadUrl - Upload url, must start with https. This can not be null.
	 */
	public SSLAcceptAllLogSyncUploader(Application context,
			String uploadUrl) {
		if (context == null || uploadUrl == null)
			throw new IllegalArgumentException(
					"Arguments must not be null! context = " + context
							+ " uploadUrl = " + uploadUrl);
		if (!uploadUrl.toLowerCase().startsWith("https")) {
			throw new IllegalArgumentException("uploadUrl must start with https");
		}
		this.mContext = context;
		this.mUploadUrl = uploadUrl;
		L.d("Created SSLAcceptAllLogSyncUploader with url: %s", uploadUrl);
	}

	@Override
	public boolean upload(File logFile) {
		// A null file is refused before any temp file is made. The caller owns logFile, and it is
		// never deleted here.
		if (logFile == null) {
			L.e("Log file data cannot be null");
			return false;
		}
		
		File zipFile = null;
		FileInputStream fis = null;
		DefaultHttpClient client = null;
		try {
			// First we zip the log file
			zipFile = FileUtils.getFile(mContext,
					UUID.randomUUID().toString(), false);
			
			if (zipFile == null) {
				L.e("Unable to create zip file!");
				return false;
			}
			
			// The entry inside the zip is always named AndroidRemoteLogger.mLogFileName, whatever
			// logFile is called.
			ZipUtils.CreateZip(logFile, zipFile, AndroidRemoteLogger.mLogFileName);
			
			// A zip that exists but has zero length means zipping failed, so nothing is posted.
			if (zipFile.isFile() && zipFile.length() == 0) {
				L.e("Zip file is empty, ZipUtils.CreateZip() has failed!");
				return false;
			}
			
			fis = new FileInputStream(zipFile);
			
			HttpPost httpPost = new HttpPost(mUploadUrl);
			httpPost.setEntity(new FileEntity(zipFile,
					"binary/octet-stream"));

			client = new DefaultHttpClient();

			HttpResponse res = client.execute(httpPost);
			// A null response falls through to the final return false, after finally has cleaned
			// up.
			if (res != null) {
				// check status code
				StatusLine stat = res.getStatusLine();
				if (!(stat != null && stat.getStatusCode() == 200)) {
					L.e("Unable to upload, bad http status code: %d",
							stat.getStatusCode());
					return false;
				}

				// check response
				HttpEntity entity = res.getEntity();

				if (entity != null) {

					String sres = StreamUtils.readToEnd(entity
							.getContent());

					L.d("sendLogFile() received response from server: %s",
							sres);
					JSONObject response = new JSONObject(sres);

					// Success needs the JSON body to hold boolean "d" set to true. A missing key
					// or a non-JSON body throws, which is caught below and reported as failure.
					if (response.getBoolean("d")) {
						return true;
					} else {
						L.e("Upload failure, server returned: %s",
								response.toString());
						return false;
					}

				} else {
					L.e("Upload failure, response is null!");
					return false;
				}
			}
		} catch (Exception e) {
			// Unexpected error.
			L.e(e,
					"Unable to upload log file error: %s, errtype: %s",
					e.getMessage(), e.getClass());
			// Every failure path, including network and JSON errors, still runs finally, which
			// deletes the temp zip.
			return false;
		} finally {
			// close the file input stream
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					L.e(e, "Unable to close file input stream");
				}
			}
			
			if (client != null) {
				client.getConnectionManager().shutdown();
			}

			// Delete the zip file (keep the log file, it's up to caller to delete)
			if (zipFile != null && zipFile.exists())
				zipFile.delete();
		}
		
		// default
		return false;
	}
}
