/*
 * Drains an input stream into memory with 4 KB reads and decodes the bytes as UTF-8.
 */
package com.playscape.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String readToEnd(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// Runs in finally, so the stream is closed even when a read or the decode throws.
			in.close();
		}
	}
}
